/*
 * Tests how ad loaders are picked and how their reports reach the app. A test plugin registers as
 * both a client and a server ad provider. The client provider answers ad requests marked "core4",
 * and the server provider answers the config id "core4-server". Both loaders and the app's ad
 * listener write into one shared static log. Each test then compares that log, the fatal errors,
 * or the player state with the expected ones. Types 31 is asserted as the type of ad-loading
 * failures and ad errors.
 */
package com.branovex.android.adverts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.Plugin;
import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkTestSupport;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerPlugin;
import com.branovex.android.player.PlayerView;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.media3.common.Player;
import com.branovex.media3.exoplayer.ExoPlayer;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.testing.Idle;
import com.branovex.testing.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * J32: ad loaders come from the registered ad providers (a client one for configs with an ad
 * request, a server one otherwise), and whatever ad back-end they front, their reports reach the
 * app through the controller's AdInterface in one form.
 */
@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest {

    /** What the test ad loaders saw and the app's ad listener heard, in order. */
    static final List<String> log = new CopyOnWriteArrayList<>();

    /**
     * An app's ad plugin: a client provider for ad requests marked "core4", a server provider for
     * configs with the id "core4-server" (it stays registered for the rest of the run, so it
     * answers nothing else).
     */
    static final class TestAdPlugin extends Plugin implements ClientAdProvider, ServerAdProvider {
        /**
         * Static because the plugin instance is created in setUp, while tests decide later whether
         * createMediaSource fails. setUp clears it.
         */
        static boolean failSource;

        @Override
        protected void register() {
            // The cast picks the client overload of addProvider; the same object is also added as
            // a server provider.
            Adverts.addProvider((ClientAdProvider) this);
            Adverts.addServerProvider(this);
        }

        @Nullable
        @Override
        public AdLoader createAdLoader(@Nullable AdRequest request) {
            // Answers only ad requests whose bundle sets "core4" to true. Bundle.getBoolean gives
            // false for a missing key, so an empty request gets no loader.
            if (request == null || request.request == null || !request.request.getBoolean("core4")) {
                return null;
            }
            log.add("client loader");
            return new ClientLoader();
        }

        @Nullable
        @Override
        public AdLoader createAdLoader(@NonNull PlayerConfig playerConfig) {
            // Answers only configs whose id is "core4-server". Any other config, including the
            // other tests' configs, gets no server loader.
            if (!"core4-server".equals(playerConfig.id)) {
                return null;
            }
            log.add("server loader");
            return new ServerLoader();
        }

        @NonNull
        @Override
        public String getName() {
            return "core4-ads";
        }
    }

    /** A client-side loader: builds the content source itself and reports a pre-roll once ready. */
    static final class ClientLoader implements AdLoader {
        /**
         * Set and cleared through setPlayerController; the callbacks below use it to reach the
         * AdInterface.
         */
        PlayerController controller;
        boolean reported;
        final Ad ad = new Ad();

        @Nullable
        @Override
        public Ad getCurrentAd() {
            // No current ad until the pre-roll has been reported.
            return reported ? ad : null;
        }

        @Nullable
        @Override
        public ViewGroup getAdContainer() {
            return null;
        }

        @Override
        public void setPlayerController(@Nullable PlayerController playerController) {
            // Logs "detached" only when an attached loader is set to null, which
            // aLoaderThatFailsToBuildItsSourceIsFatal checks.
            if (controller != null && playerController == null) {
                log.add("detached");
            }
            controller = playerController;
        }

        @Override
        public void release() {
        }

        @Override
        public void createMediaSource(@NonNull Object adsId, @NonNull PlayerConfig playerConfig,
                @NonNull PlayerPlugin playerPlugin, @NonNull Listener listener) {
            log.add("createMediaSource");
            if (TestAdPlugin.failSource) {
                // Reports failure through the listener instead of throwing. The controller turns
                // this into a fatal error of type 31, with this exception as its cause.
                listener.onError(new IllegalStateException("no ads"));
            } else {
                // Delegates to the player plugin's own source for the config, so the content plays
                // as if no ad loader were present.
                listener.onMediaSource(playerPlugin.createMediaSource(playerConfig, false, controller));
            }
        }

        @Override
        public long onSetPosition(long newPositionUs) {
            return newPositionUs;
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Reports the pre-roll only once, at the first READY state: adWillStart, then
            // adStarted, which the listener logs as "willStart pre" and "started pre".
            if (!reported && playbackState == Player.STATE_READY) {
                reported = true;
                ad.id = "pre";
                ad.position = 0;
                controller.getAdInterface().adWillStart(ad);
                controller.getAdInterface().adStarted(ad);
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void scheduleAd(@NonNull AdRequest scheduleRequest) {
            // Reads the delay that scheduleAd put into the request bundle under
            // SCHEDULE_DELAY_MS_KEY.
            log.add("schedule " + scheduleRequest.request.getLong(AdRequest.SCHEDULE_DELAY_MS_KEY));
        }

        @Nullable
        @Override
        public AdApi getAdApi() {
            // A new AdApi on each call. skipAd logs before it reports to the AdInterface, so
            // "skipAd" comes before "skipped" in the log.
            return new AdApi() {
                @Override
                public void skipAd() {
                    log.add("skipAd");
                    controller.getAdInterface().adSkipped();
                }

                @Override
                public void clickthrough() {
                    // The URL passes through unchanged to the app's onAdClicked.
                    controller.getAdInterface().adClicked("http://127.0.0.1/click");
                }
            };
        }

        @Override
        public long getAdPositionMs(@NonNull Ad ad, @NonNull ExoPlayer player) {
            return player.getCurrentPosition();
        }
    }

    /** A server-side loader: watches the content source it is given. */
    static final class ServerLoader extends ServerAdLoader {
        @Nullable
        @Override
        public Ad getCurrentAd() {
            return null;
        }

        @Override
        public void onContentMediaSource(@NonNull PlayerConfig playerConfig, @NonNull MediaSource contentMediaSource) {
            // Logs the config id so the test can see which content source the server loader was
            // given.
            log.add("content source " + playerConfig.id);
        }

        @Override
        public long onSetPosition(long newPositionUs) {
            return newPositionUs;
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Nullable
        @Override
        public AdApi getAdApi() {
            // No AdApi and no current ad: this loader only watches the source.
            return null;
        }

        @Override
        public long getAdPositionMs(@NonNull Ad ad, @NonNull ExoPlayer player) {
            return -1;
        }
    }

    private LocalServer server;
    private PlayerController controller;
    /**
     * Filled by onFatalErrorOccurred; the failure tests wait until it is non-empty.
     */
    private final List<BranovexPlayerException> fatals = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The log is static, so it is cleared before each test to keep entries from an earlier
        // test out.
        log.clear();
        TestAdPlugin.failSource = false;
        // The plugin is registered before initBehindLicence, so the plugins are initialised in the
        // post-licence step just as with a real init.
        PlayerSDK.register(new TestAdPlugin());
        // A set-up Activity hosts the PlayerView whose controller the tests drive.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkTestSupport.initBehindLicence(activity);
        // An HLS VOD playlist of five 6-second entries, all pointing at s.ts.
        server = new LocalServer().serve("/a.m3u8", "application/vnd.apple.mpegurl",
                "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXT-X-PLAYLIST-TYPE:VOD\n" + "#EXTINF:6.0,\ns.ts\n".repeat(5) + "#EXT-X-ENDLIST\n");
        PlayerView view = new PlayerView(activity);
        activity.setContentView(view);
        controller = view.getPlayerController();
        controller.addPlayerListener(new AbstractPlayerListener() {
            @Override
            public void onFatalErrorOccurred(@NonNull BranovexPlayerException ex) {
                fatals.add(ex);
            }
        });
        controller.getAdInterface().addAdListener(new AdInterface.Listener() {
            public void onAdWillStart(@NonNull Ad ad) {
                log.add("willStart " + ad.id);
            }

            public void onAdStarted(@NonNull Ad ad) {
                log.add("started " + ad.id);
            }

            public void onAdCompleted() {
                log.add("completed");
            }

            public void onAdError(@Nullable Ad ad, @NonNull BranovexPlayerException exception) {
                log.add("error " + exception.getType());
            }

            public void onAdSkipped() {
                log.add("skipped");
            }

            public void onAdPlaybackPositionChanged(long position) {
                // Consecutive position updates collapse into one "position" entry, so the log does
                // not depend on how many updates arrive.
                if (!log.get(log.size() - 1).equals("position")) {
                    log.add("position");
                }
            }

            public void onAdPaused() {
                log.add("paused");
            }

            public void onAdResumed(@NonNull Ad ad) {
                log.add("resumed " + ad.id);
            }

            public void onAdClicked(@Nullable String clickthroughUrl) {
                log.add("clicked " + clickthroughUrl);
            }
        });
    }

    @After
    public void tearDown() {
        server.close();
        SdkTestSupport.reset();
    }

    private PlayerConfig.Builder content() {
        return new PlayerConfig.Builder(server.url("/a.m3u8"));
    }

    /**
     * A request the client provider accepts: its bundle sets "core4" to true.
     */
    private static AdRequest request() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("core4", true);
        return new AdRequest(bundle);
    }

    @Test
    public void clientLoaderPlaysTheContentAndItsAdEventsReachTheApp() {
        controller.open(content().adRequest(request()).get());
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing);
        // Waits one second of playback so a position update for the pre-roll is logged before the
        // skip.
        Idle.forMs(1000);
        controller.getAdInterface().getAdApi().skipAd();
        // Expected order: the provider makes the loader, the loader builds the source, READY
        // reports the pre-roll, a position update arrives, then the skip logs "skipAd" and the
        // listener logs "skipped". Playback goes on after the skip.
        assertEquals("[client loader, createMediaSource, willStart pre, started pre, position, skipAd, skipped]", log.toString());
        assertEquals(PlayerController.State.Playing, controller.getPlayerState());

        log.clear();
        controller.pause();
        controller.getAdInterface().adPaused();
        controller.getAdInterface().getAdApi().clickthrough();
        // Only one "completed" is expected, so the second adCompleted and the adSkipped after it
        // reach the listener as nothing.
        controller.getAdInterface().adCompleted();
        controller.getAdInterface().adCompleted();
        controller.getAdInterface().adSkipped();
        // Removes the first "position" entry, if one arrived after the clear, so the comparison
        // does not depend on timing.
        log.remove("position");
        assertEquals("[paused, clicked http://127.0.0.1/click, completed]", log.toString());
    }

    @Test
    public void serverLoaderWatchesTheContentSourceAndCannotSchedule() {
        // The id alone selects the server provider. No ad request is set, so the client provider
        // is never asked.
        controller.open(content().id("core4-server").get());
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing);
        assertEquals("[server loader, content source core4-server]", log.toString());
        Bundle delay = new Bundle();
        delay.putLong(AdRequest.SCHEDULE_DELAY_MS_KEY, 5000);
        // A server-side loader cannot take scheduled ads, so scheduleAd throws
        // UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> controller.getAdInterface().scheduleAd(new AdRequest(delay)));
    }

    @Test
    public void anAdRequestNoProviderTakesIsFatal() {
        // An ad request without "core4" gets no loader from any provider. Opening fails with a
        // fatal error of type 31, and the controller goes back to Idle.
        controller.open(content().adRequest(new AdRequest(new Bundle())).get());
        Idle.until(() -> !fatals.isEmpty());
        assertEquals(31, fatals.get(0).getType());
        assertEquals(PlayerController.State.Idle, controller.getPlayerState());
    }

    @Test
    public void aLoaderThatFailsToBuildItsSourceIsFatal() {
        TestAdPlugin.failSource = true;
        controller.open(content().adRequest(request()).get());
        Idle.until(() -> !fatals.isEmpty());
        assertEquals(31, fatals.get(0).getType());
        assertTrue(fatals.get(0).getCause() instanceof IllegalStateException);
        // After the failure the loader is detached from the controller.
        assertTrue(log.contains("detached"));
    }

    @Test
    public void adErrorsReachAdAndErrorListeners() {
        controller.open(content().adRequest(request()).get());
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing);
        List<BranovexPlayerException> errors = new CopyOnWriteArrayList<>();
        controller.addPlayerListener(new AbstractPlayerListener() {
            @Override
            public void onError(@NonNull BranovexPlayerException ex) {
                errors.add(ex);
            }
        });
        BranovexPlayerException error = new BranovexPlayerException(1, 31, "ad failed");
        // The same error instance reaches both the ad listener's onAdError and the player
        // listener's onError.
        controller.getAdInterface().adError(null, error);
        assertTrue(log.contains("error 31"));
        assertSame(error, errors.get(0));
    }
}
