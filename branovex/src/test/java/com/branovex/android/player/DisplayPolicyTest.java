/*
 * Tests how the player reacts to HDMI plug broadcasts and to display changes under a
 * secondary-display policy. Three DisplayInfo constants describe the displays passed to
 * onDisplayInfoChanged. play opens the served HLS stream and waits for Playing; with
 * protectedContent it also adds a ClearKey licence URL on the local server. Both onError and
 * onFatalErrorOccurred add to one errors list, so tests tell them apart by severity. tearDown
 * restores the static FATAL_ERROR_ON_SECONDARY_DISPLAY_NOT_ALLOWED flag, which one test clears.
 */
package com.branovex.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;

import androidx.annotation.NonNull;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkTestSupport;
import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.exceptions.BranovexPlayerException;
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
 * J27: an HDMI unplug pauses when the config asks for it; a secondary display the policy forbids
 * for protected content pauses playback with an error, and playback reopens once it is allowed.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayPolicyTest {

    private static final DisplayInfo PHONE = new DisplayInfo("Phone", 0, null, false, true, false);
    private static final DisplayInfo CAST = new DisplayInfo("Cast", 0, null, true, false, false);
    private static final DisplayInfo PRESENTATION = new DisplayInfo("HDMI", 2, "HDMI", false, true, true);

    private LocalServer server;
    private Activity activity;
    private PlayerView view;
    private PlayerController controller;
    /**
     * Copy-on-write because listener callbacks may add to the list while the test reads it.
     */
    private final List<BranovexPlayerException> errors = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkTestSupport.initBehindLicence(activity);
        server = PlayerViewLifecycleDelegateTest.serveHls(new LocalServer());
        view = new PlayerView(activity);
        activity.setContentView(view);
        controller = view.getPlayerController();
        controller.addPlayerListener(new AbstractPlayerListener() {
            @Override
            public void onError(@NonNull BranovexPlayerException ex) {
                errors.add(ex);
            }

            @Override
            public void onFatalErrorOccurred(@NonNull BranovexPlayerException ex) {
                errors.add(ex);
            }
        });
    }

    @After
    public void tearDown() {
        // Put back to true because a static flag would otherwise keep its cleared value for later
        // tests.
        PlayerSDK.FATAL_ERROR_ON_SECONDARY_DISPLAY_NOT_ALLOWED = true;
        server.close();
        SdkTestSupport.reset();
    }

    private void play(boolean pauseOnHdmiDisconnected, boolean protectedContent) {
        PlayerConfig.Builder builder = new PlayerConfig.Builder(server.url("/master.m3u8"))
                .pauseOnHdmiDisconnected(pauseOnHdmiDisconnected);
        // A DRM configuration is what makes the display policy apply: secondaryDisplayAllowed lets
        // content without DRM go anywhere.
        if (protectedContent) {
            builder.drmConfiguration(new DrmConfiguration.Builder().drm(Drm.Clearkey).url(server.url("/licence")).get());
        }
        controller.open(builder.get());
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing);
    }

    private void hdmi(int state) {
        // EXTRA_AUDIO_PLUG_STATE is 1 for plugged and 0 for unplugged. The 50 ms wait lets the
        // broadcast receiver act before the asserts.
        activity.sendBroadcast(new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG).putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, state));
        Idle.forMs(50);
    }

    @Test
    public void hdmiUnplugPausesWhenTheConfigAsks() {
        play(true, false);
        hdmi(0);
        assertEquals("an unplug before any plug state is no disconnect", PlayerController.State.Playing, controller.getPlayerState());
        hdmi(1);
        hdmi(0);
        // A plug followed by an unplug is the sequence that pauses playback when
        // pauseOnHdmiDisconnected is set.
        assertEquals(PlayerController.State.Pausing, controller.getPlayerState());
    }

    @Test
    public void hdmiUnplugKeepsPlayingByDefault() {
        play(false, false);
        hdmi(1);
        hdmi(0);
        assertEquals(PlayerController.State.Playing, controller.getPlayerState());
    }

    @Test
    public void forbiddenSecondaryDisplayPausesAndPlaybackReopensWhenAllowed() {
        PlayerSDK.FATAL_ERROR_ON_SECONDARY_DISPLAY_NOT_ALLOWED = false;
        // Policy 6 refuses CAST but allows PRESENTATION, as secondaryDisplayPolicies asserts. It
        // is set before open, so playback starts under it.
        controller.setSecondaryDisplay(6);
        play(false, true);
        // Three seconds of playback give a position to compare with after the reopen.
        Idle.forMs(3000);
        long positionUs = controller.getPosition();

        // Because the fatal flag was cleared above, CAST is expected to pause the player and hide
        // the view, and to report one error of severity 1 instead of ending playback.
        controller.onDisplayInfoChanged(CAST);
        assertEquals(PlayerController.State.Pausing, controller.getPlayerState());
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertEquals(1, errors.size());
        assertEquals(17, errors.get(0).getType());
        assertEquals(1, errors.get(0).getSeverity());

        controller.onDisplayInfoChanged(PHONE);
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing);
        assertEquals(View.VISIBLE, view.getVisibility());
        // Reopening resumes at or after the saved position rather than starting again from zero.
        assertTrue(controller.getPosition() >= positionUs);
    }

    @Test
    public void forbiddenDisplayIsFatalByDefault() {
        // Policy 1 refuses PRESENTATION for DRM content, as secondaryDisplayPolicies asserts.
        controller.setSecondaryDisplay(1);
        play(false, true);
        controller.onDisplayInfoChanged(PRESENTATION);
        Idle.forMs(50);
        // With the flag at its default, the player ends in Idle and the error has severity 2,
        // unlike the paused severity-1 case above.
        assertEquals(PlayerController.State.Idle, controller.getPlayerState());
        assertEquals(2, errors.get(0).getSeverity());
        assertEquals(17, errors.get(0).getType());
    }

    @Test
    public void secondaryDisplayPolicies() {
        // The configuration is only built, never opened, so these policy checks need no licence
        // server.
        DrmConfiguration drm = new DrmConfiguration.Builder().drm(Drm.Widevine).get();
        assertTrue(DisplayHelper.secondaryDisplayAllowed(CAST, -1, drm));
        // Policies -1 and 0 both allow even CAST.
        assertTrue(DisplayHelper.secondaryDisplayAllowed(CAST, 0, drm));
        assertFalse(DisplayHelper.secondaryDisplayAllowed(PRESENTATION, 1, drm));
        assertTrue(DisplayHelper.secondaryDisplayAllowed(PRESENTATION, 5, drm));
        // Policy 5 allows PRESENTATION but not this display, so the answer depends on the
        // display's fields and not only on the policy value.
        assertFalse(DisplayHelper.secondaryDisplayAllowed(new DisplayInfo("Mirror", 3, "M", false, true, false), 5, drm));
        assertFalse(DisplayHelper.secondaryDisplayAllowed(CAST, 6, drm));
        assertTrue(DisplayHelper.secondaryDisplayAllowed(PRESENTATION, 6, drm));
        // 8 | 6 is 14, and for PRESENTATION it gives the same answer as 6.
        assertTrue("bit 8 only switches the route watching off", DisplayHelper.secondaryDisplayAllowed(PRESENTATION, 8 | 6, drm));
        // PHONE passes even policy 1, which refuses PRESENTATION.
        assertTrue(DisplayHelper.secondaryDisplayAllowed(PHONE, 1, drm));
        assertTrue("content without DRM may go anywhere", DisplayHelper.secondaryDisplayAllowed(PRESENTATION, 1, null));
    }
}
