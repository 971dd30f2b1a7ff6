/*
 * Checks managed audio focus with Robolectric's ShadowAudioManager, which keeps the last focus
 * request so that a test can call its listener directly. Each test opens the HLS stream from
 * PlayerViewLifecycleDelegateTest.serveHls in a view attached to a real activity and waits for
 * Playing. It then feeds focus changes through focusChange, which waits 50 ms so the player can
 * react. The losses field counts the calls of the app's focus-loss listener, and tests compare it
 * with the number of losses they sent.
 */
package com.branovex.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import com.branovex.android.SdkTestSupport;
import com.branovex.android.player.audiofocus.AudioFocusMode;
import com.branovex.testing.Idle;
import com.branovex.testing.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * J26: with managed audio focus the player takes the focus when it plays, pauses on a loss
 * (resuming after a transient one), keeps playing while ducked, and tells the app.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioFocusTest {

    private LocalServer server;
    private ShadowAudioManager audio;
    private PlayerController controller;
    private int losses;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkTestSupport.initBehindLicence(activity);
        server = PlayerViewLifecycleDelegateTest.serveHls(new LocalServer());
        audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        PlayerView view = new PlayerView(activity);
        activity.setContentView(view);
        controller = view.getPlayerController();
        controller.setAudioFocusLossListener(() -> losses++);
    }

    @After
    public void tearDown() {
        server.close();
        SdkTestSupport.reset();
    }

    /**
     * Blocks until the player reports Playing; the tests need this because focus is requested on
     * play.
     */
    private void play(PlayerConfig.Builder builder) {
        controller.open(builder.get());
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing);
    }

    private PlayerConfig.Builder config() {
        return new PlayerConfig.Builder(server.url("/master.m3u8"));
    }

    private void focusChange(int change) {
        // Calls the listener of the most recent request. A test must first have played with focus
        // enabled, or getLastAudioFocusRequest returns null and this call fails.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(change);
        // Focus changes take effect asynchronously; waiting 50 ms lets the player change state
        // before the assertions run.
        Idle.forMs(50);
    }

    @Test
    public void lossOfFocusPausesAndTellsTheApp() {
        play(config());
        assertNotNull(audio.getLastAudioFocusRequest());
        focusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(PlayerController.State.Pausing, controller.getPlayerState());
        assertEquals(1, losses);
    }

    @Test
    public void transientLossResumesOnGainAndDuckingKeepsPlaying() {
        play(config());
        // Ducking leaves playback running. Both this duck and the later transient loss reach the
        // loss listener, which is why losses is 2 at the end.
        focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(PlayerController.State.Playing, controller.getPlayerState());
        focusChange(AudioManager.AUDIOFOCUS_GAIN);
        focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PlayerController.State.Pausing, controller.getPlayerState());
        // After the transient loss, a gain restarts playback without any call from the app.
        focusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlayerController.State.Playing, controller.getPlayerState());
        assertEquals(2, losses);
    }

    @Test
    public void focusIsNotTakenWhenDisabledOrForOtherUsages() {
        AudioAttributes alarm = new AudioAttributes(0, 0, android.media.AudioAttributes.USAGE_ALARM);
        // In the default focus mode, alarm usage is rejected as soon as the config is built; only
        // the DISABLED mode accepts it.
        assertThrows(IllegalArgumentException.class, () -> config().audioAttributes(alarm).get());
        play(config().audioFocusMode(AudioFocusMode.DISABLED).audioAttributes(alarm));
        assertNull(audio.getLastAudioFocusRequest());
    }

    @Test
    public void disableAndResetAudioFocusAtRuntime() {
        controller.disableAudioFocus();
        play(config());
        assertNull(audio.getLastAudioFocusRequest());
        // resetAudioFocus makes the already playing player request focus again, so a request
        // exists afterwards.
        controller.resetAudioFocus();
        Idle.forMs(50);
        assertNotNull(audio.getLastAudioFocusRequest());
        // Once focus is marked inactive, a later loss neither pauses playback nor reaches the
        // listener.
        controller.setAudioFocusActive(false);
        Idle.forMs(50);
        focusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(PlayerController.State.Playing, controller.getPlayerState());
        assertEquals(0, losses);
    }
}
