/*
 * Drives NielsenPlugin through a PlayerController and checks the calls recorded by the AppSdk used
 * here. AppSdk.created lists the instances, and each one keeps its configuration and a calls list
 * of strings such as "play " followed by JSON. setUp captures static state and registers the
 * plugin with appid app-1 before the SDK starts. open() autoplays the 4-second DASH manifest with
 * channel info and content metadata, and count() reads the first AppSdk's calls.
 */
package com.branovex.sdk.nielsen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkTestSupport;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.testing.Idle;
import com.branovex.testing.LocalServer;
import com.branovex.testing.StaticState;
import com.nielsen.app.sdk.AppSdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NielsenPluginTest {

    private static final String MPD = "<?xml version=\"1.0\"?>"
            + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT4S\" minBufferTime=\"PT1S\">"
            + "<Period><AdaptationSet mimeType=\"video/mp4\">"
            + "<SegmentTemplate media=\"v$Number$.m4s\" initialization=\"init.mp4\" duration=\"2\" timescale=\"1\"/>"
            + "<Representation id=\"v1\" codecs=\"avc1.4d401f\" bandwidth=\"500000\" width=\"640\" height=\"360\"/>"
            + "</AdaptationSet></Period></MPD>";

    private LocalServer server;
    private StaticState state;
    /**
     * Kept so the switching test can turn the plugin off and on.
     */
    private NielsenPlugin plugin;
    private PlayerController controller;

    @Before
    public void setUp() throws Exception {
        state = StaticState.take(PlayerSDK.class, AppSdk.class);
        server = new LocalServer().serve("/a.mpd", "application/dash+xml", MPD);
        plugin = new NielsenPlugin(new JSONObject().put("appid", "app-1"));
        PlayerSDK.register(plugin);
        SdkTestSupport.initBehindLicence(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        SdkTestSupport.reset();
        state.restore();
        server.close();
    }

    @Test
    public void contentPlaybackIsMeasured() throws Exception {
        open(new JSONObject().put("channelName", "news"), new JSONObject().put("title", "Ep 1"));
        // Waiting for one end call lets the 4-second stream play through to its end.
        Idle.until(() -> count("end") == 1);

        List<String> calls = AppSdk.created.get(0).calls;
        assertEquals("app-1", AppSdk.created.get(0).configuration.getString("appid"));
        // The first call must be play, and its JSON follows the "play " prefix.
        JSONObject channel = new JSONObject(calls.get(0).substring("play ".length()));
        assertEquals("news", channel.getString("channelName"));
        // mediaURL is filled with the stream's URL rather than taken from the channel info.
        assertEquals(server.url("/a.mpd"), channel.getString("mediaURL"));
        String load = calls.stream().filter(call -> call.startsWith("loadMetadata ")).findFirst().get();
        JSONObject content = new JSONObject(load.substring("loadMetadata ".length()));
        assertEquals("Ep 1", content.getString("title"));
        // assetid comes from MetadataBuilder, and length "4" matches the manifest's 4-second
        // duration, sent as a string.
        assertEquals("asset-1", content.getString("assetid"));
        assertEquals("content", content.getString("type"));
        assertEquals("4", content.getString("length"));
        // Measuring must finish with stop followed by end.
        assertEquals(List.of("stop", "end"), calls.subList(calls.size() - 2, calls.size()));
    }

    @Test
    public void aPauseStopsMeasuringAndPlayingLoadsTheMetadataAgain() {
        open(new JSONObject(), new JSONObject());
        Idle.until(() -> count("loadMetadata ") == 1);
        controller.pause();
        // A pause must produce stop, and playing again must load the metadata a second time.
        Idle.until(() -> count("stop") == 1);
        controller.play();
        Idle.until(() -> count("loadMetadata ") == 2);

        List<String> calls = AppSdk.created.get(0).calls;
        int stop = calls.indexOf("stop");
        // The playhead position is reported right before stop, and metadata is loaded again right
        // after it.
        assertTrue(calls.get(stop - 1).startsWith("setPlayheadPosition "));
        assertTrue(calls.get(stop + 1).startsWith("loadMetadata "));
        // Pausing and resuming keep a single play call for the session.
        assertEquals(1, count("play "));
    }

    @Test
    public void switchingThePluginOffLeavesLaterControllersUnmeasured() {
        // Whether a controller gets a NielsenComponent depends on the plugin's enabled setting at
        // the time the controller is constructed.
        plugin.setEnabled(false);
        assertNull(new PlayerController(RuntimeEnvironment.getApplication()).getComponent(NielsenComponent.class));

        plugin.setEnabled(true);
        assertNotNull(new PlayerController(RuntimeEnvironment.getApplication()).getComponent(NielsenComponent.class));
    }

    /**
     * Returns 0 until an AppSdk exists, so waits can poll before the plugin creates one; calls are
     * matched by prefix.
     */
    private static long count(String call) {
        return AppSdk.created.isEmpty() ? 0 : AppSdk.created.get(0).calls.stream().filter(c -> c.startsWith(call)).count();
    }

    private void open(JSONObject channelInfo, JSONObject contentMetadata) {
        // Stored in the field so tearDown can destroy it.
        controller = new PlayerController(RuntimeEnvironment.getApplication());
        controller.open(new PlayerConfig.Builder(server.url("/a.mpd")).autoPlay(true)
                .analyticsMetaData(new NielsenPlugin.MetadataBuilder(false, "asset-1")
                        .channelInfo(channelInfo).contentMetadata(contentMetadata).get()).get());
    }
}
