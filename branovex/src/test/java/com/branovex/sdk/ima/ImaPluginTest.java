/*
 * Checks that ImaPlugin, once registered with PlayerSDK, passes ad tags and request options to the
 * IMA ads loader, that IMA's ad events reach the app's ad listener, and how the end-of-content
 * threshold is handled. setUp snapshots the static state of PlayerSDK, Adverts and
 * ExoConfiguration before registering the plugin, starting the SDK, serving a playlist and
 * building a player view. tearDown undoes these steps in reverse. Tests inspect the most recent
 * entry of ImaAdsLoader.created to see the settings a loader received.
 */
package com.branovex.sdk.ima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkTestSupport;
import com.branovex.android.adverts.Adverts;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.media3.exoplayer.ExoConfiguration;
import com.branovex.media3.exoplayer.ima.ImaAdsLoader;
import com.branovex.testing.AdEvents;
import com.branovex.testing.Idle;
import com.branovex.testing.LocalServer;
import com.branovex.testing.StaticState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Client-side ads with IMA (J33): the ad tag and options reach IMA, and IMA's ad events reach the app. */
@RunWith(RobolectricTestRunner.class)
public class ImaPluginTest {

    /**
     * A finished two-segment HLS playlist serves as the content behind every ad.
     */
    private static final String PLAYLIST = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4,\nseg0.ts\n#EXTINF:4,\nseg1.ts\n#EXT-X-ENDLIST\n";

    /**
     * Builds a VAST 3.0 inline ad "ad1" with a 10-second linear creative, a click-through and one
     * MP4; with a null offset the skipoffset attribute is left out entirely.
     */
    private static String vast(String skipOffset) {
        return "<VAST version=\"3.0\"><Ad id=\"ad1\"><InLine><AdTitle>Spring sale</AdTitle><Creatives><Creative>"
                + "<Linear" + (skipOffset == null ? "" : " skipoffset=\"" + skipOffset + "\"") + "><Duration>00:00:10</Duration>"
                + "<VideoClicks><ClickThrough><![CDATA[http://127.0.0.1/shop]]></ClickThrough></VideoClicks>"
                + "<MediaFiles><MediaFile type=\"video/mp4\">http://127.0.0.1/ad.mp4</MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    private StaticState state;
    private LocalServer server;
    private PlayerController controller;
    /**
     * Records ad events as strings and the started ads' details.
     */
    private final AdEvents ads = new AdEvents();

    @Before
    public void setUp() throws Exception {
        // The snapshot is taken before anything mutates these classes, so restore also drops the
        // registered plugin and any changed threshold.
        state = StaticState.take(PlayerSDK.class, Adverts.class, ExoConfiguration.class);
        PlayerSDK.register(new ImaPlugin());
        SdkTestSupport.initBehindLicence(RuntimeEnvironment.getApplication());
        server = new LocalServer().serve("/a.m3u8", "application/vnd.apple.mpegurl", PLAYLIST);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerView view = new PlayerView(activity);
        activity.setContentView(view);
        controller = view.getPlayerController();
        // The listener is attached before any open, so even the first "willStart" event is
        // captured.
        controller.getAdInterface().addAdListener(ads);
    }

    @After
    public void tearDown() {
        controller.release();
        server.close();
        SdkTestSupport.reset();
        // Statics are restored last, after the SDK reset.
        state.restore();
    }

    private void openWithAdTag(ImaAdRequest request) {
        controller.open(new PlayerConfig.Builder(server.url("/a.m3u8")).adRequest(request.toAdRequest()).get());
    }

    @Test
    public void adTagReachesImaAndTheSkippedAdReachesTheApp() {
        // Offset "00:00:05" makes the 10-second ad skippable after five seconds.
        server.serve("/vast.xml", "application/xml", vast("00:00:05"));
        openWithAdTag(new ImaAdRequest.Builder().tagUrl(server.url("/vast.xml")).stallAdTimeoutMs(4000).get());

        Idle.until(() -> ads.events.contains("started ad1"));
        // The tag is fetched exactly once per playback.
        assertEquals(1, server.count("/vast.xml"));
        ImaAdsLoader ima = ImaAdsLoader.created.get(ImaAdsLoader.created.size() - 1);
        assertEquals(4000, ima.settings.stallAdTimeoutMs);
        assertEquals("Spring sale", ads.started.get(0).title);
        // Position 0 marks the ad as a pre-roll.
        assertEquals(0, ads.started.get(0).position);
        assertEquals("http://127.0.0.1/ad.mp4", ads.started.get(0).adAssetUri.toString());

        controller.getAdInterface().getAdApi().skipAd();
        Idle.until(() -> ads.events.contains("completed"));
        // The pre-roll is announced before IMA has named it.
        assertEquals(List.of("willStart null", "started ad1", "skipped", "completed"), ads.events);
    }

    @Test
    public void clickAndNaturalEndOfAnAdReachTheApp() {
        // Without skipoffset, the skipAd call below produces no "skipped" event and the ad runs to
        // completion.
        server.serve("/vast.xml", "application/xml", vast(null));
        openWithAdTag(new ImaAdRequest(server.url("/vast.xml")));
        Idle.until(() -> ads.events.contains("started ad1"));

        controller.getAdInterface().getAdApi().skipAd();
        controller.getAdInterface().getAdApi().clickthrough();
        Idle.until(() -> ads.events.contains("completed"));

        assertEquals(List.of("willStart null", "started ad1", "clicked http://127.0.0.1/shop", "completed"), ads.events);
    }

    @Test
    public void failedAdTagIsReportedAndTheContentPlaysOn() {
        // "/missing.xml" is never served, so the tag request fails; the content then starts anyway
        // without any ad.
        openWithAdTag(new ImaAdRequest(server.url("/missing.xml")));

        Idle.until(() -> ads.events.contains("error 36"));
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing);
        assertTrue(ads.started.isEmpty());
    }

    @Test
    public void requestOptionsAndPluginDefaultsReachIma() {
        ImaPlugin plugin = PlayerSDK.getPlugin(ImaPlugin.class);
        // Plugin-wide default used when a request does not set its own value.
        plugin.setDefaultPlayAdsAfterTimeSec(30.0);

        // A VAST load timeout of 0 reaches the loader as -1, as asserted below.
        plugin.createAdLoader(new ImaAdRequest.Builder().tagUrl("http://127.0.0.1/t").vastLoadTimeoutMs(0)
                .maxMediaBitrate(800).get().toAdRequest());
        ImaAdsLoader.Builder byDefault = ImaAdsLoader.created.get(ImaAdsLoader.created.size() - 1).settings;
        plugin.createAdLoader(new ImaAdRequest.Builder().tagUrl("http://127.0.0.1/t").playAdsAfterTimeSec(5)
                .disableDefaultAdUi(true).get().toAdRequest());
        ImaAdsLoader.Builder overridden = ImaAdsLoader.created.get(ImaAdsLoader.created.size() - 1).settings;

        assertEquals(Double.valueOf(30.0), byDefault.playAdsAfterTimeSec);
        assertEquals(-1, byDefault.vastLoadTimeoutMs);
        assertEquals(800, byDefault.maxMediaBitrate);
        // A manual schedule delay of 1500 ms is applied although neither request sets one.
        assertEquals(1500, byDefault.manualScheduleAdDelayMs);
        assertEquals(Double.valueOf(5.0), overridden.playAdsAfterTimeSec);
        assertTrue(overridden.adUiDisabled);
    }

    @Test
    public void endOfContentThresholdTakesOnlyZeroPositiveOrTheDisableValue() {
        ImaPlugin.setThresholdEndOfContentMs(2000);
        // The rejected negative value leaves the earlier 2000 in place.
        assertThrows(IllegalArgumentException.class, () -> ImaPlugin.setThresholdEndOfContentMs(-1));
        assertEquals(2000, ImaPlugin.getThresholdEndOfContentMs());

        // With the static cleared, the getter falls back to 5000.
        ExoConfiguration.THRESHOLD_END_OF_CONTENT_MS = null;
        assertEquals(5000, ImaPlugin.getThresholdEndOfContentMs());
        // Constructing a plugin sets the threshold to the disable value.
        new ImaPlugin();
        assertEquals(ImaPlugin.DISABLE_THRESHOLD_END_OF_CONTENT_MS, ImaPlugin.getThresholdEndOfContentMs());
    }

    @Test
    public void adRequestFailsPlaybackWhileThePluginIsDisabled() {
        PlayerSDK.getPlugin(ImaPlugin.class).setEnabled(false);
        List<BranovexPlayerException> fatalErrors = new CopyOnWriteArrayList<>();
        controller.addPlayerListener(new AbstractPlayerListener() {
            @Override
            public void onFatalErrorOccurred(@NonNull BranovexPlayerException error) {
                fatalErrors.add(error);
            }
        });
        // Loader count before opening, to prove a disabled plugin creates none.
        int loaders = ImaAdsLoader.created.size();

        openWithAdTag(new ImaAdRequest(server.url("/vast.xml")));

        Idle.until(() -> !fatalErrors.isEmpty());
        // Playback fails with error type 31 instead of playing without ads.
        assertEquals(31, fatalErrors.get(0).getType());
        assertEquals(loaders, ImaAdsLoader.created.size());
    }
}
