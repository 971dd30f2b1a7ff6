/*
 * Robolectric tests of SingleControllerPlaylist installed as a PlayerView's controller. setUp
 * serves three 4 s HLS items a, b and c, and records each item change as its file name, plus end
 * when the playlist finishes. It also collects errors from a player listener. Both lists are
 * CopyOnWriteArrayList, so callbacks can add to them while Idle.until polls read them. Tests open
 * three items and wait on state, index, server request counts or events before asserting.
 */
package com.branovex.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.branovex.android.SdkTestSupport;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.exceptions.PlaylistException;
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
 * J29: a playlist on one controller plays its items in turn, preloading the next ones, moves on
 * when an item ends, steps with next/previous and reports items that cannot be loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleControllerPlaylistTest {

    /** An HLS VOD media playlist of the given number of 2 s segments. */
    static String hls(int segments) {
        // Every segment line is the same s.ts, so hls(2) is a 4 s item.
        return "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-PLAYLIST-TYPE:VOD\n"
                + "#EXTINF:2.0,\ns.ts\n".repeat(segments) + "#EXT-X-ENDLIST\n";
    }

    private LocalServer server;
    private SingleControllerPlaylist playlist;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<BranovexPlayerException> errors = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkTestSupport.initBehindLicence(activity);
        server = new LocalServer();
        for (String name : new String[] {"a", "b", "c"}) {
            server.serve("/" + name + ".m3u8", "application/vnd.apple.mpegurl", hls(2));
        }
        PlayerView view = new PlayerView(activity);
        activity.setContentView(view);
        playlist = new SingleControllerPlaylist(activity, new SingleControllerPlaylist.PlaylistListener() {
            @Override
            public void onItemChange(@NonNull PlayerConfig config) {
                // Keeps only the part after the last slash, for example a.m3u8.
                events.add(config.contentUrl.substring(config.contentUrl.lastIndexOf('/') + 1));
            }

            @Override
            public void onPlaylistEnded() {
                events.add("end");
            }
        });
        playlist.addPlayerListener(new AbstractPlayerListener() {

            @Override
            public void onError(@NonNull BranovexPlayerException ex) {
                errors.add(ex);
            }
        });
        // The playlist replaces the controller the view created for itself.
        view.setPlayerController(playlist);
    }

    @After
    public void tearDown() {
        server.close();
        SdkTestSupport.reset();
    }

    private PlayerConfig item(String name) {
        return new PlayerConfig.Builder(server.url("/" + name + ".m3u8")).get();
    }

    @Test
    public void itemsPlayInTurnWithTheNextOnesPreloaded() {
        PlayerConfig a = item("a");
        playlist.open(a, item("b"), item("c"));
        Idle.until(() -> playlist.getPlayerState() == PlayerController.State.Playing);
        assertSame(a, playlist.getCurrentItem());
        // Preloading requests c's playlist while a is still playing, before any item change past a
        // is recorded.
        Idle.until(() -> server.count("/c.m3u8") == 1);
        assertEquals("[a.m3u8]", events.toString());

        Idle.until(() -> events.contains("end"));
        // Each item plays to its end and the next one starts without a call; b's playlist is
        // requested only once in total, despite both preloading and playback.
        assertEquals("[a.m3u8, b.m3u8, c.m3u8, end]", events.toString());
        // After the end, the index stays on the last item, 2.
        assertEquals(2, playlist.getCurrentItemIndex());
        assertEquals(1, server.count("/b.m3u8"));
    }

    @Test
    public void nextAndPreviousStepAndStopAtTheEdgesUnlessWrapping() {
        PlayerConfig a = item("a");
        PlayerConfig c = item("c");
        playlist.open(a, item("b"), c);
        Idle.until(() -> playlist.getPlayerState() == PlayerController.State.Playing);
        // At the first item with wrapping off, previousItem returns null and stays put.
        assertNull(playlist.previousItem());

        playlist.nextItem();
        Idle.until(() -> playlist.getCurrentItemIndex() == 1);
        playlist.previousItem();
        Idle.until(() -> playlist.getCurrentItemIndex() == 0);

        // With wrapping on, previous from index 0 goes to the last item and returns it.
        playlist.setWrapAroundPlaylistEdges(true);
        assertSame(c, playlist.previousItem());
        Idle.until(() -> playlist.getCurrentItemIndex() == 2);
        // The events are the first a, the step to b, the step back to a, then the wrap to c.
        assertEquals("[a.m3u8, b.m3u8, a.m3u8, c.m3u8]", events.toString());
    }

    @Test
    public void anItemThatCannotBeLoadedIsReportedWithItsIndex() {
        // Nothing is served at /missing.m3u8, so item 1 fails to load.
        playlist.open(item("a"), item("missing"), item("c"));
        Idle.until(() -> !errors.isEmpty());
        PlaylistException cause = (PlaylistException) errors.get(0).getCause();
        assertEquals(1, cause.getFailedItemIndex());
        // The first report has severity 1 and names the failed index in its PlaylistException
        // cause. The playlist then ends in Idle, and its last report has severity 2 for the same
        // item.
        assertEquals(1, errors.get(0).getSeverity());

        Idle.until(() -> playlist.getPlayerState() == PlayerController.State.Idle);
        BranovexPlayerException fatal = errors.get(errors.size() - 1);
        assertEquals(2, fatal.getSeverity());
        assertEquals(1, ((PlaylistException) fatal.getCause()).getFailedItemIndex());
    }
}
