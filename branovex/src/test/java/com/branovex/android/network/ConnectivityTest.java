/*
 * Drives the player's connectivity handling under Robolectric against a local HTTP server. setUp
 * turns the SDK's connectivity checks on with a 50 ms period and a checker lambda that reads the
 * networkUp field, so a test changes reachability by assigning that field. Player errors are
 * recorded as strings in events. The first test lets the manifest fail while the network is down,
 * then serves the manifest and brings the network back. The second test points the built-in DNS
 * check at the local server's port, and the same failure is then reported as a download error.
 */
package com.branovex.android.network;

import static org.junit.Assert.assertEquals;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkTestSupport;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.testing.Idle;
import com.branovex.testing.LocalServer;
import com.branovex.testing.Streams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {

    private LocalServer server;
    private PlayerController controller;
    /**
     * Volatile because the checker lambda may read it on another thread while the test thread
     * writes it. It starts false, so each test begins with the network reported as down.
     */
    private volatile boolean networkUp;
    /**
     * Copy-on-write so that listener callbacks can append while Idle.until and the asserts read
     * the list from the test thread.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.initBehindLicence(RuntimeEnvironment.getApplication());
        PlayerSDK.ENABLE_CONNECTIVITY_CHECKS = true;
        PlayerSDK.CONNECTIVITY_CHECK_PERIOD_MS = 50;
        PlayerSDK.CONNECTIVITY_CHECKER = () -> networkUp;
        server = new LocalServer();
        controller = new PlayerView(RuntimeEnvironment.getApplication()).getPlayerController();
        controller.addPlayerListener(new AbstractPlayerListener() {
            @Override
            public void onError(BranovexPlayerException e) {
                events.add("error " + e.getType());
            }

            @Override
            public void onFatalErrorOccurred(BranovexPlayerException e) {
                events.add("fatal " + e.getType());
            }
        });
    }

    @After
    public void tearDown() {
        controller.release();
        server.close();
        SdkTestSupport.reset();
        // PORT is a static that the second test overwrites; restoring 53 keeps later tests from
        // probing the local server's port.
        GoogleDNSConnectivityCheck.PORT = 53;
    }

    /** Opens /a.mpd with one manifest attempt, so only the data source's own retry can follow a failure. */
    private void open() {
        NetworkConfiguration network = new NetworkConfiguration.Builder()
                .manifestRetryConfiguration(new RetryConfiguration.Builder().maxAttempts(1).get())
                .get();
        controller.open(new PlayerConfig.Builder(server.url("/a.mpd")).networkConfiguration(network).get());
    }

    @Test
    public void theManifestLoadWaitsForTheNetworkAndPlaysOnceItIsBack() {
        open();
        Idle.until(() -> !events.isEmpty());
        assertEquals(List.of("error " + BranovexPlayerException.TYPE_CONNECTIVITY_LOST_ERROR), events);

        server.serve("/a.mpd", "application/dash+xml", Streams.DASH_VOD);
        networkUp = true;
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing);

        assertEquals(List.of("error " + BranovexPlayerException.TYPE_CONNECTIVITY_LOST_ERROR,
                "error " + BranovexPlayerException.TYPE_CONNECTIVITY_GAINED_INFO), events);
        // The two requests are the open that failed while networkUp was false and one more request
        // after the network came back.
        assertEquals("the failed open and its one retry", 2, server.count("/a.mpd"));
    }

    @Test
    public void aFailureWhileTheDefaultCheckReachesItsHostIsAnErrorOfTheStream() {
        PlayerSDK.CONNECTIVITY_CHECKER = new GoogleDNSConnectivityCheck(RuntimeEnvironment.getApplication());
        // The check now connects to the port the local server listens on, so from the check's
        // point of view the network is reachable.
        GoogleDNSConnectivityCheck.PORT = URI.create(server.url("/")).getPort();
        open();
        Idle.until(() -> events.size() == 2);

        assertEquals(List.of("fatal " + BranovexPlayerException.TYPE_DOWNLOAD_ERROR,
                "error " + BranovexPlayerException.TYPE_DOWNLOAD_ERROR), events);
        // Only one request: with the network reported up there is no wait for it, and
        // maxAttempts(1) allows no manifest retry.
        assertEquals(1, server.count("/a.mpd"));
    }
}
