/*
 * Checks that an app-supplied AnalyticsSession hears a controller's playback in a fixed order. A
 * Recording subclass turns every internal callback into a short string. Each test opens a local
 * DASH VOD behind the licence step, waits until it plays, and compares the recorded list with the
 * expected one. The second test adds the rule that a released session is started again on the next
 * open, and is left out while analytics is disabled.
 */
package com.branovex.analytics;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.branovex.android.SdkTestSupport;
import com.branovex.android.adverts.Ad;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.testing.Idle;
import com.branovex.testing.LocalServer;
import com.branovex.testing.Streams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs under Robolectric, so the player and its callbacks work without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsSessionTest {

    /** An app's own analytics back-end: writes down every call it gets. */
    static class Recording extends AnalyticsSession {
        /**
         * A synchronized list, because player callbacks may add entries while the test thread
         * reads them.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        /**
         * Returns a snapshot copied under the list's lock, so an assertion compares a fixed list
         * even if callbacks still arrive.
         */
        List<String> calls() {
            synchronized (calls) {
                return new ArrayList<>(calls);
            }
        }

        @Override
        protected void startInternal(@NonNull PlayerController controller, @NonNull AnalyticsMetaData metaData) {
            // Records the asset and viewer ids, so the tests can check which metadata reached
            // start, including a viewerId that was never set ("null").
            calls.add("start " + metaData.assetId + " " + metaData.viewerId);
        }

        @Override
        protected void stopInternal() {
            calls.add("stop");
        }

        @Override
        protected void releaseInternal() {
            calls.add("release");
        }

        @Override
        protected void detachFromControllerInternal() {
            calls.add("detach");
        }

        @Override
        protected void seekStartInternal(long newPositionUs) {
            calls.add("seekStart " + newPositionUs);
        }

        @Override
        protected void seekEndInternal() {
            calls.add("seekEnd");
        }

        @Override
        protected void onExoPlayerStateChangedInternal(boolean playWhenReady, int playbackState) {
            calls.add("state " + playWhenReady + " " + playbackState);
        }

        @Override
        protected void reportPlayerStateInternal(PlayerController.State state) {
            calls.add("player " + state);
        }

        @Override
        protected void sendErrorInternal(String code, String message, int severity) {
            calls.add("error " + code + " " + severity);
        }

        @Override
        protected void adStartInternal(Ad ad) {
            calls.add("adStart");
        }

        @Override
        protected void adStopInternal() {
            calls.add("adStop");
        }

        @NonNull
        @Override
        public Class id() {
            return Recording.class;
        }

        /**
         * Records nothing, so the log shows only the "open" from onOpenState.
         */
        @Override
        public void onOpenBundle(@NonNull PlayerController controller, @NonNull Bundle bundle) {
        }

        @Override
        public void onOpenState(@NonNull PlayerController controller, @NonNull PlayerConfig state) {
            calls.add("open");
        }

        @Override
        public void onDestroy(@NonNull PlayerController controller) {
        }
    }

    private LocalServer server;
    private PlayerController controller;
    /**
     * One session for the whole test, so the second test can see it taken up again across several
     * opens.
     */
    private final Recording session = new Recording();

    @Before
    public void setUp() throws Exception {
        // Puts PlayerSDK into its post-licence state; the controller below needs this.
        SdkTestSupport.initBehindLicence(RuntimeEnvironment.getApplication());
        server = new LocalServer().serve("/a.mpd", "application/dash+xml", Streams.DASH_VOD);
        controller = new PlayerController(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.close();
        SdkTestSupport.reset();
    }

    @Test
    public void playbackIsReportedToTheAppsSession() {
        AnalyticsMetaData metaData = new AnalyticsMetaData(false, "asset-1");
        metaData.viewerId = "viewer-1";
        controller.setAnalyticsSession(session);
        openAndPlay(new PlayerConfig.Builder(server.url("/a.mpd")).analyticsMetaData(metaData).get());
        // Seeks to 20,000,000 us (20 s), which shows up as "seekStart 20000000".
        controller.setPosition(20_000_000);
        // The seek finishes asynchronously, so the test waits for seekEnd before releasing;
        // otherwise "stop" could come first.
        Idle.until(() -> session.calls().contains("seekEnd"));
        // Release ends with "stop" alone in the expected list, with no "release" or "detach"
        // entry.
        controller.release();

        // Engine states: 2 buffering, 3 ready.
        assertEquals(List.of("open", "start asset-1 viewer-1", "state false 2", "state true 2", "state true 3",
                "seekStart 20000000", "state true 2", "state true 3", "seekEnd", "stop"), session.calls());
    }

    @Test
    public void aReleasedSessionIsTakenUpAgainOnTheNextOpenUnlessAnalyticsIsDisabled() {
        // The metadata is set on the controller rather than the config, and viewerId stays unset,
        // so start logs "asset-2 null".
        controller.setAnalyticsMetaData(new AnalyticsMetaData(false, "asset-2"));
        controller.setAnalyticsSession(session);
        openAndPlay(new PlayerConfig.Builder(server.url("/a.mpd")).get());
        controller.release();
        List<String> firstOpen = session.calls();

        // With analytics disabled, the second open must add nothing, so the list still equals the
        // first open's calls.
        controller.setDisableAnalytics(true);
        openAndPlay(new PlayerConfig.Builder(server.url("/a.mpd")).get());
        controller.release();
        assertEquals(firstOpen, session.calls());

        controller.setDisableAnalytics(false);
        // Once analytics is enabled again, the third open must append exactly the first open's
        // sequence, so the session is reused as it was.
        openAndPlay(new PlayerConfig.Builder(server.url("/a.mpd")).get());
        controller.release();
        List<String> calls = session.calls();
        assertEquals(List.of("open", "start asset-2 null"), firstOpen.subList(0, 2));
        assertEquals(firstOpen, calls.subList(firstOpen.size(), calls.size()));
    }

    /**
     * Returns only once the controller reports Playing, so the calls that come before playback are
     * in the log.
     */
    private void openAndPlay(PlayerConfig config) {
        controller.open(config);
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing);
    }
}
