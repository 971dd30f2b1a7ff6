/*
 * Drives the controller against live and static manifests from a local server and checks timing,
 * listeners and metadata. liveMpd builds a dynamic MPD whose availability start is two minutes
 * before the call, so with a 60 s time-shift window and a 20 s delay the window covers roughly 60
 * to 120 s of media, and playback opens 40 s into it. Five tests open that manifest through
 * openLive and read positions in microseconds with one or two seconds of tolerance. A catch-up
 * listener registered in setUp records started, ended and seek callbacks as strings in events,
 * which the catch-up tests compare in order. The last two tests use a static DASH manifest with
 * callback events and an HLS VOD playlist with a date range.
 */
package com.branovex.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branovex.android.SdkTestSupport;
import com.branovex.android.player.models.Timeline;
import com.branovex.android.player.models.hls.HlsDateRange;
import com.branovex.android.player.models.mpd.EventMessage;
import com.branovex.testing.Idle;
import com.branovex.testing.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Live DASH windows, seeking to the live edge, catch-up, timeline listeners, event streams and HLS date ranges. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {

    /**
     * 2000 at timescale 1000 gives 2 s segments, numbered through $Number$, which is why most
     * position checks allow 2 s of slack.
     */
    private static final String VIDEO = "<AdaptationSet mimeType=\"video/mp4\" contentType=\"video\"><SegmentTemplate"
            + " timescale=\"1000\" duration=\"2000\" initialization=\"$RepresentationID$/i.mp4\""
            + " media=\"$RepresentationID$/$Number$.m4s\"/><Representation id=\"v1\" codecs=\"avc1.42c01e\""
            + " width=\"640\" height=\"360\" bandwidth=\"800000\"/></AdaptationSet>";

    /** A live MPD of these periods that began two minutes ago: a 60 s window, 20 s presentation delay, reloaded every 2 s. */
    private static String liveMpd(String periods) {
        // Computed at call time, so a manifest built later for a reload also starts two minutes
        // before its own build.
        String ast = Instant.ofEpochMilli(System.currentTimeMillis() - 120_000).toString();
        return "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"dynamic\""
                + " availabilityStartTime=\"" + ast + "\" timeShiftBufferDepth=\"PT60S\""
                + " suggestedPresentationDelay=\"PT20S\" minimumUpdatePeriod=\"PT2S\" minBufferTime=\"PT2S\""
                + " profiles=\"urn:mpeg:dash:profile:isoff-live:2011\">" + periods + "</MPD>";
    }

    /** One period with an event at 70 s. */
    private static String eventPeriod(String eventId) {
        // presentationTime 70000 over timescale 1000 is 70 s, inside the 60 to 120 s window; the
        // id parameter lets a reload swap the event.
        return "<Period id=\"p0\" start=\"PT0S\"><EventStream schemeIdUri=\"urn:test:ev\" value=\"1\" timescale=\"1000\">"
                + "<Event presentationTime=\"70000\" duration=\"5000\" id=\"" + eventId + "\">hello</Event></EventStream>"
                + VIDEO + "</Period>";
    }

    private LocalServer server;
    private PlayerController controller;
    /**
     * Copy-on-write, so listener callbacks can append while the test compares the whole list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.initBehindLicence(RuntimeEnvironment.getApplication());
        // serve returns the server, so the default live manifest with event 7 is registered in the
        // same expression.
        server = new LocalServer().serve("/live.mpd", "application/dash+xml", liveMpd(eventPeriod("7")));
        controller = new PlayerView(RuntimeEnvironment.getApplication()).getPlayerController();
        controller.addCatchupListener(new CatchupListener() {
            @Override
            public void onCatchupStarted(float speed) {
                events.add("started " + speed);
            }

            @Override
            public void onCatchupEnded() {
                events.add("ended");
            }

            @Override
            public void onCatchupSeek(CatchupConfiguration.Type type) {
                events.add("seek " + type);
            }
        });
    }

    @After
    public void tearDown() {
        controller.release();
        server.close();
        SdkTestSupport.reset();
    }

    private void openLive(CatchupConfiguration catchup) {
        controller.open(new PlayerConfig.Builder(server.url("/live.mpd"))
                .liveConfiguration(new LiveConfiguration.Builder().catchupConfiguration(catchup).get()).get());
        // Waits only for Playing; these tests register no error listener.
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing);
    }

    @Test
    public void liveWindowStartsBehindTheEdgeAndSeeksToIt() {
        openLive(null);
        assertTrue(controller.isLive());
        // Duration is the 60 s window and the latency is 20 000 ms; the raw edge from
        // getLiveEdgeUs(false) sits at the window end.
        assertEquals(60_000_000, controller.getDuration(), 2_000_000);
        assertEquals(20_000, controller.getLiveEdgeLatency());
        assertEquals(60_000_000, controller.getLiveEdgeUs(false), 2_000_000);
        // playback starts the presentation delay behind the edge
        assertEquals(40_000_000, controller.getPosition(), 2_000_000);

        controller.setPosition(5_000_000);
        Idle.forMs(100);
        assertEquals(5_000_000, controller.getPosition(), 1_000_000);
        // getLiveEdgeUs() without the flag lands 40 s into the window, the delay short of the 60 s
        // raw edge, matching the opening position.
        controller.setPosition(controller.getLiveEdgeUs());
        Idle.forMs(100);
        assertEquals(40_000_000, controller.getPosition(), 2_000_000);
    }

    @Test
    public void catchupSpeedsUpUntilCloseToTheEdge() {
        openLive(new CatchupConfiguration.Builder(CatchupConfiguration.TimeReference.MEDIA_END)
                .speed(2_000, 6_000, 0, 1.5f).get());
        // One second in, catch-up has already started at the configured 1.5 rate, since playback
        // opened 20 s behind the end.
        Idle.forMs(1_000);
        assertEquals(List.of("started 1.5"), events);
        assertEquals(1.5f, controller.getSpeed(), 0);
        // 20 s behind at 1.5x: within 2 s of the end after about 36 s
        Idle.forMs(40_000);
        // Exactly one end follows, and the speed returns to 1.
        assertEquals(List.of("started 1.5", "ended"), events);
        assertEquals(1f, controller.getSpeed(), 0);
    }

    @Test
    public void catchupSeeksToTheLowerThreshold() {
        openLive(new CatchupConfiguration.Builder(CatchupConfiguration.TimeReference.MEDIA_END)
                .seek(3_000, 10_000).get());
        Idle.forMs(1_000);
        // Only a seek callback fires here, with no speed change.
        assertEquals(List.of("seek SEEK"), events);
        // The jump puts playback 3 s before the window end: from 40 s to about 60 − 3 = 57 s.
        assertEquals(controller.getDuration() - 3_000_000, controller.getPosition(), 1_000_000);
    }

    @Test
    public void timelineAndEventStreamListenersFollowManifestUpdates() {
        List<Timeline> timelines = new CopyOnWriteArrayList<>();
        List<Timeline.Period> periods = new CopyOnWriteArrayList<>();
        List<String> eventChanges = new CopyOnWriteArrayList<>();
        List<Integer> streamLists = new CopyOnWriteArrayList<>();
        // All listeners are added before open, so the first timeline, period and event callbacks
        // are captured.
        controller.addTimelineChangedListener(timelines::add);
        controller.addPeriodChangedListener(periods::add);
        controller.addEventMessagesListener((config, added, removed, updated) ->
                eventChanges.add(ids(added) + "-" + ids(removed)));
        // Records the size of each reported event stream list; the period here has one stream.
        controller.addEventStreamListListener((streams, oldPeriod) -> streamLists.add(streams.size()));
        openLive(null);

        Timeline.Window window = timelines.get(0).getWindow(0);
        assertTrue(window.isDynamic());
        assertEquals("urn:test:ev", window.getPeriods().get(0).getEventStreams().get(0).getSchemeIdUri());
        assertEquals("p0", periods.get(0).getId());
        assertEquals(List.of("[7]-[]"), eventChanges);
        assertEquals(1, (int) streamLists.get(0));

        // the next reload replaces event 7 by event 8
        server.serve("/live.mpd", "application/dash+xml", liveMpd(eventPeriod("8")));
        // 2.5 s is past the 2 s minimumUpdatePeriod, so at least one reload can see the new
        // manifest before the wait for the second change.
        Idle.forMs(2_500);
        Idle.until(() -> eventChanges.size() == 2);
        assertEquals("[8]-[7]", eventChanges.get(1));
        // Reloads also produce further timeline callbacks.
        assertTrue(timelines.size() > 1);
    }

    @Test
    public void liveWindowBeginningInTheSecondPeriod() {
        List<Timeline.Period> periods = new CopyOnWriteArrayList<>();
        controller.addPeriodChangedListener(periods::add);
        // Period a starts at 0 s and b at 50 s; both reuse the same video adaptation set.
        server.serve("/live.mpd", "application/dash+xml", liveMpd("<Period id=\"a\" start=\"PT0S\">" + VIDEO
                + "</Period><Period id=\"b\" start=\"PT50S\">" + VIDEO + "</Period>"));
        openLive(null);

        // the window begins 60 s into period a, so period b starts 10 s before it
        Timeline.Window window = controller.getTimeline().getWindow(0);
        assertEquals(60_000_000, window.getPositionInFirstPeriodUs(), 2_000_000);
        assertEquals("a", window.getPeriods().get(0).getId());
        assertEquals("b", window.getPeriods().get(1).getId());
        assertEquals(-10_000_000, window.getPeriods().get(1).getPositionInWindowUs(), 2_000_000);
        // playback starts 40 s into the window, in period b
        assertEquals("b", periods.get(periods.size() - 1).getId());
        assertEquals(40_000_000, controller.getPosition(), 2_000_000);
    }

    @Test
    public void manifestEventsReachTheListenersAndTheDashCallbackAtTheirTime() {
        // Static 20 s presentation with two callback-scheme events: event 1 runs from 2 to 5 s
        // with a pause: payload, and event 2 runs from 6 to 7 s with a plain URL.
        server.serve("/events.mpd", "application/dash+xml", "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\""
                + " type=\"static\" mediaPresentationDuration=\"PT20S\" minBufferTime=\"PT2S\"><Period id=\"p0\">"
                + "<EventStream schemeIdUri=\"urn:mpeg:dash:event:callback\" timescale=\"1000\">"
                + "<Event presentationTime=\"2000\" duration=\"3000\" id=\"1\">pause:" + server.url("/paused") + "</Event>"
                + "<Event presentationTime=\"6000\" duration=\"1000\" id=\"2\">" + server.url("/callback") + "</Event>"
                + "</EventStream>" + VIDEO + "</Period></MPD>");
        List<String> heard = new CopyOnWriteArrayList<>();
        // Assumes the first metadata entry is an emsg EventMessage and records its id.
        controller.addMetadataListener(entries -> heard.add("metadata "
                + ((com.branovex.media3.extractor.metadata.emsg.EventMessage) entries.get(0)).id));
        controller.addEventStreamListener(new EventStreamListener() {
            @Override
            public void onCueStart(EventMessage message) {
                // Positions are in microseconds; dividing by 1e6 and rounding gives whole seconds
                // to compare.
                heard.add("start " + message.id + " at " + Math.round(controller.getPosition() / 1e6));
            }

            @Override
            public void onCueEnd(EventMessage message) {
                heard.add("end " + message.id + " at " + Math.round(controller.getPosition() / 1e6));
            }
        });
        controller.open(new PlayerConfig.Builder(server.url("/events.mpd")).enableDashEventCallback(true).get());
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing);
        Idle.forMs(1_500);
        // After 1.5 s of play, the first event at 2 s has not been reached.
        assertEquals(List.of(), heard);
        Idle.forMs(5_000);
        // At about 6.5 s both events have started, and only event 1, ending at 5 s, has ended;
        // event 2 ends at 7 s, after this check. Each start is preceded by its metadata entry.
        assertEquals(List.of("metadata 1", "start 1 at 2", "end 1 at 5", "metadata 2", "start 2 at 6"), heard);
        // event 2 is a callback to the server; event 1 one that waits for a pause
        Idle.until(() -> server.requests.stream().anyMatch(r -> r.path.equals("/callback")));
        assertFalse(server.requests.stream().anyMatch(r -> r.path.equals("/paused")));
    }

    /**
     * Collects ids in iteration order, giving the list form used by the event message listener.
     */
    private static List<Long> ids(java.util.Collection<EventMessage> messages) {
        List<Long> ids = new ArrayList<>();
        for (EventMessage m : messages) {
            ids.add(m.id);
        }
        return ids;
    }

    @Test
    public void hlsDateRangesReachTheTimeline() {
        server.serve("/media.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-VERSION:6\n"
                + "#EXT-X-TARGETDURATION:4\n#EXT-X-PLAYLIST-TYPE:VOD\n"
                + "#EXT-X-PROGRAM-DATE-TIME:2024-01-01T00:00:00.000Z\n"
                + "#EXT-X-DATERANGE:ID=\"ad1\",CLASS=\"com.test.ad\",START-DATE=\"2024-01-01T00:00:04.000Z\",DURATION=4.0\n"
                + "#EXTINF:4.0,\ns1.ts\n#EXTINF:4.0,\ns2.ts\n#EXTINF:4.0,\ns3.ts\n#EXT-X-ENDLIST\n");
        controller.open(new PlayerConfig.Builder(server.url("/media.m3u8")).get());
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing);
        // ENDLIST and the VOD playlist type make this stream not live.
        assertFalse(controller.isLive());
        // The range starts 4 s after the program date time, at the start of s2.ts, and lasts 4 s;
        // it is read from period 0 of the timeline.
        List<HlsDateRange> ranges = controller.getTimeline().getPeriod(0).getDateRanges();
        assertEquals(1, ranges.size());
        assertEquals("ad1", ranges.get(0).id);
        assertEquals("com.test.ad", ranges.get(0).className);
        assertEquals(4.0, ranges.get(0).durationSec, 0);
    }
}
