/*
 * Drives the Yospace plugin through a player controller on a short local HLS playlist and checks
 * what reaches the ad session and the app. Static state of PlayerSDK, Adverts and Session is taken
 * in setUp and restored in tearDown, and the plugin is registered before the SDK is put into its
 * post-licence state so its initialisation runs. Each test opens content with Yospace metadata,
 * picks up the session that the open created, adds ad breaks to it, and then checks the session's
 * recorded calls, the ad events the app listener saw, fatal errors, or the query of the manifest
 * request. One test checks the playback policy alone, and the last opens content without Yospace
 * metadata to show nothing changes.
 */
package com.branovex.sdk.yospace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.branovex.analytics.AnalyticsMetaData;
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
import com.yospace.admanagement.AdBreak;
import com.yospace.admanagement.Advert;
import com.yospace.admanagement.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** Server-side ad tracking with Yospace (J35). */
@RunWith(RobolectricTestRunner.class)
public class YospacePluginTest {

    /**
     * Four 4-second segments and an end tag give a 16-second on-demand stream, long enough for the
     * ad breaks and seeks used below.
     */
    private static final String PLAYLIST = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n"
            + "#EXTINF:4,\ns0.ts\n#EXTINF:4,\ns1.ts\n#EXTINF:4,\ns2.ts\n#EXTINF:4,\ns3.ts\n#EXT-X-ENDLIST\n";

    private StaticState state;
    private LocalServer server;
    private PlayerController controller;
    private final AdEvents ads = new AdEvents();
    private final List<BranovexPlayerException> fatalErrors = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        state = StaticState.take(PlayerSDK.class, Adverts.class, Session.class);
        // Registration comes before initBehindLicence, which initialises the registered plugins.
        PlayerSDK.register(new YospacePlugin());
        SdkTestSupport.initBehindLicence(RuntimeEnvironment.getApplication());
        server = new LocalServer().serve("/a.m3u8", "application/vnd.apple.mpegurl", PLAYLIST);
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
        // Release, server close, SDK reset and static restore run in this order so nothing still
        // running sees restored statics.
        controller.release();
        server.close();
        SdkTestSupport.reset();
        state.restore();
    }

    /**
     * The list size before opening is remembered so the session returned is the one this open
     * created, even when an earlier open in the same test added one.
     */
    private Session open(AnalyticsMetaData metaData) {
        int before = Session.created.size();
        controller.open(new PlayerConfig.Builder(server.url("/a.m3u8")).analyticsMetaData(metaData).get());
        Idle.until(() -> Session.created.size() > before);
        return Session.created.get(before);
    }

    /**
     * Start and duration are in milliseconds; the tests pass a skip offset of -1 except the
     * skipping test, which passes 0.
     */
    private static Advert advert(String id, long start, long duration, long skipOffset) {
        Advert advert = new Advert(id, 1, start, duration);
        advert.skipOffset = skipOffset;
        advert.properties.put("AdTitle", "Title " + id);
        return advert;
    }

    /**
     * The query of the first manifest request, which is null when the URL had none; orElseThrow
     * fails the test if the manifest was never requested.
     */
    private String manifestQuery() {
        return server.requests.stream().filter(r -> r.path.equals("/a.m3u8")).findFirst().orElseThrow().query;
    }

    @Test
    public void manifestComesFromTheSessionAndItsAdvertsReachTheApp() {
        UUID token = UUID.randomUUID();
        Session session = open(new YospacePlugin.MetadataBuilder(false, "asset").token(token).userAgent("TestAgent")
                .requestTimeoutMs(3000).get());
        session.adBreaks.add(new AdBreak(1000, 2000, List.of(advert("ad1", 1000, 2000, -1))));

        Idle.until(() -> ads.events.contains("completed"));

        // The manifest URL carries the number of the session that opened it, showing the stream
        // was taken from the session.
        assertEquals("yospace.session=" + session.number, manifestQuery());
        assertEquals(token, session.properties.token);
        assertEquals("TestAgent", session.properties.userAgent);
        assertEquals(3000, session.properties.requestTimeout);
        // Only the first three session calls are checked, since later calls depend on playback
        // timing.
        assertEquals(List.of("READY 0", "muted false", "START 0"), session.calls.subList(0, 3));
        assertEquals(List.of("willStart ad1", "started ad1", "completed"), ads.events);
        assertEquals("Title ad1", ads.started.get(0).title);
        // The started advert reports position 1, the first advert in its break.
        assertEquals(1, ads.started.get(0).position);
    }

    @Test
    public void skippingAnAdvertSeeksToItsEnd() {
        Session session = open(new YospacePlugin.MetadataBuilder(false, "asset").get());
        session.adBreaks.add(new AdBreak(500, 10000, List.of(advert("ad1", 500, 10000, 0))));
        Idle.until(() -> ads.events.contains("started ad1"));

        controller.getAdInterface().getAdApi().skipAd();
        Idle.until(() -> ads.events.contains("completed"));

        assertEquals(List.of("willStart ad1", "started ad1", "skipped", "completed"), ads.events);
        // The break starts at 500 ms and lasts 10000 ms, so skipping reports its end, 10500 ms;
        // the controller position is in microseconds, hence 10,500,000.
        assertTrue(session.calls.contains("ADVERT_SKIP 10500"));
        assertTrue(controller.getPosition() >= 10_500_000L);
    }

    @Test
    public void seekingPastAnAdBreakStopsAtItsStart() {
        Session session = open(new YospacePlugin.MetadataBuilder(false, "asset").get());
        session.adBreaks.add(new AdBreak(6000, 2000, List.of(advert("ad1", 6000, 2000, -1))));
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing);

        // 12,000,000 microseconds is 12 s, past the break at 6000 ms, so the seek is expected to
        // stop at the break's start and play the advert.
        controller.setPosition(12_000_000L);

        Idle.until(() -> ads.events.contains("started ad1"));
        assertTrue(session.calls.contains("SEEK 6000"));
    }

    @Test
    public void seekingForwardPassesAnUnwatchedBreakBehindThePlayhead() {
        List<AdBreak> timeline = List.of(new AdBreak(1000, 2000, List.of(advert("ad1", 1000, 2000, -1))));
        // The only break ends at 3000 ms and lies behind the current position of 10000 ms, so the
        // target of 20000 comes back unchanged.
        assertEquals(20000, new YospacePlaybackPolicy().willSeekTo(20000, timeline, 10000));
    }

    @Test
    public void failedSessionEndsPlaybackWithItsResultCode() {
        Session.createState = Session.SessionState.FAILED;
        open(new YospacePlugin.MetadataBuilder(false, "asset").get());

        Idle.until(() -> !fatalErrors.isEmpty());

        // A failed session ends playback with error type 7, and the session's result code, -1
        // here, is attached under the plugin's result code key.
        assertEquals(7, fatalErrors.get(0).getType());
        assertEquals(Integer.valueOf(-1), fatalErrors.get(0).getInteger(YospacePlugin.ERROR_DATA_RESULT_CODE));
    }

    @Test
    public void sessionWithoutAnalyticsPlaysOnOrFailsAsTheMetadataSays() {
        Session.createState = Session.SessionState.NO_ANALYTICS;
        Session session = open(new YospacePlugin.MetadataBuilder(false, "asset").get());
        // Without analytics the session is shut down, yet playback still reaches Playing on the
        // manifest from that session.
        Idle.until(() -> session.calls.contains("shutdown"));
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing);
        assertEquals("yospace.session=" + session.number, manifestQuery());

        // Releasing and reopening on the same controller shows that the FAIL behaviour turns the
        // same session state into a type 7 fatal error.
        controller.release();
        open(new YospacePlugin.MetadataBuilder(false, "asset")
                .noAnalyticsBehavior(YospacePlugin.NoAnalyticsBehavior.FAIL).get());
        Idle.until(() -> !fatalErrors.isEmpty());
        assertEquals(7, fatalErrors.get(0).getType());
    }

    @Test
    public void contentWithoutYospaceMetadataPlaysUnchanged() {
        int before = Session.created.size();
        controller.open(new PlayerConfig.Builder(server.url("/a.m3u8")).get());

        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing);
        // Content opened without Yospace metadata creates no session and requests the manifest
        // with no query added.
        assertEquals(before, Session.created.size());
        assertNull(manifestQuery());
    }
}
