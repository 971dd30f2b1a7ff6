/*
 * Plays a MultiControllerPlaylist over several controllers sharing one PlayerView in a Robolectric
 * activity, with three HLS VOD playlists a, b and c from a local server. The shared listener
 * records each item change by name, along with the controller it was handed and that controller's
 * position at the moment, plus "end" when the playlist finishes. The first test checks that only
 * the next item is fetched ahead while the current one plays, that the view switches controllers,
 * and that items play to the end in order. The second drives nextItem and previousItem to both
 * edges and opens at an index out of range.
 */
package com.branovex.android.player.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.branovex.android.SdkTestSupport;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.branovex.testing.Idle;
import com.branovex.testing.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * J29: a playlist on a pool of controllers plays each item on its own controller, with the next
 * item opened paused (and in the background state) while the current one plays.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiControllerPlaylistTest {

    private LocalServer server;
    private Activity activity;
    private PlayerView view;
    /**
     * Written by listener callbacks and read by polling waits, so a CopyOnWriteArrayList is used;
     * the maps are keyed by item name.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final Map<String, PlayerController> controllers = new HashMap<>();
    private final Map<String, Long> startPositions = new HashMap<>();
    private final MultiControllerPlaylist.PlaylistListener listener = new MultiControllerPlaylist.PlaylistListener() {
        @Override
        public void onItemChange(@NonNull PlayerConfig config, @NonNull PlayerController controller) {
            events.add(name(config));
            controllers.put(name(config), controller);
            // The position taken here shows whether a preloaded item had already advanced before
            // it became current.
            startPositions.put(name(config), controller.getPosition());
        }

        @Override
        public void onPlaylistEnded() {
            events.add("end");
        }
    };

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkTestSupport.initBehindLicence(activity);
        server = new LocalServer();
        for (String name : new String[] {"a", "b", "c"}) {
            // Each playlist lists s.ts twice as 2-second segments and ends with EXT-X-ENDLIST.
            server.serve("/" + name + ".m3u8", "application/vnd.apple.mpegurl",
                    "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:2.0,\ns.ts\n#EXTINF:2.0,\ns.ts\n#EXT-X-ENDLIST\n");
        }
        view = new PlayerView(activity);
        activity.setContentView(view);
    }

    @After
    public void tearDown() {
        // Playlists are destroyed inside each test, not here.
        server.close();
        SdkTestSupport.reset();
    }

    private static String name(PlayerConfig config) {
        // Takes the text between the last slash and the last dot, so ".../b.m3u8" gives "b"; every
        // URL here has both.
        return config.contentUrl.substring(config.contentUrl.lastIndexOf('/') + 1, config.contentUrl.lastIndexOf('.'));
    }

    private PlayerConfig item(String name) {
        return new PlayerConfig.Builder(server.url("/" + name + ".m3u8")).get();
    }

    @Test
    public void itemsPlayInTurnOnTheirOwnPreloadedControllers() {
        MultiControllerPlaylist playlist = new MultiControllerPlaylist(activity, view, 2, true, false, listener);
        playlist.open(item("a"), item("b"), item("c"));
        PlayerController first = playlist.getCurrentController();
        assertSame(first, view.getPlayerController());
        // While a plays, b has been fetched once and c not at all, so only the next item is loaded
        // ahead.
        Idle.until(() -> first.getPlayerState() == PlayerController.State.Playing && server.count("/b.m3u8") == 1);
        assertEquals(0, server.count("/c.m3u8"));

        // Two events means a, then b once it became current.
        Idle.until(() -> events.size() == 2);
        PlayerController second = controllers.get("b");
        assertNotSame(first, second);
        assertSame(second, view.getPlayerController());
        assertFalse(second.isBackgrounded());
        // The position handed over is below 100,000, as the preloaded item had not been playing.
        assertTrue("the preloaded item waited paused", startPositions.get("b") < 100_000);
        Idle.until(() -> second.getPlayerState() == PlayerController.State.Playing);
        // b's playlist is still fetched only once, so the preloaded controller is used rather than
        // reopened.
        assertEquals(1, server.count("/b.m3u8"));

        Idle.until(() -> events.contains("end"));
        assertEquals("[a, b, c, end]", events.toString());
        playlist.destroy();
    }

    @Test
    public void nextAndPreviousSwitchControllersAndStopAtTheEdges() {
        MultiControllerPlaylist playlist = new MultiControllerPlaylist(activity, view, 2, false, false, listener);
        // Starting at index 1 plays b first; waiting for c's fetch means the next item has been
        // preloaded.
        playlist.open(1, item("a"), item("b"), item("c"));
        Idle.until(() -> server.count("/c.m3u8") == 1);
        playlist.nextItem();
        assertEquals(2, playlist.getCurrentItemIndex());
        // At the last item nextItem returns null and adds no event; previousItem does the same at
        // index 0.
        assertNull(playlist.nextItem());
        playlist.previousItem();
        playlist.previousItem();
        assertEquals(0, playlist.getCurrentItemIndex());
        assertNull(playlist.previousItem());
        assertEquals("[b, c, b, a]", events.toString());
        PlayerController current = playlist.getCurrentController();
        Idle.until(() -> current.getPlayerState() == PlayerController.State.Playing);
        // Index 3 is out of range for a single item, so open throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> playlist.open(3, item("a")));
        playlist.destroy();
    }
}
