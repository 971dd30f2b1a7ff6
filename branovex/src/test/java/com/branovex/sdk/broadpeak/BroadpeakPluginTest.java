/*
 * Drives BroadpeakPlugin against SmartLib as it is seen here: the SmartLib instance keeps its
 * sessions, its analytics URL and an errorCode, and each StreamingSession records its calls,
 * parameters and player notifications. setUp takes the static state of PlayerSDK, Adverts and
 * BroadpeakPlugin, turns on ad tracking and registers the plugin before SDK init; tearDown
 * releases the controller and restores that state. The local server serves the playlist only under
 * a token path, so content loads only from the URL the session returns. Ad events are recorded by
 * AdEvents, and fatal errors are collected in a list.
 */
package com.branovex.sdk.broadpeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkTestSupport;
import com.branovex.android.adverts.Adverts;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.testing.AdEvents;
import com.branovex.testing.Idle;
import com.branovex.testing.LocalServer;
import com.branovex.testing.StaticState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.broadpeak.smartlib.SmartLib;
import tv.broadpeak.smartlib.ad.AdBreakData;
import tv.broadpeak.smartlib.ad.AdData;
import tv.broadpeak.smartlib.session.streaming.StreamingSession;

/** Broadpeak SmartLib sessions and ad tracking (J36). */
@RunWith(RobolectricTestRunner.class)
public class BroadpeakPluginTest {

    /**
     * Three 4-second segments closed by EXT-X-ENDLIST, so the content finishes, which the renewal
     * test waits for.
     */
    private static final String PLAYLIST = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n"
            + "#EXTINF:4,\ns0.ts\n#EXTINF:4,\ns1.ts\n#EXTINF:4,\ns2.ts\n#EXT-X-ENDLIST\n";

    private StaticState state;
    private LocalServer server;
    private PlayerController controller;
    private final AdEvents ads = new AdEvents();
    /**
     * A copy-on-write list can be read by the waiting test while errors are appended, without
     * extra locking.
     */
    private final List<BranovexPlayerException> fatalErrors = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        state = StaticState.take(PlayerSDK.class, Adverts.class, BroadpeakPlugin.class);
        server = new LocalServer().serve("/bpk-token/s1t/live.m3u8", "application/vnd.apple.mpegurl", PLAYLIST);
        BroadpeakPlugin.adTracking = true;
        PlayerSDK.register(new BroadpeakPlugin(server.url("/analytics"), null, null));
        SdkTestSupport.initBehindLicence(RuntimeEnvironment.getApplication());
        // errorCode is cleared here and in tearDown, so a value set by one test, such as 3005,
        // never reaches the next.
        SmartLib.getInstance().errorCode = 0;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerView view = new PlayerView(activity);
        activity.setContentView(view);
        controller = view.getPlayerController();
        controller.getAdInterface().addAdListener(ads);
        controller.addPlayerListener(new AbstractPlayerListener() {
            @Override
            public void onFatalErrorOccurred(@NonNull BranovexPlayerException error) {
                fatalErrors.add(error);
            }
        });
    }

    @After
    public void tearDown() {
        controller.release();
        server.close();
        SmartLib.getInstance().errorCode = 0;
        SdkTestSupport.reset();
        state.restore();
    }

    /**
     * Notes the session count before opening, waits for one more session, and returns the entry at
     * the old count, which is the session this open created.
     */
    private StreamingSession open(BroadpeakPlugin.MetadataBuilder metadata) {
        List<StreamingSession> sessions = SmartLib.getInstance().sessions;
        int before = sessions.size();
        controller.open(new PlayerConfig.Builder(server.url("/live.m3u8")).analyticsMetaData(metadata.get()).get());
        Idle.until(() -> sessions.size() > before);
        return sessions.get(before);
    }

    private static Bundle bundle(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    @Test
    public void contentPlaysFromTheSessionUrlAndSessionAdsReachTheApp() {
        // Key 7 of these options and option 204 of the session's own options are checked below.
        SparseArray<Object> options = new SparseArray<>();
        options.put(7, "x");
        StreamingSession session = open(new BroadpeakPlugin.MetadataBuilder(false, "asset")
                .customParameters(bundle("channel", "news")).options(options).adParameters(bundle("zone", "eu")));
        // One break holding one ad is added after open. poll has to run inside each wait so that
        // the session delivers ad progress.
        session.adList.add(new AdBreakData("b1", 1000, 2000, List.of(new AdData("ad1", 0, 1000, 2000))));

        Idle.until(() -> {
            session.poll();
            return ads.events.contains("completed");
        });

        assertEquals(server.url("/analytics"), SmartLib.getInstance().analyticsUrl);
        // No request reached the opened URL and one reached the token path, so the content came
        // from the session's URL.
        assertEquals(0, server.count("/live.m3u8"));
        assertEquals(1, server.count("/bpk-token/s1t/live.m3u8"));
        assertEquals(List.of("activateAdvertising", "getURL " + server.url("/live.m3u8"), "precacheEnded"),
                session.calls.subList(0, 3));
        assertEquals("news", session.customParameters.get("channel"));
        assertEquals("eu", session.adParameters.get("zone"));
        assertEquals("x", session.options.get(7));
        assertEquals(Boolean.TRUE, session.sessionOptions.options.get(204));
        assertTrue(session.player.notifications.contains("firstImage"));
        assertEquals(List.of("willStart ad1", "started ad1", "completed"), ads.events);
        // The started event carries an ad pod whose position is 1 for the only ad in the break.
        assertEquals(1, ads.started.get(0).adPod.adPosition);
    }

    @Test
    public void pauseResumeAndSeekAreReportedToTheSession() {
        StreamingSession session = open(new BroadpeakPlugin.MetadataBuilder(false, "asset"));
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing);
        Idle.forMs(1000);

        controller.pause();
        Idle.until(() -> session.player.notifications.contains("pause"));
        controller.play();
        Idle.until(() -> session.player.notifications.contains("resume"));
        // The seek notification is expected to end in 6000, a thousandth of the 6_000_000 passed
        // here.
        controller.setPosition(6_000_000L);
        Idle.until(() -> session.player.notifications.stream().anyMatch(n -> n.startsWith("seek ")));

        String seek = session.player.notifications.stream().filter(n -> n.startsWith("seek ")).findFirst().orElseThrow();
        assertTrue(seek, seek.endsWith(" 6000"));
    }

    @Test
    public void skippingAnAdSeeksToItsEndOncePastTheSkipPoint() {
        StreamingSession session = open(new BroadpeakPlugin.MetadataBuilder(false, "asset"));
        AdData ad = new AdData("ad1", 0, 500, 6000);
        // The wait below requires a position past 1_200_000, beyond this skip point of 1000 in the
        // same thousandfold scale, so skipAd is allowed.
        ad.skipPosition = 1000;
        session.adList.add(new AdBreakData("b1", 500, 6000, List.of(ad)));
        Idle.until(() -> {
            session.poll();
            return ads.events.contains("started ad1") && controller.getPosition() > 1_200_000L;
        });

        controller.getAdInterface().getAdApi().skipAd();
        Idle.until(() -> {
            session.poll();
            return ads.events.contains("completed");
        });

        assertEquals(List.of("willStart ad1", "started ad1", "skipped", "completed"), ads.events);
        // The break starts at 500 and lasts 6000, so its end is 6500; scaled by 1000, that is
        // 6_500_000.
        assertTrue(controller.getPosition() >= 6_500_000L);
    }

    @Test
    public void sessionWithoutUrlEndsPlayback() {
        // With this errorCode the session ends with "stop 3005" and the controller reports a fatal
        // error of type 7.
        SmartLib.getInstance().errorCode = 3005;
        StreamingSession session = open(new BroadpeakPlugin.MetadataBuilder(false, "asset"));

        Idle.until(() -> !fatalErrors.isEmpty());

        assertEquals(7, fatalErrors.get(0).getType());
        assertTrue(session.calls.contains("stop 3005"));
    }

    @Test
    public void endedContentRenewsItsSession() {
        StreamingSession first = open(new BroadpeakPlugin.MetadataBuilder(false, "asset"));
        List<StreamingSession> sessions = SmartLib.getInstance().sessions;
        int before = sessions.size();

        // After the content finishes, a new session is created that asks for a URL for the same
        // address, while the first session was stopped with 200.
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Finished);
        Idle.until(() -> sessions.size() > before
                && sessions.get(before).calls.contains("getURL " + server.url("/live.m3u8")));

        assertTrue(first.calls.contains("stop 200"));
        assertTrue(sessions.get(before).calls.contains("activateAdvertising"));
    }
}
