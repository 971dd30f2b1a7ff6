/*
 * Robolectric tests that drive a PlayerView's lifecycle delegate through releasePlayer, start and
 * resume, then check which controller the view holds and what it plays. Each test opens the master
 * playlist from serveHls on the view's controller, lets it play, and then releases it. A release
 * with false leaves the first controller Idle and resume builds a new one. A release with true
 * keeps the same controller, which plays on until the view is detached. serveHls is also used by
 * PlayerServiceTest.
 */
package com.branovex.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import com.branovex.android.SdkTestSupport;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.testing.Idle;
import com.branovex.testing.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J24: the view's lifecycle delegate saves the controller's state on release and reopens it on a
 * new controller on resume; backgrounding keeps the controller playing without video.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerViewLifecycleDelegateTest {

    /** A 60 s HLS stream with an English and a German audio rendition. */
    static LocalServer serveHls(LocalServer server) {
        // Ten 6 s segments give 60 s; every segment line is s.ts, and this one media playlist
        // serves the video variant and both audio renditions.
        String media = "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXT-X-PLAYLIST-TYPE:VOD\n"
                + "#EXTINF:6.0,\ns.ts\n".repeat(10) + "#EXT-X-ENDLIST\n";
        String type = "application/vnd.apple.mpegurl";
        // Both renditions are in group a and the single variant refers to it; English is marked
        // DEFAULT, so it is selected first.
        return server.serve("/master.m3u8", type, "#EXTM3U\n"
                        + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=YES,AUTOSELECT=YES,URI=\"en.m3u8\"\n"
                        + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"Deutsch\",LANGUAGE=\"de\",AUTOSELECT=YES,URI=\"de.m3u8\"\n"
                        + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,CODECS=\"avc1.4d401e,mp4a.40.2\",AUDIO=\"a\"\nv.m3u8\n")
                .serve("/v.m3u8", type, media).serve("/en.m3u8", type, media).serve("/de.m3u8", type, media);
    }

    private LocalServer server;
    private Activity activity;
    private PlayerView view;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkTestSupport.initBehindLicence(activity);
        server = serveHls(new LocalServer());
        view = new PlayerView(activity);
        activity.setContentView(view);
    }

    @After
    public void tearDown() {
        server.close();
        SdkTestSupport.reset();
    }

    /**
     * Opens, waits for Playing, then idles for the given milliseconds so there is a position to
     * save.
     */
    private PlayerController playFor(long ms) {
        PlayerController controller = view.getPlayerController();
        controller.open(new PlayerConfig.Builder(server.url("/master.m3u8")).get());
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing);
        Idle.forMs(ms);
        return controller;
    }

    /**
     * Finds an audio track by language; if none matches, the AssertionError lists the tracks that
     * exist.
     */
    private static AudioTrack track(PlayerController controller, String language) {
        for (AudioTrack track : controller.getAudioTracks()) {
            if (language.equals(track.getLanguage())) {
                return track;
            }
        }
        throw new AssertionError("no audio track " + language + " in " + controller.getAudioTracks());
    }

    @Test
    public void releaseAndResumeReopensAtTheSamePositionAndTrack() {
        PlayerViewLifecycleDelegate delegate = view.getLifecycleDelegate();
        // start is called before the first playback and again between the release and resume.
        delegate.start(activity);
        PlayerController first = playFor(5000);
        assertEquals("en", first.getAudioTrack().getLanguage());
        // Switching to German lets the test tell a restored track from the default English one.
        first.setAudioTrack(track(first, "de"));
        Idle.forMs(100);
        // The position is read after a short idle so the track change has already been applied.
        long savedUs = first.getPosition();

        // A release with false leaves the first controller Idle; start and then resume must
        // produce a new controller.
        delegate.releasePlayer(false);
        assertEquals(PlayerController.State.Idle, first.getPlayerState());
        delegate.start(activity);
        delegate.resume();

        PlayerController second = view.getPlayerController();
        assertNotSame(first, second);
        Idle.until(() -> second.getPlayerState() == PlayerController.State.Playing);
        // The reopened player starts at or after the saved position and less than one second past
        // it, and it keeps German audio.
        assertTrue(second.getPosition() >= savedUs && second.getPosition() < savedUs + 1_000_000);
        assertEquals("de", second.getAudioTrack().getLanguage());
    }

    @Test
    public void resumeConfigurationPausesTheReopenedPlayer() {
        PlayerViewLifecycleDelegate delegate = view.getLifecycleDelegate();
        // With pause(true), the reopened controller reaches Pausing and still reports Pausing half
        // a second later.
        delegate.setResumeConfiguration(new PlayerViewLifecycleDelegate.ResumeConfiguration.Builder().pause(true).get());
        playFor(1000);
        delegate.releasePlayer(false);
        delegate.resume();

        PlayerController second = view.getPlayerController();
        Idle.until(() -> second.getPlayerState() == PlayerController.State.Pausing);
        Idle.forMs(500);
        assertEquals(PlayerController.State.Pausing, second.getPlayerState());
    }

    @Test
    public void backgroundReleaseKeepsTheControllerPlayingAndReleaseRunsOnce() {
        PlayerViewLifecycleDelegate delegate = view.getLifecycleDelegate();
        // A one-element array lets the anonymous listener count its calls.
        int[] releases = new int[1];
        delegate.addLifecycleListener(new PlayerViewLifecycleDelegate.LifecycleListener() {
            public void onPostStart() {
            }

            public void onPostResume(PlayerController playerController) {
            }

            public void onBeforeRelease(boolean backgroundPlayback) {
                releases[0]++;
            }

            public void onPostRelease(boolean backgroundPlayback) {
            }

            public void onPostDestroy() {
            }
        });
        PlayerController controller = playFor(1000);
        // A second background release does nothing, so onBeforeRelease fires only once.
        delegate.releasePlayer(true);
        delegate.releasePlayer(true);
        assertEquals(1, releases[0]);

        // Marked as backgrounded, the kept controller goes on playing, and resume reattaches that
        // same controller instead of creating one.
        controller.setBackgrounded(true);
        assertTrue(controller.isBackgrounded());
        long before = controller.getPosition();
        Idle.forMs(1000);
        assertEquals(PlayerController.State.Playing, controller.getPlayerState());
        assertTrue(controller.getPosition() > before);
        delegate.resume();
        assertSame(controller, view.getPlayerController());
        controller.setBackgrounded(false);
        assertFalse(controller.isBackgrounded());
    }

    @Test
    public void detachingTheViewAfterABackgroundReleaseDestroysTheController() {
        PlayerViewLifecycleDelegate delegate = view.getLifecycleDelegate();
        PlayerController controller = playFor(1000);
        delegate.releasePlayer(true);

        ((ViewGroup) view.getParent()).removeView(view);
        Idle.forMs(100);
        assertEquals(PlayerController.State.Idle, controller.getPlayerState());
    }

    @Test
    public void releaseAndResumeKeepsTheNetworkInterfaceChoice() {
        PlayerViewLifecycleDelegate delegate = view.getLifecycleDelegate();
        PlayerController first = view.getPlayerController();
        // useEth0(false) must carry through the release and resume into the new controller's
        // config.
        first.open(new PlayerConfig.Builder(server.url("/master.m3u8")).useEth0(false).get());
        Idle.until(() -> first.getPlayerState() == PlayerController.State.Playing);

        delegate.releasePlayer(false);
        delegate.resume();
        PlayerController second = view.getPlayerController();
        Idle.until(() -> second.getPlayerState() == PlayerController.State.Playing);
        assertFalse(second.getPlayerConfig().useEth0);
    }
}
