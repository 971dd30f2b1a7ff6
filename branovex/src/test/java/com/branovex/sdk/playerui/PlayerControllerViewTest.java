/*
 * Robolectric tests check that a PlayerControllerView bound to a PlayerView drives playback:
 * play/pause, seeking from the seek bar, auto-hiding, the audio track dialog and an external seek
 * bar listener. Each test starts from setUp, which initialises the SDK, serves a DASH VOD stream
 * from a local server and lays the player and the controls side by side in one activity.
 * openAndPlay binds the controls, opens the stream through a Bundle and waits for the Playing
 * state. tearDown destroys the player before closing the server and resetting the SDK.
 */
package com.branovex.sdk.playerui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.MediaFormat;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.branovex.android.SdkTestSupport;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.branovex.testing.Idle;
import com.branovex.testing.LocalServer;
import com.branovex.testing.Streams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerControllerViewTest {
    private LocalServer server;
    private Activity activity;
    private PlayerView playerView;
    private PlayerControllerView controls;

    @Before
    public void setUp() throws Exception {
        // setup() takes the activity through create, start and resume, so setContentView below
        // acts on a running activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The SDK is initialised before any PlayerView or PlayerControllerView is constructed.
        SdkTestSupport.initBehindLicence(activity);
        server = new LocalServer().serve("/a.mpd", "application/dash+xml", Streams.DASH_VOD);
        LinearLayout root = new LinearLayout(activity);
        playerView = new PlayerView(activity);
        controls = new PlayerControllerView(activity);
        root.addView(playerView);
        root.addView(controls);
        activity.setContentView(root);
    }

    @After
    public void tearDown() {
        // The player is destroyed while the local server is still open, and the SDK is reset last.
        playerView.getPlayerController().destroy();
        server.close();
        SdkTestSupport.reset();
    }

    /**
     * Binds the controls before open, then blocks until the player reports Playing and returns its
     * controller.
     */
    private PlayerController openAndPlay() {
        PlayerController controller = playerView.getPlayerController();
        controls.bind(playerView);
        Bundle bundle = new Bundle();
        bundle.putString("INTENT_URL", server.url("/a.mpd"));
        controller.open(bundle);
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing);
        return controller;
    }

    @Test
    public void playPauseButtonAndSeekBarDriveTheBoundPlayer() {
        PlayerController controller = openAndPlay();

        controls.findViewById(R.id.presto_play_pause_button).performClick();
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Pausing);
        assertFalse(controller.isPlaying());

        SeekBar seekBar = controls.findViewById(R.id.presto_seek_bar);
        // These four calls act out a user drag: grab, move the bar to half its maximum, report the
        // change as coming from the user, then release.
        controls.onStartTrackingTouch(seekBar);
        seekBar.setProgress(seekBar.getMax() / 2);
        controls.onProgressChanged(seekBar, seekBar.getMax() / 2, true);
        controls.onStopTrackingTouch(seekBar);
        // Positions are in microseconds, so this waits until playback sits within 1 s of 30 s, the
        // position the test expects half the bar to reach.
        Idle.until(() -> Math.abs(controller.getPosition() - 30_000_000L) < 1_000_000L);

        controls.findViewById(R.id.presto_play_pause_button).performClick();
        Idle.until(controller::isPlaying);
        // After the second click resumes playback, the bar is still showing.
        assertTrue(controls.getVisibilityController().isVisible());
        assertEquals(PlayerController.State.Playing, controller.getPlayerState());
    }

    @Test
    public void barHidesAfterTheDelayButNotWhileTheSeekBarIsHeld() {
        openAndPlay();
        SeekBar seekBar = controls.findViewById(R.id.presto_seek_bar);

        controls.onStartTrackingTouch(seekBar);
        // 6000 ms is more than the hide delay, yet holding the seek bar keeps the bar shown.
        Idle.forMs(6000);
        assertTrue(controls.getVisibilityController().isVisible());

        controls.onStopTrackingTouch(seekBar);
        // The delay counts from the release: still visible at 4900 ms, hidden by 5400 ms, so it
        // lies between those two.
        Idle.forMs(4900);
        assertTrue(controls.getVisibilityController().isVisible());
        Idle.forMs(500);
        assertFalse(controls.getVisibilityController().isVisible());
        // Hiding makes the whole controls view GONE, not just INVISIBLE.
        assertEquals(View.GONE, controls.getVisibility());
    }

    @Test
    public void audioDialogListsDecodableTracksAndSelectsThePickedOne() {
        // An AAC decoder is added to Robolectric's MediaCodecList, so the stream's mp4a-latm audio
        // has a decoder to count against.
        MediaFormat aac = new MediaFormat();
        aac.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).build())
                .build());
        PlayerController controller = openAndPlay();

        controls.findViewById(R.id.presto_select_audio_button).performClick();
        Idle.forMs(100);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Three rows: the "Disable" entry at position 0, then two audio tracks.
        assertEquals(3, list.getCount());
        assertEquals("Disable", list.getItemAtPosition(0));
        // Clicks position 2, the second track, with no item view; the wait then expects the
        // Finnish track to be selected.
        list.performItemClick(null, 2, 2);
        Idle.until(() -> controller.getAudioTrack() != null && "fi".equals(controller.getAudioTrack().getLanguage()));
    }

    /**
     * Filled by the listener below; JUnit makes a new test instance per test, so it starts empty
     * in each one.
     */
    private final List<String> heard = new ArrayList<>();
    private final PlayerControllerView.SeekBarListener seekBarListener = new PlayerControllerView.SeekBarListener() {
        @Override
        public void onSeekbarScrubbed(long positionUs, double progressRatio) {
            // A ratio of one half concatenates as "0.5", the string asserted below.
            heard.add("scrubbed " + progressRatio);
        }

        @Override
        public void onSeekbarReleased() {
            heard.add("released");
        }
    };

    @Test
    public void seekBarListenerSetBeforeBindingHearsTheDrag() {
        // The listener is set before bind, so this checks that binding does not drop it.
        controls.setSeekBarListener(seekBarListener);
        openAndPlay();
        SeekBar seekBar = controls.findViewById(R.id.presto_seek_bar);

        controls.onStartTrackingTouch(seekBar);
        controls.onProgressChanged(seekBar, seekBar.getMax() / 2, true);
        controls.onStopTrackingTouch(seekBar);
        // Exactly one scrub for the single progress change, then the release; starting the drag
        // adds nothing.
        assertEquals(List.of("scrubbed 0.5", "released"), heard);
    }
}
