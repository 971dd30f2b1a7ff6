/*
 * Opens one DASH manifest, with three video representations, English and German audio and a French
 * WebVTT subtitle, through a controller taken from a PlayerView built on the Robolectric
 * application. Each test then waits, through open, until a video quality is selected before
 * checking the listed tracks and qualities. A TrackSelectionListener added in setUp records each
 * quality change as "id/reason" and each subtitle change. Between them the tests cover manual
 * selection, preferred languages, side-loaded subtitles, viewport and size filters, model filters,
 * and an ABR selection that drops to a lower quality. That last test reaches the selection's
 * bandwidth meter by reflection and feeds it a slow transfer.
 */
package com.branovex.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.net.Uri;

import com.branovex.android.SdkTestSupport;
import com.branovex.android.player.filter.PlayerModelFilter;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.MutableVideoTrack;
import com.branovex.android.player.models.SideloadedTrack;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.MimeTypes;
import com.branovex.media3.common.Timeline;
import com.branovex.media3.common.TrackGroup;
import com.branovex.media3.datasource.DataSource;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.datasource.FileDataSource;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.media3.exoplayer.source.chunk.MediaChunkIterator;
import com.branovex.testing.Idle;
import com.branovex.testing.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** Tracks of a DASH stream: qualities, audio and subtitles, selecting them, side-loading, filters and ABR. */
@RunWith(RobolectricTestRunner.class)
public class TracksTest {

    /**
     * timescale 1000 and duration 2000 make 2-second segments, five over the 10-second
     * presentation; $RepresentationID$ gives paths per representation such as v2/1.m4s, and both
     * video and audio sets share this template.
     */
    private static final String SEGMENTS = "<SegmentTemplate timescale=\"1000\" duration=\"2000\" "
            + "initialization=\"$RepresentationID$/i.mp4\" media=\"$RepresentationID$/$Number$.m4s\"/>";
    /**
     * Tests compare ids in manifest order: v1, v2, v3 by rising size and bandwidth, then a_en
     * before a_de; the subtitle BaseURL fr.vtt resolves against the manifest URL to /fr.vtt.
     */
    static final String MPD = "<?xml version=\"1.0\"?>"
            + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT10S\""
            + " minBufferTime=\"PT2S\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\"><Period id=\"p0\">"
            + "<AdaptationSet mimeType=\"video/mp4\" contentType=\"video\">" + SEGMENTS
            + "<Representation id=\"v1\" codecs=\"avc1.42c01e\" width=\"640\" height=\"360\" bandwidth=\"800000\"/>"
            + "<Representation id=\"v2\" codecs=\"avc1.42c01f\" width=\"1280\" height=\"720\" bandwidth=\"2500000\"/>"
            + "<Representation id=\"v3\" codecs=\"avc1.640028\" width=\"1920\" height=\"1080\" bandwidth=\"5000000\"/>"
            + "</AdaptationSet>"
            + "<AdaptationSet mimeType=\"audio/mp4\" contentType=\"audio\" lang=\"en\">" + SEGMENTS
            + "<Representation id=\"a_en\" codecs=\"mp4a.40.2\" audioSamplingRate=\"48000\" bandwidth=\"128000\"/>"
            + "</AdaptationSet>"
            + "<AdaptationSet mimeType=\"audio/mp4\" contentType=\"audio\" lang=\"de\">" + SEGMENTS
            + "<Representation id=\"a_de\" codecs=\"mp4a.40.2\" audioSamplingRate=\"48000\" bandwidth=\"128000\"/>"
            + "</AdaptationSet>"
            + "<AdaptationSet mimeType=\"text/vtt\" contentType=\"text\" lang=\"fr\">"
            + "<Representation id=\"s_fr\" bandwidth=\"1000\"><BaseURL>fr.vtt</BaseURL></Representation>"
            + "</AdaptationSet></Period></MPD>";
    /**
     * With the default viewport filter only v1 survives on this screen (see
     * videoFiltersDropQualities), so tests that need all three qualities turn it off.
     */
    private static final VideoFilterConfiguration NO_VIEWPORT_FILTER =
            new VideoFilterConfiguration.Builder().enableViewportFilter(false).get();

    private LocalServer server;
    private PlayerController controller;
    /**
     * Written from listener callbacks and read by polling waits; CopyOnWriteArrayList lets both
     * happen without locking.
     */
    private final List<String> qualityEvents = new CopyOnWriteArrayList<>();
    private final List<SubtitleTrack> subtitleEvents = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.initBehindLicence(RuntimeEnvironment.getApplication());
        // /fr.vtt backs both the manifest subtitle and the track added by addSubtitleTrack;
        // /en.vtt is only used by the side-loaded English track.
        server = new LocalServer().serve("/a.mpd", "application/dash+xml", MPD)
                .serve("/fr.vtt", "text/vtt", "WEBVTT\n")
                .serve("/en.vtt", "text/vtt", "WEBVTT\n");
        // The view is never attached to an activity; only its controller is kept.
        controller = new PlayerView(RuntimeEnvironment.getApplication()).getPlayerController();
        controller.addTrackSelectionListener(new TrackSelectionListener() {
            @Override
            public void onVideoQualitySelectionChanged(VideoTrackQuality quality, int reason, String data,
                                                       long bufferSize, long bitrateEstimate) {
                // An entry looks like "v1/" followed by the reason, e.g. SELECTION_REASON_INITIAL
                // for the first pick.
                qualityEvents.add(quality.getId() + "/" + reason);
            }

            @Override
            public void onVideoTrackChanged(VideoTrack videoTrack) {
            }

            @Override
            public void onAudioTrackChanged(AudioTrack audioTrack) {
            }

            @Override
            public void onSubtitleTrackChanged(SubtitleTrack subtitleTrack) {
                subtitleEvents.add(subtitleTrack);
            }
        });
    }

    @After
    public void tearDown() {
        controller.release();
        server.close();
        SdkTestSupport.reset();
    }

    /**
     * Returns only once a video quality exists, so every test's assertions run after the initial
     * selection.
     */
    private void open(PlayerConfig.Builder config) {
        controller.open(config.get());
        Idle.until(() -> controller.getVideoQuality() != null);
    }

    /**
     * Qualities are read through VideoTrackQuality; every other item must be a Track, or the cast
     * throws ClassCastException.
     */
    static List<String> ids(List<?> items) {
        List<String> ids = new ArrayList<>();
        for (Object item : items) {
            ids.add(item instanceof VideoTrackQuality ? ((VideoTrackQuality) item).getId()
                    : ((com.branovex.android.player.models.Track) item).getId());
        }
        return ids;
    }

    @Test
    public void manifestTracksAreListedAndSelectable() {
        open(new PlayerConfig.Builder(server.url("/a.mpd")).videoFilterConfiguration(NO_VIEWPORT_FILTER));
        assertEquals(List.of("v1", "v2", "v3"), ids(controller.getVideoQualities()));
        assertEquals(List.of("a_en", "a_de"), ids(controller.getAudioTracks()));
        assertEquals(List.of("s_fr"), ids(controller.getSubtitleTracks()));
        assertEquals("v1", controller.getVideoQuality().getId());
        assertEquals("a_en", controller.getAudioTrack().getId());
        // the quality reported to the listener is the one that plays
        Idle.until(() -> !qualityEvents.isEmpty());
        // The first listener event names v1, the quality selected at start.
        assertEquals("v1/" + C.SELECTION_REASON_INITIAL, qualityEvents.get(0));

        // Index 1 is German audio, index 0 the only subtitle, index 2 is v3 at 1920x1080.
        controller.setAudioTrack(controller.getAudioTracks().get(1));
        controller.setSubtitleTrack(controller.getSubtitleTracks().get(0));
        controller.setVideoQuality(controller.getVideoQualities().get(2));
        Idle.until(() -> "v3".equals(controller.getVideoQuality().getId()));
        assertEquals("a_de", controller.getAudioTrack().getId());
        assertEquals("s_fr", controller.getSubtitleTrack().getId());
        // The mode as returned after a manual quality choice is -2; after setVideoQuality(null)
        // below it is -1.
        assertEquals(-2, controller.getVideoQualityMode());
        // The listener reports v3 with SELECTION_REASON_MANUAL once the switch has taken place.
        Idle.until(() -> qualityEvents.contains("v3/" + C.SELECTION_REASON_MANUAL));

        controller.setVideoQuality(null);
        assertEquals(-1, controller.getVideoQualityMode());
    }

    @Test
    public void preferredLanguagesChooseTheInitialTracks() {
        // The preferences override manifest order, where English audio comes first and no subtitle
        // is selected by default.
        open(new PlayerConfig.Builder(server.url("/a.mpd")).preferredAudioLanguage("de").preferredTextLanguage("fr"));
        assertEquals("a_de", controller.getAudioTrack().getId());
        assertEquals("s_fr", controller.getSubtitleTrack().getId());
    }

    @Test
    public void sideloadedSubtitlesJoinTheManifestTracks() {
        // Subtitles are added two ways, through the config's side-loaded list and through
        // addSubtitleTrack before open; with the manifest's s_fr that makes three tracks.
        ArrayList<SideloadedTrack> sideloaded = new ArrayList<>();
        sideloaded.add(new SideloadedTrack.SubtitleBuilder().url(server.url("/en.vtt")).mimeType("text/vtt")
                .language("en").label("English").get());
        controller.addSubtitleTrack(server.url("/fr.vtt"), "text/vtt", "fr", "Extra");
        open(new PlayerConfig.Builder(server.url("/a.mpd")).sideloadedTracks(sideloaded));
        List<SubtitleTrack> tracks = controller.getSubtitleTracks();
        assertEquals(3, tracks.size());
        // Matched by language because two tracks are French.
        SubtitleTrack english = tracks.stream().filter(t -> "en".equals(t.getLanguage())).findFirst().get();
        assertTrue(english.getSideloaded());
        controller.setSubtitleTrack(english);
        Idle.until(() -> !subtitleEvents.isEmpty());
        // The listener receives the side-loaded track with its own URL.
        assertEquals(server.url("/en.vtt"), subtitleEvents.get(0).getUrl());
    }

    @Test
    public void videoFiltersDropQualities() {
        // by default qualities larger than the screen (320x470 here) are dropped
        open(new PlayerConfig.Builder(server.url("/a.mpd")));
        assertEquals(List.of("v1"), ids(controller.getVideoQualities()));
        // A 1280x720 limit admits v1 and v2 but not v3 at 1920x1080; the list is updated
        // asynchronously, hence the wait.
        controller.setMaxVideoSizeFilter(new Point(1280, 720));
        Idle.until(() -> controller.getVideoQualities().size() == 2);
        assertEquals(List.of("v1", "v2"), ids(controller.getVideoQualities()));
    }

    @Test
    public void playerModelFiltersRemoveTracksAndQualities() {
        // Added before open; the video callback removes qualities above 3,000,000 bps, which drops
        // v3 at 5,000,000, and the audio callback drops the German track.
        controller.addPlayerModelFilter(new PlayerModelFilter() {
            @Override
            public void onVideoTracks(Set<MutableVideoTrack> videoTracks) {
                for (MutableVideoTrack track : videoTracks) {
                    track.getQualities().removeIf(q -> q.getBitrate() > 3_000_000);
                }
            }

            @Override
            public void onAudioTracks(List<AudioTrack> audioTracks) {
                audioTracks.removeIf(t -> "de".equals(t.getLanguage()));
            }
        });
        open(new PlayerConfig.Builder(server.url("/a.mpd")).videoFilterConfiguration(NO_VIEWPORT_FILTER));
        assertEquals(List.of("v1", "v2"), ids(controller.getVideoQualities()));
        assertEquals(List.of("a_en"), ids(controller.getAudioTracks()));
    }

    @Test
    public void commonAbrPicksTheQualityTheBandwidthAllows() {
        // With a 3,000,000 bps initial cap the highest quality at or below it is v2 at 2,500,000;
        // v3 at 5,000,000 is skipped.
        open(new PlayerConfig.Builder(server.url("/a.mpd")).videoFilterConfiguration(NO_VIEWPORT_FILTER)
                .abrConfiguration(new AbrConfiguration.Builder().method(4).maxInitialBitrate(3_000_000).get()));
        assertEquals("v2", controller.getVideoQuality().getId());
    }

    @Test
    public void commonAbrAbortIsTakenByTheSelectionEnabledNow() throws Exception {
        open(new PlayerConfig.Builder(server.url("/a.mpd")).videoFilterConfiguration(NO_VIEWPORT_FILTER)
                .abrConfiguration(new AbrConfiguration.Builder().method(4).maxInitialBitrate(3_000_000).get()));
        // Two formats are built by hand, 800,000 and 2,500,000 bps peak, so selections can be
        // driven without the player.
        TrackGroup group = new TrackGroup(
                new Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).setWidth(640).setHeight(360).setPeakBitrate(800_000).build(),
                new Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).setWidth(1280).setHeight(720).setPeakBitrate(2_500_000).build());
        VideoTrackSelection.Factory factory = new VideoTrackSelection.Factory(controller, null);
        MediaSource.MediaPeriodId periodId = new MediaSource.MediaPeriodId(0);
        // The first selection is enabled and disabled again before the second is made, so the
        // second is the one enabled when the meter reports.
        VideoTrackSelection first = factory.createTrackSelection(group, periodId, Timeline.EMPTY, 0, 1);
        first.enable();
        first.disable();
        VideoTrackSelection second = factory.createTrackSelection(group, periodId, Timeline.EMPTY, 0, 1);
        second.enable();
        // With no bandwidth measured yet the 2,500,000 format is chosen, as it is within the
        // 3,000,000 cap.
        second.updateSelectedTrack(0, 0, C.TIME_UNSET, List.of(), new MediaChunkIterator[0]);
        assertEquals(2_500_000, second.getSelectedFormat().peakBitrate);

        // getBandwidthMeter is not public, so it is reached by reflection.
        Method getMeter = VideoTrackSelection.class.getDeclaredMethod("getBandwidthMeter");
        getMeter.setAccessible(true);
        BranovexBandwidthMeter meter = (BranovexBandwidthMeter) getMeter.invoke(second);
        // The FileDataSource is never opened; it only identifies the transfer to the meter, and
        // the DataSpec declares a 10,000,000-byte segment on v2.
        DataSource source = new FileDataSource();
        DataSpec segment = new DataSpec(Uri.parse(server.url("/v2/1.m4s")), 0, 10_000_000);
        meter.onTransferStart(source, segment, true);
        Idle.forMs(2000);
        // 200,000 bytes after about 2000 ms is 1,600,000 bits in 2 s, about 800,000 bps, well
        // below the 2,500,000 the current format needs.
        meter.onBytesTransferred(source, segment, true, 200_000);
        Idle.forMs(20);
        second.updateSelectedTrack(0, 0, C.TIME_UNSET, List.of(), new MediaChunkIterator[0]);

        // After the slow transfer the selection reports reason 10100 and falls back to the 800,000
        // format.
        assertEquals(10100, second.getSelectionReason());
        assertEquals(800_000, second.getSelectedFormat().peakBitrate);
    }
}
