/*
 * Registers a CrashlyticsPlugin, plays a local DASH stream and checks two things. During playback,
 * the plugin should set playback keys in Crashlytics' static keys map. When the manifest request
 * fails with 404, it should add a BranovexPlayerException to Crashlytics' static exceptions list.
 * setUp snapshots the static state of PlayerSDK, Crashlog and Crashlytics before registering the
 * plugin. tearDown releases the player, resets the SDK and restores that state.
 */
package com.branovex.sdk.crashlytics;

import static org.junit.Assert.assertEquals;

import com.branovex.analytics.Crashlog;
import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkTestSupport;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.testing.Idle;
import com.branovex.testing.LocalServer;
import com.branovex.testing.StaticState;
import com.crashlytics.android.Crashlytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashlyticsPluginTest {

    /**
     * The single representation has a bandwidth of 500000, which is the value expected for the
     * CL-Playback-Video-Bitrate key.
     */
    private static final String MPD = "<?xml version=\"1.0\"?>"
            + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT4S\" minBufferTime=\"PT1S\">"
            + "<Period><AdaptationSet mimeType=\"video/mp4\">"
            + "<SegmentTemplate media=\"v$Number$.m4s\" initialization=\"init.mp4\" duration=\"2\" timescale=\"1\"/>"
            + "<Representation id=\"v1\" codecs=\"avc1.4d401f\" bandwidth=\"500000\" width=\"640\" height=\"360\"/>"
            + "</AdaptationSet></Period></MPD>";

    private LocalServer server;
    private StaticState state;
    private PlayerController controller;

    @Before
    public void setUp() throws Exception {
        // The snapshot is taken before register() and init, so everything they change in these
        // classes is undone in tearDown.
        state = StaticState.take(PlayerSDK.class, Crashlog.class, Crashlytics.class);
        server = new LocalServer().serve("/a.mpd", "application/dash+xml", MPD);
        PlayerSDK.register(new CrashlyticsPlugin());
        SdkTestSupport.initBehindLicence(RuntimeEnvironment.getApplication());
        controller = new PlayerController(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        controller.release();
        SdkTestSupport.reset();
        state.restore();
        server.close();
    }

    @Test
    public void playbackKeysReachCrashlytics() {
        controller.open(new PlayerConfig.Builder(server.url("/a.mpd")).autoPlay(true).get());
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing);

        assertEquals("5.0.2 [1]", Crashlytics.keys.get("CL-SDK-Version"));
        assertEquals(server.url("/a.mpd"), Crashlytics.keys.get("CL-Playback-URL"));
        // The state key holds the name of PlayerController.State.Playing, the state the test
        // waited for.
        assertEquals("Playing", Crashlytics.keys.get("CL-Playback-State"));
        assertEquals(500000, Crashlytics.keys.get("CL-Playback-Video-Bitrate"));
    }

    @Test
    public void aPlaybackErrorIsReportedAsAnException() {
        controller.open(new PlayerConfig.Builder(server.url("/missing.mpd")).autoPlay(true).get());
        // /missing.mpd is not served, so the wait lasts until the plugin has reported the failed
        // load.
        Idle.until(() -> !Crashlytics.exceptions.isEmpty());

        BranovexPlayerException reported = (BranovexPlayerException) Crashlytics.exceptions.get(0);
        // The HTTP status is read back from the reported exception as an Integer under "httpCode".
        assertEquals(Integer.valueOf(404), reported.getInteger("httpCode"));
    }
}
