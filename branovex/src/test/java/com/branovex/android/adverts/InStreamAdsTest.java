/*
 * Plays HLS and DASH streams from a local server through a PlayerView's controller and checks the
 * ad events reported for ads carried inside the stream. Each test first serves its stream, then
 * calls start, which initialises the SDK and registers one AdInterface listener that appends a
 * line per event to a shared log. Assertions compare the log's string form against the expected
 * sequence. The HLS tests set the experimental interstitial flag before start, and tearDown clears
 * the flag and uses reflection to remove HlsInterstitialPlugin from the plugin registry and the
 * server provider list, so later tests start without it.
 */
package com.branovex.android.adverts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkTestSupport;
import com.branovex.android.player.HlsInterstitialListener;
import com.branovex.android.player.PeriodInfoProvider;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.hls.HlsInterstitial;
import com.branovex.testing.Idle;
import com.branovex.testing.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * J34 and J37: ads carried in the stream itself. HLS interstitials (EXT-X-DATERANGE) are found and
 * reported when the experimental flag is set before init; DASH periods the app classifies as ads
 * are reported through the AdInterface as they are entered and left.
 */
@RunWith(RobolectricTestRunner.class)
public class InStreamAdsTest {

    private static final String HLS = "application/vnd.apple.mpegurl";

    private LocalServer server;
    private Activity activity;
    private PlayerController controller;
    /**
     * A copy-on-write list lets the wait conditions read size() and toString() while listener
     * callbacks are still appending to it.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();

    /**
     * Only will-start, started, completed, error and skipped are logged, so the expected strings
     * hold just those kinds of entries; position, pause, resume and click callbacks are ignored.
     */
    private final AdInterface.Listener adListener = new AdInterface.Listener() {
        public void onAdWillStart(@NonNull Ad ad) {
            log.add("willStart " + ad.id);
        }

        public void onAdStarted(@NonNull Ad ad) {
            // Reads as id, position, start offset in ms "+" duration in ms; for example "started
            // ad2_1 1 5000+10000" is ad2's second asset, which begins 5000 ms into the break after
            // the 5 s first asset and lasts 10000 ms.
            log.add("started " + ad.id + " " + ad.position + " " + ad.positionMs + "+" + ad.durationMs);
        }

        public void onAdCompleted() {
            log.add("completed");
        }

        public void onAdError(@Nullable Ad ad, @NonNull BranovexPlayerException exception) {
            log.add("error");
        }

        public void onAdSkipped() {
            log.add("skipped");
        }

        public void onAdPlaybackPositionChanged(long position) {
        }

        public void onAdPaused() {
        }

        public void onAdResumed(@NonNull Ad ad) {
        }

        public void onAdClicked(@Nullable String clickthroughUrl) {
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        // The SDK is not initialised here because the HLS tests must set the experimental flag
        // before start runs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The ad listener is attached before any open call, so no ad event of the test is missed.
     */
    private void start() {
        SdkTestSupport.initBehindLicence(activity);
        PlayerView view = new PlayerView(activity);
        activity.setContentView(view);
        controller = view.getPlayerController();
        controller.getAdInterface().addAdListener(adListener);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        SdkTestSupport.reset();
        // The interstitial provider would answer every later config of this run.
        if (PlayerSDK.EXPERIMENTAL.enableHlsInterstitials) {
            PlayerSDK.EXPERIMENTAL.enableHlsInterstitials = false;
            // Reflection reads private static state of PlayerSDK and Adverts; if either field is
            // renamed, getDeclaredField throws NoSuchFieldException and the teardown fails.
            Field registry = PlayerSDK.class.getDeclaredField("pluginRegistry");
            registry.setAccessible(true);
            ((Map<?, ?>) registry.get(null)).remove(HlsInterstitialPlugin.class);
            Field providers = Adverts.class.getDeclaredField("serverProviders");
            providers.setAccessible(true);
            ((List<?>) providers.get(null)).removeIf(p -> p instanceof HlsInterstitialPlugin);
        }
    }

    /**
     * Serves a 12 s VOD playlist of six 2 s segments with three interstitial date ranges, counted
     * from the program date-time: ad1 at 4 s with one 6 s asset and resume offset 0, ad2 at 8 s
     * whose assets come from list.json, and ad3 at 11 s with one 1 s asset.
     */
    private void serveInterstitials() {
        server.serve("/live.m3u8", HLS, "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-PLAYLIST-TYPE:VOD\n"
                + "#EXT-X-PROGRAM-DATE-TIME:2024-01-01T00:00:00.000Z\n" + "#EXTINF:2.0,\ns.ts\n".repeat(6)
                + "#EXT-X-DATERANGE:ID=\"ad1\",CLASS=\"com.apple.hls.interstitial\",START-DATE=\"2024-01-01T00:00:04.000Z\","
                + "DURATION=6.0,X-ASSET-URI=\"ad.m3u8\",X-RESUME-OFFSET=0\n"
                + "#EXT-X-DATERANGE:ID=\"ad2\",CLASS=\"com.apple.hls.interstitial\",START-DATE=\"2024-01-01T00:00:08.000Z\","
                + "X-ASSET-LIST=\"list.json\"\n"
                + "#EXT-X-DATERANGE:ID=\"ad3\",CLASS=\"com.apple.hls.interstitial\",START-DATE=\"2024-01-01T00:00:11.000Z\","
                + "DURATION=1.0,X-ASSET-URI=\"ad3.m3u8\"\n#EXT-X-ENDLIST\n");
        // ad2's date range gives no duration; it resolves to the two assets listed here, of 5 s
        // and 10 s.
        server.serve("/list.json", "application/json", "{\"ASSETS\":[{\"URI\":\"" + server.url("/a1.m3u8")
                + "\",\"DURATION\":5.0},{\"URI\":\"" + server.url("/a2.m3u8") + "\",\"DURATION\":10.0}]}");
    }

    @Test
    public void hlsInterstitialsAreFoundAndReported() {
        serveInterstitials();
        PlayerSDK.EXPERIMENTAL.enableHlsInterstitials = true;
        start();
        // Each resolved interstitial is logged as id@start offset in µs, followed by each asset's
        // last path segment and duration.
        controller.EXPERIMENTAL.setInterstitialListener(new HlsInterstitialListener() {
            @Override
            public void onInterstitialResolved(HlsInterstitial interstitial, Collection<HlsInterstitial.Asset> assets) {
                StringBuilder entry = new StringBuilder(interstitial.id + "@" + interstitial.startOffsetUs);
                for (HlsInterstitial.Asset asset : assets) {
                    entry.append(' ').append(asset.uri.getLastPathSegment()).append('/').append(asset.duration);
                }
                log.add(entry.toString());
            }
        });
        controller.open(new PlayerConfig.Builder(server.url("/live.m3u8")).get());
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing);
        // Start offsets are in µs and asset durations in ms, so ad1 at 4 s with DURATION=6.0 shows
        // as ad1@4000000 ad.m3u8/6000.
        assertEquals("[ad1@4000000 ad.m3u8/6000, ad2@8000000 a1.m3u8/5000 a2.m3u8/10000, ad3@11000000 ad3.m3u8/1000]",
                log.toString());
        // The asset list is fetched once only, even though it is needed both to resolve ad2 and to
        // play it.
        assertEquals(1, server.count("/list.json"));
        // Setting the flag before init adds HlsInterstitialPlugin to the server providers, which
        // is why tearDown removes it.
        assertTrue(Adverts.getServerProviders().stream().anyMatch(p -> p instanceof HlsInterstitialPlugin));
    }

    @Test
    public void hlsInterstitialsPlayAsAdsAndSeekingOutOfOneIsASkip() {
        serveInterstitials();
        PlayerSDK.EXPERIMENTAL.enableHlsInterstitials = true;
        start();
        controller.open(new PlayerConfig.Builder(server.url("/live.m3u8")).get());
        // Two entries, willStart and started for ad1_0, mean the break at 4 s has begun, and the
        // content position stays at the break point while the ad plays.
        Idle.until(() -> log.size() == 2);
        assertEquals(4_000_000, controller.getPosition());
        assertTrue(controller.getAdInterface().isPlaying());
        // The third entry, completed, ends ad1; with resume offset 0 the content goes on from 4 s
        // and does not jump past the 6 s of ad.
        Idle.until(() -> log.size() == 3);
        assertTrue("the content goes on where the ad broke in", controller.getPosition() < 4_100_000);
        // At eight entries ad2_1 has just started; seeking to 10 s leaves it, which is logged as
        // skipped followed by completed.
        Idle.until(() -> log.size() == 8);
        controller.setPosition(10_000_000);
        // ad3 at 11 s lies after the seek target and still plays before the stream finishes.
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Finished);
        assertEquals("[willStart ad1_0, started ad1_0 1 0+6000, completed,"
                + " willStart ad2_0, started ad2_0 1 0+5000, completed, willStart ad2_1, started ad2_1 1 5000+10000,"
                + " skipped, completed, willStart ad3_0, started ad3_0 1 0+1000, completed]", log.toString());
    }

    @Test
    public void dashPeriodsClassifiedAsAdsAreReportedAsAds() {
        // The same single video adaptation set is reused for all three periods, and each copy also
        // closes its Period element.
        String period = "<AdaptationSet mimeType=\"video/mp4\" contentType=\"video\"><Representation id=\"v\" "
                + "bandwidth=\"500000\" width=\"640\" height=\"360\" codecs=\"avc1.4d401e\"><BaseURL>v.mp4</BaseURL>"
                + "</Representation></AdaptationSet></Period>";
        // Periods of 2 s, 4 s and 2 s fill the 8 s presentation, so ad-pre starts at 0, main at 2
        // s and ad-post at 6 s.
        server.serve("/ads.mpd", "application/dash+xml", "<?xml version=\"1.0\"?>\n"
                + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT8S\" "
                + "minBufferTime=\"PT2S\" profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\">"
                + "<Period id=\"ad-pre\" start=\"PT0S\" duration=\"PT2S\">" + period
                + "<Period id=\"main\" duration=\"PT4S\">" + period
                + "<Period id=\"ad-post\" duration=\"PT2S\">" + period + "</MPD>");
        start();
        // Only periods whose id starts with "ad" are classed as ads, so main produces no log
        // entry.
        controller.setPeriodInfoProvider(p -> new PeriodInfoProvider.PeriodInfo(p.id.toString().startsWith("ad")));
        controller.open(new PlayerConfig.Builder(server.url("/ads.mpd")).get());
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Finished);
        // DASH ad periods log no willStart. Their position matches the period index (0 and 2) and
        // their offset is the period start, 6000 ms for ad-post.
        assertEquals("[started ad-pre 0 0+2000, completed, started ad-post 2 6000+2000, completed]", log.toString());
    }
}
