/*
 * Tests OmaPlugin where its native engine cannot run. setUp only captures static state and serves
 * the manifest, and each test calls start(), which registers the plugin and then initialises the
 * SDK. The first test expects playback to fail with UnsatisfiedLinkError while the plugin stays
 * registered and named in the user agent. The second checks which track types and formats the
 * plugin's renderers accept.
 */
package com.branovex.sdk.oma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkTestSupport;
import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.network.UserAgent;
import com.branovex.android.player.CLLibraryLoader;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.TrackRendererPlugin;
import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.exoplayer.RendererCapabilities;
import com.branovex.testing.Idle;
import com.branovex.testing.LocalServer;
import com.branovex.testing.StaticState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * No native OMA engine can run here: creating its session ends in the link error of its native
 * methods.
 */
@RunWith(RobolectricTestRunner.class)
public class OmaPluginTest {

    private static final String MPD = "<?xml version=\"1.0\"?>"
            + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT4S\" minBufferTime=\"PT1S\">"
            + "<Period><AdaptationSet mimeType=\"video/mp4\">"
            + "<SegmentTemplate media=\"v$Number$.m4s\" initialization=\"init.mp4\" duration=\"2\" timescale=\"1\"/>"
            + "<Representation id=\"v1\" codecs=\"avc1.4d401f\" bandwidth=\"500000\" width=\"640\" height=\"360\"/>"
            + "</AdaptationSet></Period></MPD>";

    private LocalServer server;
    private StaticState state;

    @Before
    public void setUp() throws Exception {
        // UserAgent and CLLibraryLoader are captured too, because the assertions show that
        // registering the plugin changes the user agent string.
        state = StaticState.take(PlayerSDK.class, UserAgent.class, CLLibraryLoader.class);
        server = new LocalServer().serve("/a.mpd", "application/dash+xml", MPD);
    }

    @After
    public void tearDown() {
        SdkTestSupport.reset();
        state.restore();
        server.close();
    }

    @Test
    public void anOmaStreamNeedsTheNativeOmaEngine() {
        start(new OmaPlugin());
        // Both video and audio use OMA DRM.
        DrmTodayConfiguration drm = new DrmTodayConfiguration.Builder(server.url("/licence"), "user", "session",
                "merchant", "asset", Drm.Oma).audioDrm(Drm.Oma).get();
        PlayerController controller = new PlayerController(RuntimeEnvironment.getApplication());
        controller.open(new PlayerConfig.Builder(server.url("/a.mpd")).autoPlay(true).drmConfiguration(drm).get());

        // The link error comes out of Idle.until while it waits for Playing, and its message names
        // the OMA session manager's native createInstance.
        UnsatisfiedLinkError error = assertThrows(UnsatisfiedLinkError.class,
                () -> Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing));
        assertTrue(error.getMessage().contains("OmaDrmSessionManager.createInstance"));
        assertTrue(PlayerSDK.isPluginRegistered(Drm.Oma));
        assertTrue(new UserAgent().toString().contains("Oma/Universal"));
    }

    @Test
    public void theOmaRenderersTakeOmaTracksAndClearOnesOnlyWhenAllowed() throws Exception {
        start(new OmaPlugin());
        // The OMA plugin's track renderer builder is taken from the first registered track
        // renderer plugin.
        TrackRendererPlugin.TrackRendererBuilder builder = PlayerSDK.getTrackRendererPlugins().get(0).create();
        // Video uses OMA while audio uses Widevine, so only the video type should be accepted.
        DrmTodayConfiguration omaVideoOnly = new DrmTodayConfiguration.Builder(server.url("/licence"), "user",
                "session", "merchant", "asset", Drm.Oma).audioDrm(Drm.Widevine).get();

        assertTrue(builder.isTypeSupported(TrackRendererPlugin.Type.Video, omaVideoOnly));
        assertFalse(builder.isTypeSupported(TrackRendererPlugin.Type.Audio, omaVideoOnly));
        assertFalse(builder.isTypeSupported(TrackRendererPlugin.Type.Subtitle, omaVideoOnly));
        // Without a DRM configuration the builder accepts no video, so clear content is left to
        // other renderers.
        assertFalse(builder.isTypeSupported(TrackRendererPlugin.Type.Video, null));
        RendererCapabilities video = builder.getRendererCapabilities(RuntimeEnvironment.getApplication(),
                TrackRendererPlugin.Type.Video, omaVideoOnly);
        assertTrue(video instanceof OmaMediaVideoTrackRenderer);
        // The OMA video renderer must report an H.264 format as handled.
        assertEquals(C.FORMAT_HANDLED, RendererCapabilities.getFormatSupport(
                video.supportsFormat(new Format.Builder().setSampleMimeType("video/avc").build())));
    }

    /**
     * Registers before initialising, as each test needs the plugin known when the SDK starts.
     */
    private void start(OmaPlugin plugin) {
        PlayerSDK.register(plugin);
        SdkTestSupport.initBehindLicence(RuntimeEnvironment.getApplication());
    }
}
