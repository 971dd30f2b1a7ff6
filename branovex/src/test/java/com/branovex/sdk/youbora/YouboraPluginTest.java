/*
 * Checks the Youbora analytics plugin: its session reports playback of a local 4-second DASH
 * stream, and its adapter turns fatal errors and warnings into reported events. start registers
 * the plugin and then puts the SDK into its post-licence state, open plays a URL with Youbora
 * metadata on a new controller, and the helpers reach the Youbora plugin and adapter through the
 * controller's analytics session component. Other tests build adapters directly on a controller
 * and fire listener events at them, to check error mapping and warning reporting without playback.
 */
package com.branovex.sdk.youbora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkTestSupport;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerContext;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.testing.Idle;
import com.branovex.testing.LocalServer;
import com.branovex.testing.StaticState;
import com.npaw.youbora.lib6.plugin.Options;
import com.npaw.youbora.lib6.plugin.Plugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YouboraPluginTest {

    /**
     * Two 2-second segments give a 4-second stream, so the playback test reaches stop quickly; the
     * representation's width, height and bandwidth reappear in the rendition asserted below.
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
        state = StaticState.take(PlayerSDK.class);
        server = new LocalServer().serve("/a.mpd", "application/dash+xml", MPD);
    }

    @After
    public void tearDown() {
        // Some tests never assign a controller, so it is only destroyed when one was created.
        if (controller != null) {
            controller.destroy();
        }
        SdkTestSupport.reset();
        state.restore();
        server.close();
    }

    @Test
    public void playbackIsReportedToYoubora() {
        start(new YouboraPlugin("system-1"));
        open("/a.mpd");
        // The test waits for stop, which the adapter reports once the stream has ended, before it
        // reads the reported state.
        Idle.until(() -> adapterEvents().contains("stop"));

        Plugin youbora = youbora();
        assertEquals("system-1", youbora.getOptions().toBundle().getString("npaw.accountCode"));
        assertEquals("asset-1", youbora.getOptions().getContentMetadata().getString("content_id"));
        assertEquals(server.url("/a.mpd"), youbora.getOptions().getContentResource());
        assertTrue(youbora.events.contains("offlineEvents"));
        List<String> events = adapterEvents();
        // Start must be reported before join, and stop must be the last event.
        assertTrue(events.indexOf("start") < events.indexOf("join"));
        assertEquals("stop", events.get(events.size() - 1));
        // The rendition is built from the representation as width x height @ bandwidth in kbps:
        // 500000 bps gives 500Kbps.
        assertEquals("640x360@500Kbps", youbora.getAdapter().getRendition());
    }

    @Test
    public void aFatalErrorIsReportedWithItsTypeAsCode() {
        start(new YouboraPlugin("system-1"));
        open("/missing.mpd");

        // The missing manifest fails to download, and the fatal error is reported with its type,
        // 16, as the code and DOWNLOAD_ERROR as the message.
        Idle.until(() -> adapterEvents().contains("fatalError 16 DOWNLOAD_ERROR"));
    }

    @Test
    public void anErrorMapperChoosesTheReportedCodeOrSuppressesIt() {
        start(new YouboraPlugin("system-1"));
        controller = new PlayerController(RuntimeEnvironment.getApplication());
        BranovexAdapter defaults = adapter(null);
        // All four adapters listen to the same controller, so one fatal error shows side by side
        // how each mapper shapes or drops the report.
        BranovexAdapter mapped = adapter(error -> new YouboraErrorMapper.MappedError("E1", "mapped"));
        BranovexAdapter suppressed = adapter(error -> YouboraErrorMapper.MappedError.suppress());
        BranovexAdapter failing = adapter(error -> {
            throw new IllegalStateException();
        });

        // A fatal error with type 16, the same code the download failure reports.
        controller.getPlayerListeners().fireFatalErrorOccurred(new BranovexPlayerException(2, 16, "gone"));

        assertEquals(List.of("fatalError 16 DOWNLOAD_ERROR"), defaults.events);
        assertEquals(List.of("fatalError E1 mapped"), mapped.events);
        assertEquals(List.of(), suppressed.events);
        // A mapper that throws falls back to the default code and message rather than dropping the
        // report.
        assertEquals(List.of("fatalError 16 DOWNLOAD_ERROR"), failing.events);
    }

    @Test
    public void warningsAreReportedOnlyWhenAskedFor() {
        start(new YouboraPlugin("system-1"));
        controller = new PlayerController(RuntimeEnvironment.getApplication());
        // The second constructor argument decides whether non-fatal errors are reported; the
        // mapper is left null.
        BranovexAdapter quiet = new BranovexAdapter(new PlayerControllerContext(controller), false, null);
        BranovexAdapter reporting = new BranovexAdapter(new PlayerControllerContext(controller), true, null);

        controller.getPlayerListeners().fireError(new BranovexPlayerException(1, 16, "slow"));

        assertEquals(List.of(), quiet.events);
        assertEquals(List.of("error 16 DOWNLOAD_ERROR"), reporting.events);
    }

    @Test
    public void aPluginDisabledBeforeRegisteringAddsNoSession() {
        YouboraPlugin plugin = new YouboraPlugin("system-1");
        plugin.setEnabled(false);
        start(plugin);

        // A plugin disabled before registering adds no analytics session component to a controller
        // created afterwards.
        assertNull(new PlayerController(RuntimeEnvironment.getApplication()).getComponent(YouboraAnalyticsSession.class));
    }

    private BranovexAdapter adapter(YouboraErrorMapper mapper) {
        return new BranovexAdapter(new PlayerControllerContext(controller), false, mapper);
    }

    /**
     * The plugin must be registered before initBehindLicence, since that step initialises the
     * plugins registered so far.
     */
    private void start(YouboraPlugin plugin) {
        PlayerSDK.register(plugin);
        SdkTestSupport.initBehindLicence(RuntimeEnvironment.getApplication());
    }

    /**
     * Each open uses a fresh controller with autoplay and metadata for asset-1, which the playback
     * test reads back as the content id.
     */
    private void open(String path) {
        controller = new PlayerController(RuntimeEnvironment.getApplication());
        controller.open(new PlayerConfig.Builder(server.url(path)).autoPlay(true)
                .analyticsMetaData(YouboraPlugin.createMetadata(false, "asset-1", new Options())).get());
    }

    private Plugin youbora() {
        return controller.getComponent(YouboraAnalyticsSession.class).getYouboraPlugin();
    }

    private List<String> adapterEvents() {
        Plugin youbora = youbora();
        // An empty list is returned while the plugin or its adapter does not exist yet, so
        // Idle.until keeps polling instead of failing.
        return youbora == null || youbora.getAdapter() == null ? List.of() : youbora.getAdapter().events;
    }
}
