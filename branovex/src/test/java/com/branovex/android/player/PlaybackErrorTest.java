/*
 * Robolectric tests of how the player reports failures as BranovexPlayerException on a registered
 * StreamPlaybackTest.Seen listener. Failures come from a missing or broken manifest, an empty URL,
 * and an audio write. setUp prepares a PlayerView and its controller but opens nothing, so each
 * test decides what the LocalServer serves. openAndAwaitError opens a URL and waits for the first
 * reported exception. Seen adds exceptions from both onError and onFatalErrorOccurred to one list,
 * so the list shows which callbacks fired.
 */
package com.branovex.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.branovex.android.SdkTestSupport;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.media3.common.ParserException;
import com.branovex.media3.exoplayer.audio.AudioSink;
import com.branovex.testing.Idle;
import com.branovex.testing.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackErrorTest {

    private LocalServer server;
    private PlayerController controller;
    private final StreamPlaybackTest.Seen seen = new StreamPlaybackTest.Seen();

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkTestSupport.initBehindLicence(activity);
        server = new LocalServer();
        PlayerView view = new PlayerView(activity);
        activity.setContentView(view);
        view.prepareSurface();
        controller = view.getPlayerController();
        controller.addPlayerListener(seen);
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.close();
        SdkTestSupport.reset();
    }

    /**
     * Returns the first exception seen; more may still arrive, which is why callers idle again
     * before checking the whole list.
     */
    private BranovexPlayerException openAndAwaitError(String url) {
        controller.open(new PlayerConfig.Builder(url).get());
        Idle.until(() -> !seen.errors.isEmpty());
        return seen.errors.get(0);
    }

    @Test
    public void manifestAnswering404EndsInThePlayerException() {
        // Nothing is served at /missing.mpd, so the server answers 404.
        BranovexPlayerException e = openAndAwaitError(server.url("/missing.mpd"));

        assertEquals(BranovexPlayerException.TYPE_DOWNLOAD_ERROR, e.getType());
        assertEquals(BranovexPlayerException.SEVERITY_ERROR, e.getSeverity());
        // The exception carries the HTTP status and the requested URL as keyed extras.
        assertEquals(Integer.valueOf(404), e.getInteger(BranovexPlayerException.HTTP_CODE));
        assertEquals(server.url("/missing.mpd"), e.getString(BranovexPlayerException.URL));
        Idle.forMs(50);
        // The same instance is delivered through both error callbacks, and the controller falls
        // back to Idle.
        assertEquals("fatal, then error", List.of(e, e), seen.errors);
        assertEquals(PlayerController.State.Idle, controller.getPlayerState());
    }

    @Test
    public void badManifestEndsInTheManifestError() {
        // Truncated XML makes the DASH parse fail, so the type is manifest parsing and the cause
        // is the parser's ParserException.
        server.serve("/bad.mpd", "application/dash+xml", "<MPD><Period><Adapt");
        BranovexPlayerException e = openAndAwaitError(server.url("/bad.mpd"));

        assertEquals(BranovexPlayerException.TYPE_MANIFEST_PARSING_FAILED, e.getType());
        assertTrue(e.getCause() instanceof ParserException);
    }

    @Test
    public void emptyUrlIsRefused() {
        // An empty URL is refused by the builder with NullPointerException, and a Bundle without a
        // URL is refused by open with IllegalArgumentException. Neither reports an error or moves
        // the controller out of Idle.
        assertThrows(NullPointerException.class, () -> new PlayerConfig.Builder(""));
        assertThrows(IllegalArgumentException.class, () -> controller.open(new Bundle()));
        assertEquals(List.of(), seen.errors);
        assertEquals(PlayerController.State.Idle, controller.getPlayerState());
    }

    @Test
    public void audioWriteFailureIsReportedAsAnAudioWriteError() {
        // Calls AudioTrackListener directly with a WriteException instead of playing audio; the
        // controller's listeners then get an error-severity audio write error.
        new AudioTrackListener(controller.getPlayerListeners())
                .onAudioTrackWriteError(new AudioSink.WriteException(-6, null, false));

        assertEquals(BranovexPlayerException.SEVERITY_ERROR, seen.errors.get(0).getSeverity());
        assertEquals(BranovexPlayerException.TYPE_AUDIO_WRITE_ERROR, seen.errors.get(0).getType());
    }
}
