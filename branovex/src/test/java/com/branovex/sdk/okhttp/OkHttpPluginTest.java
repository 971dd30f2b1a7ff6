/*
 * Checks that OkHttpPlugin routes player requests through the OkHttpClient it is given. The
 * registered client carries an interceptor that records each chain in seen, so tests can inspect
 * the requests, the timeouts per request and the client afterwards. Tests also call
 * PlayerSDK.HTTP_DATASOURCE_BUILDER directly; its last int argument picks the request type, and
 * the assertions treat 0 as manifest and 1 as segments.
 */
package com.branovex.sdk.okhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkTestSupport;
import com.branovex.android.network.NetworkConfiguration;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.datasource.HttpDataSource;
import com.branovex.testing.Idle;
import com.branovex.testing.LocalServer;
import com.branovex.testing.StaticState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
public class OkHttpPluginTest {

    static final String MPD = "<?xml version=\"1.0\"?>"
            + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT4S\" minBufferTime=\"PT1S\">"
            + "<Period><AdaptationSet mimeType=\"video/mp4\">"
            + "<SegmentTemplate media=\"v$Number$.m4s\" initialization=\"init.mp4\" duration=\"2\" timescale=\"1\"/>"
            + "<Representation id=\"v1\" codecs=\"avc1.4d401f\" bandwidth=\"500000\" width=\"640\" height=\"360\"/>"
            + "</AdaptationSet></Period></MPD>";

    /**
     * Added to from the player's loading threads while the test thread reads it, so it is a
     * copy-on-write list.
     */
    private final List<okhttp3.Interceptor.Chain> seen = new CopyOnWriteArrayList<>();
    private LocalServer server;
    private StaticState state;

    @Before
    public void setUp() throws Exception {
        state = StaticState.take(PlayerSDK.class);
        // /x answers with a one-byte body, enough for read() to return a positive count.
        server = new LocalServer().serve("/a.mpd", "application/dash+xml", MPD).serve("/x", "text/plain", "x");
        PlayerSDK.register(new OkHttpPlugin(new OkHttpClient.Builder().addInterceptor(chain -> {
            seen.add(chain);
            // Passes the request on unchanged, so what the interceptor sees is what reaches the
            // server.
            return chain.proceed(chain.request());
        })));
        SdkTestSupport.initBehindLicence(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        SdkTestSupport.reset();
        state.restore();
        server.close();
    }

    @Test
    public void playerRequestsGoThroughOkHttp() {
        PlayerController controller = new PlayerController(RuntimeEnvironment.getApplication());
        controller.open(new PlayerConfig.Builder(server.url("/a.mpd")).autoPlay(true).get());
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing);
        controller.release();

        // The first intercepted request must be the manifest.
        assertEquals("/a.mpd", seen.get(0).request().url().encodedPath());
        // The User-Agent seen by the interceptor must match the one received by the server.
        assertEquals(seen.get(0).request().header("User-Agent"), server.requests.get(0).header("User-Agent"));
    }

    @Test
    public void requestTypeTimeoutsReachTheClientAndNegativeOnesKeepThePrevious() throws Exception {
        NetworkConfiguration config = new NetworkConfiguration.Builder()
                .manifestConnectionTimeoutMs(1234).manifestReadTimeoutMs(2345)
                .segmentsConnectionTimeoutMs(-1).segmentsReadTimeoutMs(3456).segmentsCallTimeoutMs(4567).get();
        // Type 0 must take the manifest timeouts: 1234 ms to connect and 2345 ms to read, with a
        // call timeout of 0, which in OkHttp means none.
        read(PlayerSDK.HTTP_DATASOURCE_BUILDER.get("ua", null, null, config, 0));
        read(PlayerSDK.HTTP_DATASOURCE_BUILDER.get("ua", null, null, config, 1));

        assertEquals(1234, seen.get(0).connectTimeoutMillis());
        assertEquals(2345, seen.get(0).readTimeoutMillis());
        assertEquals(0, seen.get(0).call().timeout().timeoutNanos());
        // Type 1 sets a segment connection timeout of -1, and the test expects the manifest's 1234
        // to remain. The read timeout is 3456 ms, and 4567 ms of call timeout is 4_567_000_000 ns.
        assertEquals(1234, seen.get(1).connectTimeoutMillis());
        assertEquals(3456, seen.get(1).readTimeoutMillis());
        assertEquals(4567_000_000L, seen.get(1).call().timeout().timeoutNanos());
    }

    @Test
    public void aSuppliedSslSocketFactoryReachesTheClient() throws Exception {
        List<OkHttpClient> created = new CopyOnWriteArrayList<>();
        ((OkHttpPlugin.OkHttpDataSourceBuilder) PlayerSDK.HTTP_DATASOURCE_BUILDER).setClientCreatedCallback(created::add);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null arguments make the JSSE context use its default key and trust managers.
        context.init(null, null, null);
        SSLSocketFactory factory = context.getSocketFactory();
        PlayerSDK.HTTP_DATASOURCE_BUILDER.get("ua", null, null, new NetworkConfiguration(), 0, factory);

        // The very factory instance passed in must be the one set on the built client.
        assertSame(factory, created.get(0).sslSocketFactory());
    }

    /**
     * Opens /x, expects at least one byte, and closes the source, so its request passes through
     * the interceptor.
     */
    private void read(HttpDataSource source) throws Exception {
        source.open(new DataSpec(Uri.parse(server.url("/x"))));
        assertTrue(source.read(new byte[8], 0, 8) > 0);
        source.close();
    }
}
