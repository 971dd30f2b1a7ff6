/*
 * Unit tests for OkHttpDataSource against the local server, using the source's open, read and
 * close. The last constructor argument is a callback that receives each OkHttpClient the source
 * builds, and created collects them. tearDown closes the source and the server and resets the
 * static ENABLE_ERROR_RESPONSE_BODY flag that one test turns on.
 */
package com.branovex.sdk.okhttp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.branovex.android.PlayerSDK;
import com.branovex.android.network.NetworkConfiguration;
import com.branovex.media3.common.C;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.datasource.HttpDataSource;
import com.branovex.testing.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
public class OkHttpDataSourceTest {

    private final List<OkHttpClient> created = new ArrayList<>();
    private LocalServer server;
    private OkHttpDataSource source;

    @Before
    public void setUp() throws Exception {
        // Eight bytes, so byte offsets are easy to trace in the range test.
        server = new LocalServer().serve("/data", "text/plain", "abcdefgh");
        source = new OkHttpDataSource(new OkHttpClient(), "ua", null, null, new NetworkConfiguration(), created::add);
    }

    @After
    public void tearDown() {
        source.close();
        server.close();
        PlayerSDK.ENABLE_ERROR_RESPONSE_BODY = false;
    }

    @Test
    public void redirectsAreFollowedHereAndReported() throws Exception {
        // /old answers 302 with a Location header pointing at /data.
        server.serve("/old", 302, null, new byte[0], Map.of("Location", "/data"));
        List<String> redirects = new ArrayList<>();
        source.setRedirectListener((code, from, to) -> redirects.add(code + " " + from.getPath() + " " + to.getPath()));

        source.open(new DataSpec(Uri.parse(server.url("/old"))));

        // The listener receives the status code and the old and new paths, and getUri() then
        // reports the final URL.
        assertEquals(List.of("302 /old /data"), redirects);
        assertEquals(server.url("/data"), source.getUri().toString());
        assertEquals("abcdefgh", readAll());
        // Exactly one client is built, and OkHttp's own redirect following is off in it, so each
        // redirect passes through the source.
        assertEquals(1, created.size());
        assertFalse(created.get(0).followRedirects());
    }

    @Test
    public void aRangeIsAskedForAndA200AnswerIsSkippedToIt() throws Exception {
        // Position 2 and length 3 ask for bytes=2-4, since the end is inclusive: 2 + 3 - 1 = 4.
        // open returns that length of 3.
        assertEquals(3, source.open(new DataSpec(Uri.parse(server.url("/data")), 2, 3)));

        assertEquals("bytes=2-4", server.requests.get(0).header("Range"));
        // Bytes 2 to 4 of abcdefgh are cde; the read must give exactly these.
        assertEquals("cde", readAll());
    }

    @Test
    public void anErrorStatusThrowsWithTheErrorBodyWhenAskedFor() throws Exception {
        PlayerSDK.ENABLE_ERROR_RESPONSE_BODY = true;
        server.serve("/gone", 410, "text/plain", "why".getBytes(StandardCharsets.UTF_8), Map.of());
        try {
            source.open(new DataSpec(Uri.parse(server.url("/gone"))));
            fail();
        } catch (HttpDataSource.InvalidResponseCodeException e) {
            assertEquals(410, e.responseCode);
            // The response body is attached only because the flag was set at the start of this
            // test.
            assertArrayEquals("why".getBytes(StandardCharsets.UTF_8), e.responseBody);
            assertEquals(410, source.getResponseCode());
        }
    }

    /**
     * Reads through a 4-byte buffer, so the 8-byte body takes several reads, until
     * RESULT_END_OF_INPUT. Decoding each chunk separately works for this single-byte text.
     */
    private String readAll() throws Exception {
        StringBuilder text = new StringBuilder();
        byte[] buffer = new byte[4];
        int read;
        while ((read = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
            text.append(new String(buffer, 0, read, StandardCharsets.UTF_8));
        }
        return text.toString();
    }
}
