/*
 * Exercises the media session plugin end to end under Robolectric. A local server serves a short
 * HLS playlist, a PlayerView inside a built activity supplies the PlayerController, and a real
 * MediaController reaches SessionPlayerService through a binder handed to the shadow application.
 * setUp registers the plugin and initialises the SDK before any controller exists, and it wires
 * the service binding before any test calls connect(). Each test enables the session on a
 * controller and then drives or inspects it from the MediaController side. tearDown releases in
 * order and restores the static state that was captured first.
 */
package com.branovex.sdk.mediasession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionToken;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkTestSupport;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.branovex.android.player.SingleControllerPlaylist;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.media3.exoplayer.source.SinglePeriodTimeline;
import com.branovex.testing.Idle;
import com.branovex.testing.LocalServer;
import com.branovex.testing.StaticState;
import com.google.common.util.concurrent.ListenableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.ExecutionException;

/** The system media session of a PlayerController (J48). */
@RunWith(RobolectricTestRunner.class)
public class MediaSessionPluginTest {

    /**
     * Three four-second segments, so the stream lasts 12 seconds; that leaves room for the
     * 5-second fast forward in the seek test.
     */
    private static final String PLAYLIST = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n"
            + "#EXTINF:4,\ns0.ts\n#EXTINF:4,\ns1.ts\n#EXTINF:4,\ns2.ts\n#EXT-X-ENDLIST\n";

    private StaticState state;
    private LocalServer server;
    private PlayerView view;
    private PlayerController controller;
    /**
     * Built with the bind intent and only created, never started; its onBind result is what the
     * shadowed bindService hands out.
     */
    private ServiceController<SessionPlayerService> service;
    /**
     * Set only by tests that connect, which is why tearDown checks it for null.
     */
    private MediaController mediaController;

    @Before
    public void setUp() throws Exception {
        // Taken before registration, so state.restore() in tearDown can put back the static fields
        // of these classes, including the artwork placeholder flag that one test sets.
        state = StaticState.take(PlayerSDK.class, MediaSessionPlugin.class);
        PlayerSDK.register(new MediaSessionPlugin());
        Application app = RuntimeEnvironment.getApplication();
        SdkTestSupport.initBehindLicence(app);
        server = new LocalServer().serve("/a.m3u8", "application/vnd.apple.mpegurl", PLAYLIST);
        // setup() takes the activity through create, start and resume, so the view is attached to
        // a live activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new PlayerView(activity);
        activity.setContentView(view);
        controller = view.getPlayerController();
        // The system binds the session service for a controller: here its binder is handed over directly.
        Intent bind = new Intent(MediaSessionService.SERVICE_INTERFACE).setClass(app, SessionPlayerService.class);
        // MediaSessionService answers onBind for the SERVICE_INTERFACE action, so the same intent
        // is used to create the service and to call onBind below.
        service = Robolectric.buildService(SessionPlayerService.class, bind).create();
        // From here on, a bind to this component name receives the session binder, which is how
        // connect() reaches the service without a real system bind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SessionPlayerService.class),
                service.get().onBind(bind));
    }

    /**
     * Releases the media controller, then the player and the service, then the server and the SDK,
     * and restores static fields last.
     */
    @After
    public void tearDown() {
        if (mediaController != null) {
            mediaController.release();
        }
        controller.release();
        service.destroy();
        server.close();
        SdkTestSupport.reset();
        state.restore();
    }

    /**
     * Builds a MediaController for the service's token and pumps until the future is done, so
     * get() does not block. A failed connection makes get() throw ExecutionException, which the
     * disabled-session test expects.
     */
    private MediaController connect() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ListenableFuture<MediaController> future = new MediaController.Builder(app,
                new SessionToken(app, new ComponentName(app, SessionPlayerService.class))).buildAsync();
        Idle.until(future::isDone);
        return future.get();
    }

    @Test
    public void aMediaControllerSeesThePlaybackAndControlsIt() throws Exception {
        Bundle metaData = new Bundle();
        metaData.putString(MediaSessionPlugin.METADATA_KEY_TITLE, "Evening news");
        metaData.putString(MediaSessionPlugin.METADATA_KEY_ARTIST, "Newsroom");
        MediaSessionPlugin.enableArtworkUriPlaceholder = true;
        // Title and artist travel in the PlayerConfig's metaData bundle under the plugin's own
        // keys.
        controller.open(new PlayerConfig.Builder(server.url("/a.m3u8")).metaData(metaData).get());
        // Enabled right after open; the two waits below cover both the player reaching Playing and
        // the session becoming enabled.
        MediaSessionPlugin.enableMediaSession(controller);
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing);
        Idle.until(() -> MediaSessionPlugin.isEnabled(controller));

        mediaController = connect();
        // The media controller learns the playing state asynchronously, so it is waited for apart
        // from the PlayerController's state.
        Idle.until(mediaController::isPlaying);
        assertEquals(Player.STATE_READY, mediaController.getPlaybackState());
        assertEquals("Evening news", String.valueOf(mediaController.getMediaMetadata().title));
        assertEquals("Newsroom", String.valueOf(mediaController.getMediaMetadata().artist));
        assertTrue(String.valueOf(mediaController.getMediaMetadata().artworkUri).startsWith("android.resource://"));

        // Commands go from the media controller through the session to the PlayerController;
        // reaching Pausing and then Playing shows each command arrived.
        mediaController.pause();
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Pausing);
        Idle.until(() -> !mediaController.isPlaying());
        mediaController.play();
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing);
        // A positive duration shows the finite playlist's length reached the session.
        assertTrue(mediaController.getDuration() > 0);
    }

    /**
     * No play() is called; the wait is for Playing straight after open.
     */
    private void openAndPlay() {
        controller.open(new PlayerConfig.Builder(server.url("/a.m3u8")).get());
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing);
    }

    @Test
    public void seekIncrementsAndCommandsComeFromTheBuilder() throws Exception {
        openAndPlay();
        // Sets a 5-second forward increment and a 20-second back increment, and gives the session
        // only seek forward, seek back and current media item as player commands.
        MediaSessionPlugin.enableMediaSession(controller, new MediaSessionBuilder()
                .setFastForwardIncrementMs(5000).setRewindIncrementMs(20_000)
                .setPlayerCommands(new Player.Commands.Builder().addAll(Player.COMMAND_SEEK_FORWARD,
                        Player.COMMAND_SEEK_BACK, Player.COMMAND_GET_CURRENT_MEDIA_ITEM).build()));
        mediaController = connect();
        // Play/pause was left out of the builder's commands, and the test expects the session not
        // to offer it.
        assertFalse(mediaController.isCommandAvailable(Player.COMMAND_PLAY_PAUSE));

        long before = controller.getPosition();
        mediaController.seekForward();
        // Positions are compared in microseconds: the 5000 ms increment is 5_000_000 above the
        // starting position.
        Idle.until(() -> controller.getPosition() >= before + 5_000_000L);
        mediaController.seekBack();
        // A 20-second rewind from about 5 seconds would go before the start, and the test expects
        // the position to end below 1_000_000, that is under one second.
        Idle.until(() -> controller.getPosition() < 1_000_000L);
    }

    @Test
    public void disabledOrFailedPlaybackHasNoSession() throws Exception {
        openAndPlay();
        MediaSessionPlugin.enableMediaSession(controller);
        assertTrue(MediaSessionPlugin.isEnabled(controller));
        MediaSessionPlugin.disableMediaSession(controller);
        assertNull(MediaSessionPlugin.getMediaSession(controller));
        // With the session gone, the connection future fails and connect() throws
        // ExecutionException.
        assertThrows(ExecutionException.class, this::connect);

        MediaSessionPlugin.enableMediaSession(controller);
        assertTrue(MediaSessionPlugin.isEnabled(controller));
        // Releasing with an error, rather than disabling, must also end the session; the wait
        // allows this to happen asynchronously.
        controller.releaseWithException(new BranovexPlayerException(2, 7, "failed", null, null));
        Idle.until(() -> !MediaSessionPlugin.isEnabled(controller));
    }

    @Test
    public void theConvertedTimelineFillsTheWindowItIsGiven() {
        Timeline.Window window = new Timeline.Window();
        // Converts a single-period timeline of 8_000_000 µs and reads window 0 into a window the
        // caller supplies; that window must carry the same duration.
        TimelineConverter.toMedia3Timeline(new SinglePeriodTimeline(8_000_000L, true, false, false, null, "tag"))
                .getWindow(0, window);
        assertEquals(8_000_000L, window.durationUs);
    }

    @Test
    public void playlistNavigationComesFromTheController() throws Exception {
        server.serve("/b.m3u8", "application/vnd.apple.mpegurl", PLAYLIST);
        // A playlist controller replaces the view's controller, so session commands target the
        // playlist.
        SingleControllerPlaylist playlist = new SingleControllerPlaylist(RuntimeEnvironment.getApplication(), null);
        view.setPlayerController(playlist);
        playlist.open(new PlayerConfig.Builder(server.url("/a.m3u8")).get(), new PlayerConfig.Builder(server.url("/b.m3u8")).get());
        Idle.until(() -> playlist.getPlayerState() == PlayerController.State.Playing);
        MediaSessionPlugin.enableMediaSession(playlist);
        mediaController = connect();
        // The two opened configs appear as two media items on the session.
        assertEquals(2, mediaController.getMediaItemCount());

        // Navigation starts at the media controller; the playlist and the media controller are
        // then each waited on to reach index 1.
        mediaController.seekToNextMediaItem();

        Idle.until(() -> playlist.getCurrentItemIndex() == 1);
        Idle.until(() -> mediaController.getCurrentMediaItemIndex() == 1);
        // Released here because tearDown releases only the original controller field.
        playlist.release();
    }
}
