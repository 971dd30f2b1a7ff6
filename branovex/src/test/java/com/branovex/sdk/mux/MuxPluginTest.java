/*
 * Checks that MuxPlugin reports playback to Mux and fills the view's customer data. The tests read
 * a recording MuxStats: its static created list holds one instance per view, with that view's
 * events, customerData and released flag. setUp captures static state, serves a 4-second DASH
 * manifest and registers the plugin with a plugin-level environment key before the SDK starts.
 * Every controller a test makes goes into controllers. tearDown destroys each one, releases its
 * MuxAnalyticsSession, and waits until every created MuxStats reports released.
 */
package com.branovex.sdk.mux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branovex.analytics.AnalyticsMetaData;
import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkTestSupport;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.testing.Idle;
import com.branovex.testing.LocalServer;
import com.branovex.testing.StaticState;
import com.mux.stats.sdk.core.events.IEvent;
import com.mux.stats.sdk.core.events.InternalErrorEvent;
import com.mux.stats.sdk.core.model.CustomerData;
import com.mux.stats.sdk.muxstats.MuxStats;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MuxPluginTest {

    /**
     * A static 4-second presentation in 2-second segments with one 640x360 representation, so it
     * has two media segments after init.mp4.
     */
    private static final String MPD = "<?xml version=\"1.0\"?>"
            + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT4S\" minBufferTime=\"PT1S\">"
            + "<Period><AdaptationSet mimeType=\"video/mp4\">"
            + "<SegmentTemplate media=\"v$Number$.m4s\" initialization=\"init.mp4\" duration=\"2\" timescale=\"1\"/>"
            + "<Representation id=\"v1\" codecs=\"avc1.4d401f\" bandwidth=\"500000\" width=\"640\" height=\"360\"/>"
            + "</AdaptationSet></Period></MPD>";

    /**
     * open() compares this list's size with MuxStats.created.size() to learn that the newest
     * controller's view exists.
     */
    private final List<PlayerController> controllers = new ArrayList<>();
    private LocalServer server;
    private StaticState state;

    @Before
    public void setUp() throws Exception {
        state = StaticState.take(PlayerSDK.class, MuxStats.class);
        server = new LocalServer().serve("/a.mpd", "application/dash+xml", MPD);
        PlayerSDK.register(new MuxPlugin("env-plugin"));
        SdkTestSupport.initBehindLicence(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        for (PlayerController controller : controllers) {
            controller.destroy();
            // The session is released by hand after destroy, because a session kept in background
            // is expected to outlive the controller's release, as the stopping test asserts.
            controller.getComponent(MuxAnalyticsSession.class).release();
        }
        // tearDown waits until every created view is released before it resets the SDK and
        // restores static state.
        Idle.until(() -> MuxStats.created.stream().allMatch(stats -> stats.released));
        SdkTestSupport.reset();
        state.restore();
        server.close();
    }

    @Test
    public void playbackIsReportedToMux() {
        // Opened with autoplay; the manifest waits until the session has put Mux's listener on the controller.
        server.hold(request -> request.path.equals("/a.mpd"));
        PlayerController controller = new PlayerController(RuntimeEnvironment.getApplication());
        controllers.add(controller);
        controller.open(new PlayerConfig.Builder(server.url("/a.mpd")).analyticsMetaData(new MuxPlugin.MetadataBuilder(false, "asset-1").get()).get());
        // A created MuxStats means the session is in place; only then is the held manifest request
        // let through.
        Idle.until(() -> !MuxStats.created.isEmpty());
        server.release();
        Idle.until(() -> !MuxStats.created.isEmpty() && names(MuxStats.created.get(0)).contains("PlayingEvent"));

        MuxStats stats = MuxStats.created.get(0);
        List<String> events = names(stats);
        // The test expects PlayerReadyEvent first, PlayEvent before PlayingEvent, and a
        // RenditionChangeEvent for the one representation played.
        assertEquals("PlayerReadyEvent", events.get(0));
        assertTrue(events.indexOf("PlayEvent") < events.indexOf("PlayingEvent"));
        assertTrue(events.contains("RenditionChangeEvent"));

        // A pause and a seek during playback are reported as such, not as a rebuffer.
        controller.pause();
        Idle.until(() -> names(stats).contains("PauseEvent"));
        // 2_000_000 µs is 2 seconds, the middle of the 4-second stream. Playing after the seek
        // should yield SeekingEvent before SeekedEvent and no RebufferStartEvent.
        controller.setPosition(2_000_000);
        controller.play();
        Idle.until(() -> names(stats).contains("SeekedEvent"));
        events = names(stats);
        assertTrue(events.indexOf("SeekingEvent") < events.indexOf("SeekedEvent"));
        assertFalse(events.contains("RebufferStartEvent"));
        // The environment key comes from the plugin constructor and videoId from MetadataBuilder;
        // the stream type and source URL come from the opened manifest.
        assertEquals("env-plugin", stats.customerData.getCustomerPlayerData().getEnvironmentKey());
        assertEquals("asset-1", stats.customerData.getCustomerVideoData().get("videoId"));
        assertEquals("DASH", stats.customerData.getCustomerVideoData().get("videoStreamType"));
        assertEquals(server.url("/a.mpd"), stats.customerData.getCustomerVideoData().get("videoSourceUrl"));
    }

    @Test
    public void theStreamsEnvironmentKeyWinsOverThePlugins() {
        CustomerData customerData = new CustomerData();
        customerData.getCustomerPlayerData().setEnvironmentKey("env-stream");
        // The stream's own environment key, supplied through customerData, is expected to replace
        // the plugin's "env-plugin".
        open("/a.mpd", new MuxPlugin.MetadataBuilder(false, "asset-1").customerData(customerData).get());
        Idle.until(() -> !MuxStats.created.isEmpty());

        assertEquals("env-stream", MuxStats.created.get(0).customerData.getCustomerPlayerData().getEnvironmentKey());
    }

    @Test
    public void stoppingEndsTheViewButKeepsTheSessionOnlyWhenAskedTo() {
        // Two views of the same manifest differ only in keepSessionInBackground, and each is told
        // apart later by its videoId.
        PlayerController kept = open("/a.mpd", new MuxPlugin.MetadataBuilder(false, "kept").keepSessionInBackground(true).get());
        PlayerController ended = open("/a.mpd", new MuxPlugin.MetadataBuilder(false, "ended").get());
        Idle.until(() -> MuxStats.created.size() == 2
                && names(MuxStats.created.get(0)).contains("PlayingEvent") && names(MuxStats.created.get(1)).contains("PlayingEvent"));

        kept.release();
        ended.release();
        MuxStats keptStats = stats("kept");
        // The ended view must be released, while the kept one only receives EndedEvent.
        Idle.until(() -> stats("ended").released && names(keptStats).contains("EndedEvent"));

        List<String> keptEvents = names(keptStats);
        // The kept view's last two events must be PauseEvent then EndedEvent, and the view stays
        // unreleased.
        assertEquals(List.of("PauseEvent", "EndedEvent"), keptEvents.subList(keptEvents.size() - 2, keptEvents.size()));
        assertFalse(keptStats.released);
    }

    @Test
    public void aFatalErrorReachesMuxWithItsType() {
        // /missing.mpd is never served, so the manifest request fails with HTTP 404.
        open("/missing.mpd", new MuxPlugin.MetadataBuilder(false, "asset-1").get());
        Idle.until(() -> !MuxStats.created.isEmpty() && names(MuxStats.created.get(0)).contains("InternalErrorEvent"));

        for (IEvent event : MuxStats.created.get(0).events) {
            if (event instanceof InternalErrorEvent) {
                // Each InternalErrorEvent must carry error code 16 and a message whose JSON holds
                // "httpCode":404.
                assertEquals(16, ((InternalErrorEvent) event).getErrorCode());
                assertTrue(((InternalErrorEvent) event).getErrorMessage().contains("\"httpCode\":404"));
            }
        }
    }

    /**
     * Opens with autoplay off, waits for this controller's Mux view, and only then calls play(),
     * so no playback event comes before Mux's listener is attached.
     */
    private PlayerController open(String path, AnalyticsMetaData metaData) {
        PlayerController controller = new PlayerController(RuntimeEnvironment.getApplication());
        controllers.add(controller);
        // Played once Mux's listener is on the controller, which the session attaches on its own thread.
        controller.open(new PlayerConfig.Builder(server.url(path)).autoPlay(false).analyticsMetaData(metaData).get());
        // Each open adds one controller and, in time, one view, so equal sizes mean this
        // controller's view exists.
        Idle.until(() -> MuxStats.created.size() == controllers.size());
        controller.play();
        return controller;
    }

    /**
     * Finds the view by the videoId in its customer data; if there is none it throws
     * AssertionError, so a missing view fails the test.
     */
    private static MuxStats stats(String videoId) {
        for (MuxStats stats : MuxStats.created) {
            if (videoId.equals(stats.customerData.getCustomerVideoData().get("videoId"))) {
                return stats;
            }
        }
        throw new AssertionError("no Mux view for " + videoId);
    }

    /**
     * Returns the simple class names of the recorded events, in recorded order.
     */
    private static List<String> names(MuxStats stats) {
        List<String> names = new ArrayList<>();
        for (IEvent event : stats.events) {
            names.add(event.getClass().getSimpleName());
        }
        return names;
    }
}
