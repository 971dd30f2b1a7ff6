/*
 * Drives ConvivaPlugin through PlayerSDK against a local DASH server and checks, by scanning
 * CONVIVA log lines, what the plugin told Conviva. The cases are playback start and bitrate, the
 * session ending with the content, a failed manifest reported as a playback error, and no session
 * when the plugin is disabled before registering. It also checks the JSON written for remote play
 * and how BitrateReporting adds bitrates. setUp snapshots PlayerSDK's static state. tearDown ends
 * any opened session, resets the SDK and restores that snapshot.
 */
package com.branovex.sdk.conviva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkTestSupport;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.testing.Idle;
import com.branovex.testing.LocalServer;
import com.branovex.testing.StaticState;
import com.conviva.sdk.ConvivaSdkConstants;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the real Conviva SDK. Its gateway is an https URL of a closed port on this machine (it
 * refuses plain http), so its heartbeats fail at once; what the SDK told it is read from its
 * CONVIVA log lines. The Conviva SDK keeps the settings of its first init for the whole process.
 */
@RunWith(RobolectricTestRunner.class)
public class ConvivaPluginTest {

    /**
     * This is a 4 s static manifest: duration 2 at timescale 1 gives two 2 s segments of a single
     * video representation at 500000 bit/s.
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
    private String gateway;
    /**
     * Set by open() so that tearDown ends a Conviva session and waits for its cleanup log only
     * when a stream was opened.
     */
    private boolean opened;

    @Before
    public void setUp() throws Exception {
        state = StaticState.take(PlayerSDK.class);
        server = new LocalServer().serve("/a.mpd", "application/dash+xml", MPD);
        // Binding to the loopback address picks a free local port, and once the socket is closed
        // the https gateway built on it has no listener.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            gateway = "https://127.0.0.1:" + closed.getLocalPort();
        }
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The session is taken from the controller before the controller is released, so it
            // can still be ended afterwards.
            ConvivaAnalyticsSession session = controller.getComponent(ConvivaAnalyticsSession.class);
            controller.release();
            if (opened) {
                // Ends the Conviva session, whose polling waits for the player's (main) looper.
                session.release();
                // The Monitor cleanup line must appear before the SDK is reset and the static
                // state restored, so Conviva's teardown does not overlap the next test.
                Idle.until(() -> logged("[Monitor]", " cleanup()"));
            }
        }
        SdkTestSupport.reset();
        state.restore();
        server.close();
    }

    @Test
    public void playbackIsReportedToConviva() {
        start(plugin());
        open("/a.mpd");
        // The wait matches any earlier state, as long as the line ends with the change to PLAYING.
        Idle.until(() -> logged("changing player state from", "to PLAYING"));

        // asset-1 comes from the MetadataBuilder that open() puts into the PlayerConfig.
        assertTrue(logged("Session.start(): assetName=asset-1"));
        // 488 is the manifest's 500000 bandwidth divided by 1024 and truncated (488.28).
        assertTrue(logged("Change bitrate from -1 to 488"));
    }

    @Test
    public void theEndOfTheContentEndsTheConvivaSession() {
        start(plugin());
        open("/a.mpd");
        // The player must first reach Finished, then Conviva must log its Session.cleanup; the
        // session should have gone from PLAYING to STOPPED and dropped its video analytics.
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Finished);
        Idle.until(() -> logged("Session.cleanup()"));

        assertTrue(logged("changing player state from PLAYING to STOPPED"));
        assertNull(controller.getComponent(ConvivaAnalyticsSession.class).getVideoAnalytics());
    }

    @Test
    public void aFatalErrorIsReportedAsPlaybackError() {
        start(plugin());
        // The server does not serve this path, so the manifest load fails and should be reported
        // as a DOWNLOAD_ERROR.
        open("/missing.mpd");

        Idle.until(() -> logged("reportPlaybackError(): DOWNLOAD_ERROR"));
    }

    @Test
    public void aPluginDisabledBeforeRegisteringAddsNoSession() {
        ConvivaPlugin plugin = plugin();
        // The plugin is disabled before register(); making a PlayerController without opening
        // anything is enough to see that no session component was added.
        plugin.setEnabled(false);
        start(plugin);
        controller = new PlayerController(RuntimeEnvironment.getApplication());

        assertNull(controller.getComponent(ConvivaAnalyticsSession.class));
    }

    @Test
    public void remotePlayCarriesTheConvivaMetadataAndSettings() throws Exception {
        ConvivaPlugin plugin = plugin();
        Map<String, Object> deviceInfo = new HashMap<>();
        deviceInfo.put("deviceType", "Tablet");
        plugin.setDeviceInfo(deviceInfo);
        start(plugin);
        Bundle tags = new Bundle();
        tags.putString("tag", "t1");
        Bundle analytics = new Bundle();
        analytics.putParcelable("INTENT_ANALYTICS_DATA", new ConvivaPlugin.MetadataBuilder(false, "asset-1")
                .viewerId("viewer-1").customTags(tags).get());
        JSONObject remote = new JSONObject();

        // onRemotePlay fills a "conviva" object in the given JSON from three sources: the plugin's
        // key and gateway setting, its device info, and the viewerId and custom tags from the
        // metadata parcel.
        plugin.onRemotePlay(analytics, remote);

        JSONObject conviva = remote.getJSONObject("conviva");
        assertEquals("key", conviva.getString("customerKey"));
        assertEquals(gateway, conviva.getString("serviceUrl"));
        assertEquals("Tablet", conviva.getString("deviceType"));
        assertEquals("viewer-1", conviva.getString("viewerId"));
        assertEquals("t1", conviva.getJSONObject("customTags").getString("tag"));
    }

    @Test
    public void bitrateReportingAddsTheChosenTracksAndCountsUnknownAsZero() {
        // The first argument is audio and the second video: both together give 128000 + 2000000 =
        // 2128000, and audio alone gives 128000.
        assertEquals(2128000, ConvivaPlugin.BitrateReporting.VIDEO_AUDIO.combine(128000, 2000000));
        assertEquals(128000, ConvivaPlugin.BitrateReporting.AUDIO_ONLY.combine(128000, 2000000));
        // Video alone with an unknown video bitrate of -1 counts as 0, and NOTHING gives 0
        // whatever is passed.
        assertEquals(0, ConvivaPlugin.BitrateReporting.VIDEO_ONLY.combine(128000, -1));
        assertEquals(0, ConvivaPlugin.BitrateReporting.NOTHING.combine(128000, 2000000));
    }

    /**
     * Each test gets a plugin with customer key "key", the closed-port gateway and INFO logging,
     * which produces the CONVIVA log lines the assertions read.
     */
    private ConvivaPlugin plugin() {
        ConvivaPlugin plugin = new ConvivaPlugin("key");
        Map<String, Object> settings = new HashMap<>();
        settings.put(ConvivaSdkConstants.GATEWAY_URL, gateway);
        settings.put(ConvivaSdkConstants.LOG_LEVEL, ConvivaSdkConstants.LogLevel.INFO);
        plugin.setSettings(settings);
        return plugin;
    }

    /**
     * The plugin is registered before the SDK is initialised.
     */
    private void start(ConvivaPlugin plugin) {
        PlayerSDK.register(plugin);
        SdkTestSupport.initBehindLicence(RuntimeEnvironment.getApplication());
    }

    private void open(String path) {
        // The flag is set before the controller is made, so tearDown still ends the session if
        // opening fails partway.
        opened = true;
        controller = new PlayerController(RuntimeEnvironment.getApplication());
        controller.open(new PlayerConfig.Builder(server.url(path)).autoPlay(true)
                .analyticsMetaData(new ConvivaPlugin.MetadataBuilder(false, "asset-1").viewerId("viewer-1").get()).get());
    }

    private static boolean logged(String text) {
        return logged(text, "");
    }

    /**
     * A line matches when it contains text and ends with end; the empty end used by the
     * one-argument form matches any ending.
     */
    private static boolean logged(String text, String end) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CONVIVA")) {
            if (item.msg.contains(text) && item.msg.endsWith(end)) {
                return true;
            }
        }
        return false;
    }
}
