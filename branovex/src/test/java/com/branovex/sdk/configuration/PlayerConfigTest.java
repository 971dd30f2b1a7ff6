/*
 * Builds PlayerConfig objects from JSON strings and checks what toBundle hands the player. The
 * first test opens a full DASH configuration in a real PlayerView and checks its start position,
 * audio language and request header. The DRM tests read the parcelable DRM configuration straight
 * from the bundle for the CUSTOM and DRMTODAY types. The last test expects a nested drmType that
 * differs from the root one to be rejected.
 */
package com.branovex.sdk.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.os.Bundle;

import com.branovex.android.SdkTestSupport;
import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.branovex.testing.Idle;
import com.branovex.testing.LocalServer;
import com.branovex.testing.Streams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerConfigTest {

    /**
     * This is the shared opening of the JSON object with a trailing comma; each DRM test appends
     * its own fields and the closing braces.
     */
    private static final String HEAD = "{\"id\":\"c1\",\"version\":\"1\",\"contentUrl\":\"http://127.0.0.1/a.mpd\",";

    @Test
    public void jsonConfigurationOpensThePlayer() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The SDK is set up for the activity before any PlayerView exists, and it is reset in the
        // finally block so the next test starts from the reset state.
        SdkTestSupport.initBehindLicence(activity);
        try (LocalServer server = new LocalServer().serve("/a.mpd", "application/dash+xml", Streams.DASH_VOD)) {
            // The contentUrl must point at the local server, so this JSON is built here instead of
            // from HEAD. startTimeMs 10000 with autoPlay false should leave the player paused near
            // 10 s.
            PlayerConfig config = new PlayerConfig("{\"id\":\"c1\",\"version\":\"1\",\"contentUrl\":\"" + server.url("/a.mpd")
                    + "\",\"contentType\":\"DASH\",\"startTimeMs\":10000,\"autoPlay\":false,\"preferredAudioLanguage\":\"fi\","
                    + "\"contentParameters\":{\"X-Token\":\"abc\"}}");
            PlayerView playerView = new PlayerView(activity);
            PlayerController controller = playerView.getPlayerController();
            controller.open(config.toBundle());
            Idle.until(() -> controller.getPlayerState() == PlayerController.State.Pausing);

            // The position is compared in microseconds: 10000 ms becomes 10_000_000, with a
            // tolerance of 100_000 (0.1 s).
            assertEquals(10_000_000L, controller.getPosition(), 100_000L);
            assertEquals("fi", controller.getAudioTrack().getLanguage());
            // Entries of contentParameters are expected as HTTP headers on the first request the
            // server saw, which is the manifest load.
            assertEquals("abc", server.requests.get(0).header("X-Token"));
            controller.destroy();
        } finally {
            SdkTestSupport.reset();
        }
    }

    @Test
    public void customDrmHandsTheMostSecureBackendToThePlayer() throws Exception {
        // Under CUSTOM, the nested object holds backends keyed by name. Only WIDEVINE is given, so
        // its licensingUrl, Drm.Widevine and its provisioningParameters must come out as url, drm
        // and requestParameters.
        PlayerConfig config = new PlayerConfig(HEAD + "\"drmType\":\"CUSTOM\",\"drmConfiguration\":{\"drmType\":\"CUSTOM\","
                + "\"WIDEVINE\":{\"licensingUrl\":\"http://127.0.0.1/wv\",\"provisioningParameters\":{\"p\":\"1\"}}}}");
        DrmConfiguration drm = config.toBundle().getParcelable("INTENT_DRM_CONFIGURATION");
        assertEquals("http://127.0.0.1/wv", drm.url);
        assertEquals(Drm.Widevine, drm.drm);
        assertEquals("1", drm.requestParameters.getString("p"));
    }

    @Test
    public void drmTodayEnvironmentPicksTheLicenceServer() throws Exception {
        PlayerConfig config = new PlayerConfig(HEAD + "\"drmType\":\"DRMTODAY\",\"drmConfiguration\":{\"drmType\":\"DRMTODAY\","
                + "\"environment\":\"STAGING\",\"userId\":\"u\",\"sessionId\":\"s\",\"merchant\":\"m\"}}");
        Bundle bundle = config.toBundle();
        DrmTodayConfiguration drm = bundle.getParcelable("INTENT_DRM_CONFIGURATION");
        // The JSON gives no URL, so the STAGING environment alone has to produce this licence
        // server; merchant is passed through as given.
        assertEquals("https://lic.staging.drmtoday.com", drm.url);
        assertEquals("m", drm.merchant);
    }

    @Test
    public void drmTypeInsideTheDrmConfigurationMustMatchTheRoot() {
        // The root says CUSTOM while the nested object says DRMTODAY, so the constructor must
        // throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new PlayerConfig(HEAD
                + "\"drmType\":\"CUSTOM\",\"drmConfiguration\":{\"drmType\":\"DRMTODAY\"}}"));
    }
}
