/*
 * Exercises DebugPlugin in several ways. The overlay charts the player's metrics, and the rate
 * limiter slows the player's downloads. A text trace of bitrates is replayed onto the limiter.
 * Frame-metadata logging installs a codec adapter factory, and disabling the limiter puts back
 * PlayerSDK's HTTP data source builder. open() registers the plugin, initialises the SDK and opens
 * a local DASH manifest in a PlayerView shown by the activity. tearDown destroys that player when
 * one exists, turns the limiter off and resets the SDK.
 */
package com.branovex.sdk.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkTestSupport;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.branovex.sdk.debug.view.PlayerMetricChart;
import com.branovex.testing.Idle;
import com.branovex.testing.LocalServer;
import com.branovex.testing.Streams;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DebugPluginTest {
    private LocalServer server;
    private Activity activity;
    private DebugPlugin plugin;
    private PlayerView playerView;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer().serve("/a.mpd", "application/dash+xml", Streams.DASH_VOD);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (playerView != null) {
            playerView.getPlayerController().destroy();
        }
        // Every test assigns plugin, so tearDown can turn its limiter off before the SDK is reset.
        plugin.setRateLimiterEnabled(false);
        server.close();
        SdkTestSupport.reset();
    }

    /**
     * The plugin is stored for tearDown and registered before init. The PlayerView is set as the
     * activity's content so its overlay views can be found later.
     */
    private PlayerController open(DebugPlugin debugPlugin) {
        plugin = debugPlugin;
        PlayerSDK.register(plugin);
        SdkTestSupport.initBehindLicence(activity);
        playerView = new PlayerView(activity);
        activity.setContentView(playerView);
        PlayerController controller = playerView.getPlayerController();
        Bundle bundle = new Bundle();
        bundle.putString("INTENT_URL", server.url("/a.mpd"));
        controller.open(bundle);
        return controller;
    }

    /**
     * Collects the label of each line data set on the chart, such as "Buffer ahead".
     */
    private static List<String> plotted(PlayerMetricChart chart) {
        List<String> labels = new ArrayList<>();
        for (ILineDataSet set : chart.getData().getDataSets()) {
            labels.add(((LineDataSet) set).getLabel());
        }
        return labels;
    }

    @Test
    public void overlayChartsThePlayerAndTheRateLimiterThrottlesItsDownloads() {
        // The limiter paces reads by the SDK's clock, which the test's looper drives.
        long start = android.os.SystemClock.elapsedRealtime();
        // 2 kB/s: the manifest of about 2.3 kB takes a second to arrive.
        PlayerController controller = open(new DebugPlugin.Builder().debugOverlay(true).enableRateLimiter(true, 16_000).get());
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing);
        // At 2 kB/s the manifest needs about a second, so at least 900 ms must have passed on the
        // SDK clock before playback.
        assertTrue(android.os.SystemClock.elapsedRealtime() - start >= 900);

        DebugPlugin.getOverlayController(controller).enableDebugOverlay();
        // This gives the enabled overlay 3 s of looper time to become visible and plot.
        Idle.forMs(3000);
        View overlay = playerView.findViewById(R.id.presto_debug_overlay_view);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(plotted(overlay.findViewById(R.id.metricPlot)).contains("Buffer ahead"));

    }

    @Test
    public void traceReplaysItsBitratesOntoTheRateLimiterAndLoops() throws Exception {
        plugin = new DebugPlugin.Builder().enableRateLimiter(true, 1_000_000).get();
        PlayerSDK.register(plugin);
        RateLimiter limiter = plugin.getRateLimiter();
        RateLimitTracer tracer = RateLimitTracer.create(limiter,
                new ByteArrayInputStream("5000 1000 500000\n6000 1000 2000000\n".getBytes(StandardCharsets.UTF_8)));

        tracer.start();
        Idle.forMs(500);
        assertEquals(500_000, limiter.getLimit());
        Idle.forMs(1000);
        assertEquals(2_000_000, limiter.getLimit());
        Idle.forMs(1000);
        assertEquals(500_000, limiter.getLimit());

        // After stop() the tracer no longer writes the limit, so a value set by hand stays in
        // place a second later.
        tracer.stop();
        limiter.setLimit(42);
        Idle.forMs(1000);
        assertEquals(42, limiter.getLimit());
    }

    @Test
    public void frameMetadataLoggingSetInTheBuilderInstallsTheDebugCodecFactory() {
        plugin = new DebugPlugin.Builder().logVideoFrameMetadata(true, 40_000, 1_000_000).get();
        PlayerSDK.register(plugin);
        assertNotNull(plugin.getVideoCodecAdapterFactory());
        // The same factory instance is installed in PlayerSDK's static field, and it is switched
        // off again before the test ends.
        assertSame(plugin.getVideoCodecAdapterFactory(), PlayerSDK.VIDEO_CODEC_ADAPTER_FACTORY);
        plugin.setLogVideoFrameMetadata(false);
    }

    @Test
    public void rateLimiterEnabledBeforeRegistrationIsRemovedWhenDisabled() {
        // The builder is remembered before the limiter is enabled ahead of registration; disabling
        // the limiter afterwards must put back this exact object.
        Object original = PlayerSDK.HTTP_DATASOURCE_BUILDER;
        plugin = new DebugPlugin.Builder().get();
        plugin.setRateLimiterEnabled(true);
        PlayerSDK.register(plugin);
        plugin.setRateLimiterEnabled(false);
        assertSame(original, PlayerSDK.HTTP_DATASOURCE_BUILDER);
    }

    @Test
    public void timeInTraceIsMeasuredFromTheFirstSegmentAndLoops() throws Exception {
        plugin = new DebugPlugin.Builder().enableRateLimiter(true, 1_000_000).get();
        PlayerSDK.register(plugin);
        RateLimitTracer tracer = RateLimitTracer.create(plugin.getRateLimiter(),
                new ByteArrayInputStream("5000 1000 500000\n6000 1000 2000000\n".getBytes(StandardCharsets.UTF_8)));

        tracer.start();
        Idle.forMs(2500);
        // 2500 ms after start, the 2000 ms trace has looped once, so the time in trace is 2500 -
        // 2000 = 500.
        assertEquals(500, tracer.getTimeInTrace());
        tracer.stop();
    }
}
