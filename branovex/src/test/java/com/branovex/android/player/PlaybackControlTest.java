/*
 * Robolectric tests that drive a PlayerController opened on the 30 s DASH manifest from
 * StreamPlaybackTest, checking pause, seek, release, speed, volume, trick play and repeated opens
 * against reported positions and listener events. setUp builds an activity, initialises the SDK,
 * serves the manifest from a LocalServer and attaches a PlayerView with a prepared surface. It
 * then registers the Seen recorder and waits for Playing, so every test starts mid-playback.
 * Positions are in microseconds, and time passes only through Idle. tearDown destroys the
 * controller, then closes the server, then resets the SDK.
 */
package com.branovex.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.branovex.android.SdkTestSupport;
import com.branovex.android.player.state.PlaybackState;
import com.branovex.testing.Idle;
import com.branovex.testing.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackControlTest {

    /** Also records seeks and speeds. */
    static final class Seen extends StreamPlaybackTest.Seen {
        /**
         * Positions passed to onSeekTo, in call order; pauseResumeSeekAndStop expects exactly one
         * entry after its single setPosition call.
         */
        final List<Long> seeks = new ArrayList<>();
        /**
         * Every reported speed, including any reported during setup, which is why
         * speedPlaysFasterAndBackAtOne compares only the last two entries.
         */
        final List<Float> speeds = new ArrayList<>();

        @Override
        public void onSeekTo(long position) {
            seeks.add(position);
        }

        @Override
        public void onSpeedChanged(float speed) {
            speeds.add(speed);
        }
    }

    private LocalServer server;
    private PlayerController controller;
    /**
     * JUnit builds a new test object per method, so each test gets an empty recorder.
     */
    private final Seen seen = new Seen();

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkTestSupport.initBehindLicence(activity);
        server = new LocalServer().serve("/a.mpd", "application/dash+xml", StreamPlaybackTest.MPD);
        PlayerView view = new PlayerView(activity);
        activity.setContentView(view);
        view.prepareSurface();
        controller = view.getPlayerController();
        controller.addPlayerListener(seen);
        // PlaybackState transitions go into the same Seen instance, so a test can check, for
        // example, that a seek passed through Seeking.
        controller.addPlaybackStateListener(change -> seen.playbackStates.add(change.getCurrentState()));
        controller.open(new PlayerConfig.Builder(server.url("/a.mpd")).get());
        // Blocks until playback has started, so no test has to wait for Playing itself.
        awaitState(PlayerController.State.Playing);
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.close();
        SdkTestSupport.reset();
    }

    /**
     * Polls through Idle.until until the controller reports the given state.
     */
    private void awaitState(PlayerController.State state) {
        Idle.until(() -> controller.getPlayerState() == state);
    }

    /**
     * Allows 100_000 µs (0.1 s) of drift either way: an expected 2_000_000 passes for any actual
     * value from 1_900_000 to 2_100_000.
     */
    private static void assertNear(long expectedUs, long actualUs) {
        assertTrue("expected about " + expectedUs + " but was " + actualUs, Math.abs(expectedUs - actualUs) <= 100_000);
    }

    @Test
    public void pauseResumeSeekAndStop() {
        // At speed 1, two seconds of idle time should move the position by about 2_000_000 µs.
        long start = controller.getPosition();
        Idle.forMs(2000);
        assertNear(start + 2_000_000, controller.getPosition());

        // Once the state is Pausing the position must not move at all over a second, so exact
        // equality is used here instead of assertNear.
        controller.pause();
        awaitState(PlayerController.State.Pausing);
        long paused = controller.getPosition();
        Idle.forMs(1000);
        assertEquals(paused, controller.getPosition());
        assertFalse(controller.isPlaying());

        // Seeking while paused: the listener sees one seek to 10_000_000, the position reads
        // exactly that, and the PlaybackState stream includes Seeking.
        controller.setPosition(10_000_000);
        Idle.forMs(100);
        assertEquals(List.of(10_000_000L), seen.seeks);
        assertEquals(10_000_000, controller.getPosition());
        assertTrue(seen.playbackStates.toString(), seen.playbackStates.contains(PlaybackState.Seeking));

        // Resuming from 10 s and playing for one second gives about 11_000_000.
        controller.play();
        awaitState(PlayerController.State.Playing);
        Idle.forMs(1000);
        assertNear(11_000_000, controller.getPosition());

        // release brings the controller to Idle and resets the position to 0 without any idle
        // wait.
        controller.release();
        assertEquals(PlayerController.State.Idle, controller.getPlayerState());
        assertEquals(0, controller.getPosition());
    }

    @Test
    public void playbackEndsAtTheManifestDuration() {
        // A seek to 60 s, past the manifest's PT30S duration, ends playback at 30_000_000 µs with
        // the Finished state.
        controller.seekWith(60_000_000);
        awaitState(PlayerController.State.Finished);
        assertEquals(30_000_000, controller.getPosition());
        assertTrue(seen.states.contains(PlayerController.State.Finished));
    }

    @Test
    public void speedPlaysFasterAndBackAtOne() {
        // Speed 2 turns trick-play mode on, and one second of idle then moves the position about
        // 2_000_000 µs.
        controller.setSpeed(2f);
        assertTrue(controller.isTrickplayMode());
        long start = controller.getPosition();
        Idle.forMs(1000);
        assertNear(start + 2_000_000, controller.getPosition());

        // A speed of 0 is ignored and the speed stays at 2.
        controller.setSpeed(0f);
        assertEquals(2f, controller.getSpeed(), 0f);

        // Going back to 1 leaves trick-play mode; after a short idle the last two reported speeds
        // are 2 and then 1.
        controller.setSpeed(1f);
        assertFalse(controller.isTrickplayMode());
        assertEquals(1f, controller.getSpeed(), 0f);
        Idle.forMs(50);
        assertEquals(List.of(2f, 1f), seen.speeds.subList(seen.speeds.size() - 2, seen.speeds.size()));
    }

    @Test
    public void volumeReachesThePlayer() {
        // setVolume reaches both the underlying player and the stored PlayerConfig.
        controller.setVolume(0.25f);
        assertEquals(0.25f, controller.getPlayer().getVolume(), 0f);
        assertEquals(0.25f, controller.getPlayerConfig().volume, 0f);
    }

    @Test
    public void seekTrickPlayJumpsAheadWhilePausedAndResumesWhenOff() {
        // In SEEK speedup mode at speed 4, fast forward is produced by seeks while the player
        // stays paused, as the asserts below show.
        controller.setTrickplayConfiguration(new TrickplayConfiguration.Builder()
                .speedupMode(TrickplayConfiguration.SpeedupMode.SEEK).speed(4f).get());
        controller.enableTrickplayMode(true);
        long start = controller.getPosition();
        // Seek mode paces its jumps by real time (at least 250 ms apart at 4 seeks a second), so
        // the first jump is at least 4 x 250 ms ahead.
        Idle.until(() -> controller.getPosition() >= start + 1_000_000);
        assertFalse(controller.isPlayWhenReady());
        assertEquals(PlayerController.State.Pausing, controller.getPlayerState());
        assertEquals(4f, controller.getSpeed(), 0f);

        // Turning trick play off resumes normal playback at speed 1.
        controller.enableTrickplayMode(false);
        awaitState(PlayerController.State.Playing);
        assertEquals(1f, controller.getSpeed(), 0f);
    }

    @Test
    public void trickPlayPrefersTheManifestsTrickModeTrackWithoutAudio() {
        // The setup's playback is released first because open is ignored while a stream is loaded,
        // as aSecondOpenIsIgnoredUntilStop shows.
        controller.release();
        // Inserts an extra video AdaptationSet, marked with the DASH trick-mode EssentialProperty
        // and holding one 320x180 representation, in place of the text before the closing Period
        // tag.
        server.serve("/trick.mpd", "application/dash+xml", StreamPlaybackTest.MPD.replace(" </Period>",
                "  <AdaptationSet id=\"4\" contentType=\"video\" mimeType=\"video/mp4\">\n"
                + "   <EssentialProperty schemeIdUri=\"http://dashif.org/guidelines/trickmode\" value=\"1\"/>\n"
                + "   <SegmentTemplate timescale=\"1000\" duration=\"2000\" media=\"$RepresentationID$/$Number$.m4s\"/>\n"
                + "   <Representation id=\"tv\" bandwidth=\"100000\" width=\"320\" height=\"180\" codecs=\"avc1.4d400d\"/>\n"
                + "  </AdaptationSet>\n </Period>"));
        controller.open(new PlayerConfig.Builder(server.url("/trick.mpd")).get());
        awaitState(PlayerController.State.Playing);
        // Normal playback does not select the trick-mode set.
        assertFalse(controller.getVideoTrack().isTrickModeTrack());

        // With preferTrickPlayTracks, enabling trick play switches to the 320-wide trick-mode
        // track with no audio. Disabling it restores the regular video and the English audio.
        controller.setTrickplayConfiguration(new TrickplayConfiguration.Builder()
                .preferTrickPlayTracks(true).speed(8f).get());
        controller.enableTrickplayMode(true);
        Idle.forMs(100);
        assertTrue(controller.getVideoTrack().isTrickModeTrack());
        assertEquals(320, controller.getVideoTrack().getQualities().get(0).getWidth());
        assertNull("audio is off in trick play", controller.getAudioTrack());
        assertEquals(8f, controller.getSpeed(), 0f);

        controller.enableTrickplayMode(false);
        Idle.forMs(100);
        assertFalse(controller.getVideoTrack().isTrickModeTrack());
        assertEquals("en", controller.getAudioTrack().getLanguage());
        assertEquals(1f, controller.getSpeed(), 0f);
    }

    @Test
    public void aSecondOpenIsIgnoredUntilStop() {
        // While a stream is loaded, open with another URL does nothing: /b.mpd is never requested
        // and the config keeps /a.mpd.
        server.serve("/b.mpd", "application/dash+xml", StreamPlaybackTest.MPD);
        controller.open(new PlayerConfig.Builder(server.url("/b.mpd")).get());
        Idle.forMs(200);
        assertEquals(0, server.count("/b.mpd"));
        assertEquals(server.url("/a.mpd"), controller.getPlayerConfig().contentUrl);

        // After release, the same open goes through and fetches /b.mpd exactly once.
        controller.release();
        controller.open(new PlayerConfig.Builder(server.url("/b.mpd")).get());
        awaitState(PlayerController.State.Playing);
        assertEquals(1, server.count("/b.mpd"));
    }
}
