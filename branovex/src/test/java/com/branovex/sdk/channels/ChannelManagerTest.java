/*
 * Exercises ChannelManager zapping over four channels that all serve the same DASH VOD manifest
 * under /c0.mpd to /c3.mpd, and counts manifest requests on the local server to see which channels
 * were preloaded. The listener records attach and detach events in order; the tests expect the
 * attached controller at volume 1 and a detached one at 0. tearDown destroys every controller in
 * the manager's cache before closing the server.
 */
package com.branovex.sdk.channels;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.branovex.android.PlayerSDK;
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

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChannelManagerTest {
    private LocalServer server;
    private PlayerView playerView;
    private ChannelManager manager;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        List<Bundle> channels = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            server.serve("/c" + i + ".mpd", "application/dash+xml", Streams.DASH_VOD);
            Bundle bundle = new Bundle();
            // Each channel is a Bundle whose INTENT_URL points at its own manifest path.
            bundle.putString("INTENT_URL", server.url("/c" + i + ".mpd"));
            channels.add(bundle);
        }
        PlayerSDK.register(new ChannelsPlugin());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkTestSupport.initBehindLicence(activity);
        playerView = new PlayerView(activity);
        activity.setContentView(playerView);
        // With the 1 passed here, selecting channel 1 fetches channels 0 and 2 besides itself, and
        // channel 3 stays unfetched.
        manager = new ChannelManager(channels, playerView, 1);
        manager.setListener(new ChannelManager.Listener() {
            @Override
            public void onControllerAttached(int channelIndex, @NonNull PlayerController playerController) {
                events.add("attached " + channelIndex);
            }

            @Override
            public void onControllerDetached(int channelIndex, @NonNull PlayerController playerController) {
                events.add("detached " + channelIndex);
            }
        });
    }

    @After
    public void tearDown() {
        // Every cached controller is destroyed, not only the one attached to the view.
        for (ChannelManager.ChannelController channel : manager.controllerCache) {
            channel.playerController.destroy();
        }
        server.close();
        SdkTestSupport.reset();
    }

    /**
     * Reads the view's controller again after the wait, because each selection attaches a
     * different one.
     */
    private PlayerController playingController() {
        Idle.until(() -> playerView.getPlayerController().getPlayerState() == PlayerController.State.Playing);
        return playerView.getPlayerController();
    }

    @Test
    public void selectingAChannelAttachesItAndPreloadsItsNeighbours() {
        manager.selectChannel(1);
        PlayerController first = playingController();
        assertEquals(1, manager.getCurrentChannelIndex());
        assertEquals(1.0f, first.getVolume(), 0f);
        Idle.until(() -> server.count("/c0.mpd") == 1 && server.count("/c2.mpd") == 1);
        // Only the direct neighbours are loaded at this point.
        assertEquals(0, server.count("/c3.mpd"));

        manager.selectChannel(2);
        PlayerController second = playingController();
        assertEquals(0.0f, first.getVolume(), 0f);
        assertEquals(1.0f, second.getVolume(), 0f);
        // Selecting another channel first detaches the current one and then attaches the new one.
        assertEquals(List.of("attached 1", "detached 1", "attached 2"), events);
        // Zapping onward caches channel 3 and keeps channel 2's manifest as it was loaded.
        Idle.until(() -> server.count("/c3.mpd") == 1);
        assertEquals(1, server.count("/c2.mpd"));
    }

    @Test
    public void zappingAwayBeforeTheChannelHasQualitiesDetachesIt() {
        manager.selectChannel(1);
        // The second selection comes before channel 1 has started playing, yet channel 1 is still
        // detached before channel 2 is attached.
        manager.selectChannel(2);
        playingController();
        assertEquals(List.of("attached 1", "detached 1", "attached 2"), events);
    }

    @Test
    public void selectingTheChannelAfterTheLastWrapsTheCacheToTheFirst() {
        manager.selectChannel(3);
        playingController();
        // The neighbours of the last channel are 2 and 0, so the cache wraps around the end of the
        // list.
        Idle.until(() -> server.count("/c0.mpd") == 1 && server.count("/c2.mpd") == 1);
        manager.selectChannel(0);
        playingController();
        assertEquals(List.of("attached 3", "detached 3", "attached 0"), events);
        // Once channel 0 is selected, channel 1 becomes a neighbour and its manifest is fetched.
        Idle.until(() -> server.count("/c1.mpd") == 1);
    }
}
