/*
 * Plays a two-segment AES-128 HLS playlist whose segments name different key URIs, and checks
 * where each key comes from. In the first test an app-supplied cache preloaded with one key
 * answers for it, while the other key is fetched from the local server and stored back into the
 * cache. In the second a DRMtoday ClearKey configuration is set, and the key host is reached
 * through JVM proxy properties pointing at the local server, which lets the test read the request
 * headers. A listener gathers fatal errors and openAndPlay fails on any of them; tearDown clears
 * the proxy properties and resets the SDK.
 */
package com.branovex.android.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.net.Uri;
import android.util.Base64;

import com.branovex.android.SdkTestSupport;
import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.testing.Idle;
import com.branovex.testing.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** AES-128 HLS: segment keys through the app's key cache, and ClearKey keys from DRMtoday. */
@RunWith(RobolectricTestRunner.class)
public class HlsKeyTest {

    /**
     * Each is 16 ASCII characters, hence 16 bytes, the length of an AES-128 key.
     */
    static final byte[] KEY1 = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    static final byte[] KEY2 = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);

    /**
     * Two 4 s segments, each preceded by its own EXT-X-KEY, so the player needs both key URIs;
     * relative URIs resolve against the playlist's URL.
     */
    static String playlist(String key1, String key2) {
        return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-PLAYLIST-TYPE:VOD\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"" + key1 + "\"\n#EXTINF:4.0,\ns1.ts\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"" + key2 + "\"\n#EXTINF:4.0,\ns2.ts\n#EXT-X-ENDLIST\n";
    }

    /** An app's key cache. */
    static final class MapKeyCache extends HlsClearKeyCache {
        /**
         * Keyed by Uri, so a lookup hits only when the player asks for the same absolute key URI
         * the test stored.
         */
        final Map<Uri, byte[]> keys = new HashMap<>();

        @Override
        public byte[] get(Uri keyUri) {
            return keys.get(keyUri);
        }

        @Override
        public byte[] put(Uri keyUri, byte[] keyData) {
            // Returns the previous value for that URI, or null, as Map.put does.
            return keys.put(keyUri, keyData);
        }

        @Override
        public boolean containsUri(Uri keyUri) {
            return keys.containsKey(keyUri);
        }

        @Override
        public byte[] remove(Uri keyUri) {
            return keys.remove(keyUri);
        }
    }

    /**
     * Filled by the fatal-error listener added in setUp; openAndPlay requires it to be empty.
     */
    final List<BranovexPlayerException> errors = new ArrayList<>();
    LocalServer server;
    PlayerController controller;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkTestSupport.initBehindLicence(activity);
        server = new LocalServer();
        PlayerView view = new PlayerView(activity);
        activity.setContentView(view);
        view.prepareSurface();
        controller = view.getPlayerController();
        controller.addPlayerListener(new AbstractPlayerListener() {
            @Override
            public void onFatalErrorOccurred(BranovexPlayerException ex) {
                errors.add(ex);
            }
        });
    }

    @After
    public void tearDown() {
        controller.release();
        server.close();
        // Proxy settings are JVM-wide system properties, so they are removed here to keep them out
        // of later tests.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        SdkTestSupport.reset();
    }

    void openAndPlay(PlayerConfig config) {
        controller.open(config);
        // The error branch ends the wait early, so a failure shows up as the assertion below.
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing || !errors.isEmpty());
        assertEquals(List.of(), errors);
    }

    @Test
    public void appKeyCacheServesItsKeysAndKeepsTheFetchedOnes() {
        server.serve("/v.m3u8", "application/vnd.apple.mpegurl", playlist("k1.key", "k2.key"));
        server.serve("/k2.key", 200, "application/octet-stream", KEY2, Map.of());
        MapKeyCache cache = new MapKeyCache();
        // Stored under the absolute URL that k1.key resolves to from /v.m3u8.
        cache.put(Uri.parse(server.url("/k1.key")), KEY1);
        controller.setHlsKeyCache(cache);

        openAndPlay(new PlayerConfig.Builder(server.url("/v.m3u8")).get());

        // No request for k1 shows the cached key was used; k2 was fetched once and then put into
        // the cache with its exact bytes.
        assertEquals(0, server.count("/k1.key"));
        assertEquals(1, server.count("/k2.key"));
        assertArrayEquals(KEY2, cache.get(Uri.parse(server.url("/k2.key"))));
    }

    @Test
    public void clearKeyRequestsToDrmTodayCarryTheDrmTodayHeaders() throws Exception {
        // DRMtoday's host is reached through an HTTP proxy on this machine, which is the local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The port is read back from the local server's own URL, so whatever port it picked works.
        System.setProperty("http.proxyPort", String.valueOf(Uri.parse(server.url("/")).getPort()));
        server.serve("/v.m3u8", "application/vnd.apple.mpegurl",
                playlist("http://lic.drmtoday.com/ck/k1", server.url("/k2.key")));
        // The DRMtoday path is registered on the local server, where the proxied request arrives.
        server.serve("/ck/k1", 200, "application/octet-stream", KEY1, Map.of());
        server.serve("/k2.key", 200, "application/octet-stream", KEY2, Map.of());
        DrmTodayConfiguration drm = new DrmTodayConfiguration.Builder(DrmTodayConfiguration.ENVIRONMENT_PRODUCTION,
                "user1", "session1", "merchant1", "asset1", Drm.Clearkey).get();

        openAndPlay(new PlayerConfig.Builder(server.url("/v.m3u8")).drmConfiguration(drm).get());

        // null and the sentinel differ on purpose: customData stays null if the DRMtoday key is
        // never requested, which assertNotNull catches, and otherCustomData stays unset if k2 is
        // never requested, which fails the final null check.
        String customData = null;
        String otherCustomData = "unset";
        for (LocalServer.Request request : server.requests) {
            if (request.path.equals("/ck/k1")) {
                customData = request.header("dt-custom-data");
            } else if (request.path.equals("/k2.key")) {
                otherCustomData = request.header("dt-custom-data");
            }
        }
        assertNotNull(customData);
        // The header is Base64 of a UTF-8 JSON object; only its merchant field is checked against
        // the configuration.
        JSONObject json = new JSONObject(new String(Base64.decode(customData, Base64.DEFAULT), StandardCharsets.UTF_8));
        assertEquals("merchant1", json.getString("merchant"));
        // The key on the local server, outside DRMtoday's host, carries no such header.
        assertEquals(null, otherCustomData);
    }
}
