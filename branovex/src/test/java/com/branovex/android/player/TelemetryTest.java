/*
 * Plays DASH content from a local server in a Robolectric activity and checks what an app is told
 * about it, through listeners and through controller getters. The first test records manifest and
 * video loads as strings through record, waits for the first failed load and compares the whole
 * sequence, the single video format change, the player state and the buffer figures. The second
 * test serves only a manifest with a video and an English subtitle set, turns off segment retries
 * and checks that the failing subtitle init segment yields one download warning.
 */
package com.branovex.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.SdkTestSupport;
import com.branovex.android.network.NetworkConfiguration;
import com.branovex.android.network.RetryConfiguration;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.exceptions.DownloadException;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.datasource.DataSpec;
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
import java.util.Map;

/** What an app reads about loads, formats and buffers while a DASH stream plays. */
@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {

    /**
     * Serves only the paths registered in each test; unregistered paths such as /v1/2.m4s and
     * /t/i.mp4 answer with status 404, which both tests rely on.
     */
    private LocalServer server;
    private PlayerController controller;
    /** Loads of the manifest and the video track: "event dataType trackType path [bytes|status attempt/max]". */
    private final List<String> loads = new ArrayList<>();
    /**
     * Filled together with videoQualities in onVideoFormatChange, so index i of both lists belongs
     * to the same change.
     */
    private final List<Format> videoFormats = new ArrayList<>();
    private final List<VideoTrackQuality> videoQualities = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // setup() takes the activity through its start lifecycle so the PlayerView below can be
        // attached as its content.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Done before the PlayerView is built and undone by SdkTestSupport.reset in tearDown, so
        // each test starts from a fresh initialisation.
        SdkTestSupport.initBehindLicence(activity);
        server = new LocalServer();
        PlayerView view = new PlayerView(activity);
        activity.setContentView(view);
        view.prepareSurface();
        controller = view.getPlayerController();
    }

    @After
    public void tearDown() {
        // The controller goes first, then the server, then the SDK state, so that the next test's
        // setUp starts from init again.
        controller.destroy();
        server.close();
        SdkTestSupport.reset();
    }

    /**
     * Keeps only the manifest and loads under /v1/, so other requests never enter loads; detail is
     * empty or starts with a space, so a completed manifest load of 1385 bytes becomes
     * "completed", its data type, "-1 /a.mpd 1385".
     */
    private void record(String event, DataSpec dataSpec, int dataType, int trackType, String detail) {
        String path = dataSpec.uri.getPath();
        if (path.equals("/a.mpd") || path.startsWith("/v1/")) {
            loads.add(event + " " + dataType + " " + trackType + " " + path + detail);
        }
    }

    @Test
    public void listenersReportLoadsFormatAndFailingSegmentWhileGettersReadTheBuffer() {
        server.serve("/a.mpd", "application/dash+xml", Streams.DASH_VOD);
        server.serve("/v1/i.mp4", 200, "video/mp4", new byte[700], Map.of());
        server.serve("/v1/1.m4s", 200, "video/mp4", new byte[1000], Map.of());
        controller.addStreamingEventListener(new AbstractStreamingEventListener() {
            @Override
            public void onLoadStarted(@NonNull DataSpec dataSpec, int dataType, int trackType, int reason,
                    @Nullable Format format, long startMs, long endMs, int attempt, int maxAttempts,
                    Map<String, List<String>> headers) {
                record("started", dataSpec, dataType, trackType, "");
            }

            @Override
            public void onLoadCompleted(@NonNull DataSpec dataSpec, int dataType, int trackType, int reason,
                    @Nullable Format format, long startMs, long endMs, long elapsedRealtimeMs, long bytesLoaded,
                    long loadDurationMs, int attempt, int maxAttempts, Map<String, List<String>> headers) {
                record("completed", dataSpec, dataType, trackType, " " + bytesLoaded);
            }

            @Override
            public void onLoadError(@NonNull DataSpec dataSpec, int dataType, int trackType, int reason,
                    @Nullable Format format, long startMs, long endMs, long elapsedRealtimeMs, long bytesLoaded,
                    long loadDurationMs, int attempt, int maxAttempts, Map<String, List<String>> headers,
                    @Nullable DownloadException exception) {
                // Detail for a failure is " status attempt/max", so the first of three allowed
                // attempts at a 404 segment gives " 404 1/3".
                record("error", dataSpec, dataType, trackType,
                        " " + exception.getStatusCode() + " " + attempt + "/" + maxAttempts);
            }
        });
        controller.addFormatChangeListener(new FormatChangeListener() {
            @Override
            public void onVideoFormatChange(@NonNull Format format, int reason, long songTime,
                    @Nullable VideoTrackQuality quality) {
                videoFormats.add(format);
                videoQualities.add(quality);
            }

            @Override
            public void onAudioFormatChange(@NonNull Format format, int reason, long songTime) {
            }

            @Override
            public void onSubtitleFormatChange(@NonNull Format format, int reason, long songTime) {
            }
        });

        controller.open(new PlayerConfig.Builder(server.url("/a.mpd")).get());
        // Stops at the first error line, which comes from the unserved second segment; later
        // retries are not awaited.
        Idle.until(() -> loads.stream().anyMatch(load -> load.startsWith("error")));

        int manifest = C.DATA_TYPE_MANIFEST;
        int init = C.DATA_TYPE_MEDIA_INITIALIZATION;
        int media = C.DATA_TYPE_MEDIA;
        // Order matters: manifest, init segment, first media segment, then the second media
        // segment failing on attempt 1 of 3 with 404.
        assertEquals(List.of("started " + manifest + " -1 /a.mpd", "completed " + manifest + " -1 /a.mpd 1385",
                "started " + init + " 0 /v1/i.mp4", "completed " + init + " 0 /v1/i.mp4 700",
                "started " + media + " 0 /v1/1.m4s", "completed " + media + " 0 /v1/1.m4s 1000",
                "started " + media + " 0 /v1/2.m4s", "error " + media + " 0 /v1/2.m4s 404 1/3"), loads);
        // One representation plays, so a single format change is expected, at 500000 bps and 640
        // pixels wide.
        assertEquals(1, videoFormats.size());
        assertEquals(500000, videoFormats.get(0).bitrate);
        assertNotNull(videoQualities.get(0));
        assertEquals(640, videoQualities.get(0).getWidth());
        assertEquals(PlayerController.State.Playing, controller.getPlayerState());
        assertTrue(controller.getBitrateEstimate() > 0);
        long bufferUs = controller.getBufferSizeTime();
        // Buffered time must be positive and at most 60,000,000 less the current position as
        // returned by getPosition.
        assertTrue(bufferUs > 0 && bufferUs <= 60_000_000 - controller.getPosition());
    }

    @Test
    public void failingSubtitleInitSegmentEndsInAWarningAfterItsLastAttempt() {
        // Static 20-second presentation; SegmentTemplate duration 2 with no timescale gives
        // 2-second segments; video requests go under v/ and subtitles under t/, neither of which
        // is served.
        String mpd = "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT20S\">"
                + "<Period><AdaptationSet mimeType=\"video/mp4\" contentType=\"video\">"
                + "<SegmentTemplate duration=\"2\" initialization=\"v/i.mp4\" media=\"v/$Number$.m4s\"/>"
                + "<Representation id=\"1\" bandwidth=\"500000\" width=\"640\" height=\"360\" codecs=\"avc1.64001e\"/>"
                + "</AdaptationSet><AdaptationSet mimeType=\"application/mp4\" contentType=\"text\" lang=\"en\">"
                + "<SegmentTemplate duration=\"2\" initialization=\"t/i.mp4\" media=\"t/$Number$.m4s\"/>"
                + "<Representation id=\"t\" bandwidth=\"1000\" codecs=\"stpp\"/></AdaptationSet></Period></MPD>";
        server.serve("/s.mpd", "application/dash+xml", mpd);
        // Seen from StreamPlaybackTest collects the errors passed to the player listener.
        StreamPlaybackTest.Seen seen = new StreamPlaybackTest.Seen();
        controller.addPlayerListener(seen);

        // The English preference selects the subtitle set so its init segment is requested;
        // DEFAULT_NO_RETRIES_CONFIGURATION means each failing segment request is made once.
        controller.open(new PlayerConfig.Builder(server.url("/s.mpd")).preferredTextLanguage("en")
                .networkConfiguration(new NetworkConfiguration.Builder()
                        .segmentsRetryConfiguration(RetryConfiguration.DEFAULT_NO_RETRIES_CONFIGURATION).get())
                .get());
        Idle.until(() -> !seen.errors.isEmpty());
        // The extra 100 ms gives a second error the chance to arrive before the count is checked.
        Idle.forMs(100);

        // The video init segment is requested exactly once, since retries are off.
        assertEquals(1, server.count("/v/i.mp4"));
        assertEquals(1, seen.errors.size());
        // The only error must be the subtitle one: a warning of download type whose URL is
        // /t/i.mp4 and whose HTTP code is 404.
        BranovexPlayerException warning = seen.errors.get(0);
        assertEquals(BranovexPlayerException.SEVERITY_WARNING, warning.getSeverity());
        assertEquals(BranovexPlayerException.TYPE_DOWNLOAD_WARNING, warning.getType());
        assertEquals(server.url("/t/i.mp4"), warning.getString(BranovexPlayerException.URL));
        assertEquals(Integer.valueOf(404), warning.getInteger(BranovexPlayerException.HTTP_CODE));
    }
}
