/*
 * Robolectric tests that open DASH, HLS, Smooth Streaming and progressive content from a
 * LocalServer, plus one direct parse of DASH period base URLs. For each stream they check the
 * controller's state sequence, duration and track lists. Each playback test serves its manifest,
 * opens it through a PlayerConfig or a Bundle, and waits in awaitPlaying for Playing or an error.
 * It then compares the video qualities, audio and subtitles with what the manifest declares. Seen
 * and MPD are shared with the other player tests in this package.
 */
package com.branovex.android.player;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.branovex.android.SdkTestSupport;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.android.player.state.PlaybackState;
import com.branovex.media3.exoplayer.dash.manifest.DashManifest;
import com.branovex.testing.Idle;
import com.branovex.testing.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A TV-sized screen, so the viewport filter keeps the 720p quality. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-mdpi")
public class StreamPlaybackTest {

    /**
     * A static 30 s DASH manifest with two video representations (640x360 at 500000 and 1280x720
     * at 1500000), one English audio set and one German WebVTT text set, all in 2 s segments.
     * PlaybackControlTest inserts an AdaptationSet by replacing the space before the closing
     * Period tag, so that exact text must stay.
     */
    static final String MPD = "<?xml version=\"1.0\"?>\n"
            + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT30S\""
            + " minBufferTime=\"PT2S\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\">\n"
            + " <Period id=\"p0\" start=\"PT0S\">\n"
            + "  <AdaptationSet id=\"1\" contentType=\"video\" mimeType=\"video/mp4\">\n"
            + "   <SegmentTemplate timescale=\"1000\" duration=\"2000\" initialization=\"$RepresentationID$/init.mp4\""
            + " media=\"$RepresentationID$/$Number$.m4s\" startNumber=\"1\"/>\n"
            + "   <Representation id=\"v1\" bandwidth=\"500000\" width=\"640\" height=\"360\" codecs=\"avc1.4d401e\"/>\n"
            + "   <Representation id=\"v2\" bandwidth=\"1500000\" width=\"1280\" height=\"720\" codecs=\"avc1.4d401f\"/>\n"
            + "  </AdaptationSet>\n"
            + "  <AdaptationSet id=\"2\" contentType=\"audio\" mimeType=\"audio/mp4\" lang=\"en\">\n"
            + "   <SegmentTemplate timescale=\"1000\" duration=\"2000\" initialization=\"$RepresentationID$/init.mp4\""
            + " media=\"$RepresentationID$/$Number$.m4s\" startNumber=\"1\"/>\n"
            + "   <Representation id=\"a1\" bandwidth=\"128000\" codecs=\"mp4a.40.2\" audioSamplingRate=\"48000\"/>\n"
            + "  </AdaptationSet>\n"
            + "  <AdaptationSet id=\"3\" contentType=\"text\" mimeType=\"text/vtt\" lang=\"de\">\n"
            + "   <Representation id=\"t1\" bandwidth=\"1000\"><BaseURL>sub_de.vtt</BaseURL></Representation>\n"
            + "  </AdaptationSet>\n"
            + " </Period>\n"
            + "</MPD>\n";

    /**
     * An HLS master with the same two bitrates and resolutions, one English audio group and one
     * German subtitle group; both variants refer to both groups.
     */
    static final String HLS_MASTER = "#EXTM3U\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=YES,AUTOSELECT=YES,URI=\"a.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"sub\",NAME=\"Deutsch\",LANGUAGE=\"de\",AUTOSELECT=YES,URI=\"s.m3u8\"\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=500000,RESOLUTION=640x360,CODECS=\"avc1.4d401e,mp4a.40.2\",AUDIO=\"aud\",SUBTITLES=\"sub\"\n"
            + "v1.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=1500000,RESOLUTION=1280x720,CODECS=\"avc1.4d401f,mp4a.40.2\",AUDIO=\"aud\",SUBTITLES=\"sub\"\n"
            + "v2.m3u8\n";

    /**
     * Four 6 s segments make 24 s; this same text serves every variant and rendition playlist.
     */
    static final String HLS_MEDIA = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-PLAYLIST-TYPE:VOD\n"
            + "#EXTINF:6.0,\n1.ts\n#EXTINF:6.0,\n2.ts\n#EXTINF:6.0,\n3.ts\n#EXTINF:6.0,\n4.ts\n#EXT-X-ENDLIST\n";

    /**
     * Duration 200000000 at TimeScale 10000000 is 20 s, and each stream has ten chunks of
     * 20000000, that is 2 s each.
     */
    static final String SS = "<?xml version=\"1.0\"?>\n"
            + "<SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\" TimeScale=\"10000000\" Duration=\"200000000\">\n"
            + " <StreamIndex Type=\"video\" Name=\"video\" Chunks=\"10\" QualityLevels=\"2\""
            + " Url=\"QualityLevels({bitrate})/Fragments(video={start time})\">\n"
            + "  <QualityLevel Index=\"0\" Bitrate=\"500000\" FourCC=\"H264\" MaxWidth=\"640\" MaxHeight=\"360\""
            + " CodecPrivateData=\"000000016742C01E\"/>\n"
            + "  <QualityLevel Index=\"1\" Bitrate=\"1500000\" FourCC=\"H264\" MaxWidth=\"1280\" MaxHeight=\"720\""
            + " CodecPrivateData=\"000000016742C01F\"/>\n"
            + "  <c t=\"0\" d=\"20000000\" r=\"10\"/>\n"
            + " </StreamIndex>\n"
            + " <StreamIndex Type=\"audio\" Name=\"audio\" Language=\"en\" Chunks=\"10\" QualityLevels=\"1\""
            + " Url=\"QualityLevels({bitrate})/Fragments(audio={start time})\">\n"
            + "  <QualityLevel Index=\"0\" Bitrate=\"128000\" FourCC=\"AACL\" SamplingRate=\"48000\" Channels=\"2\""
            + " CodecPrivateData=\"1190\"/>\n"
            + "  <c t=\"0\" d=\"20000000\" r=\"10\"/>\n"
            + " </StreamIndex>\n"
            + " <StreamIndex Type=\"text\" Name=\"text\" Subtype=\"CAPT\" Language=\"de\" Chunks=\"10\" QualityLevels=\"1\""
            + " Url=\"QualityLevels({bitrate})/Fragments(text={start time})\">\n"
            + "  <QualityLevel Index=\"0\" Bitrate=\"1000\" FourCC=\"TTML\"/>\n"
            + "  <c t=\"0\" d=\"20000000\" r=\"10\"/>\n"
            + " </StreamIndex>\n"
            + "</SmoothStreamingMedia>\n";

    /** What the controller's listeners saw. */
    static class Seen extends AbstractPlayerListener {
        /**
         * PlayerController.State values in the order onStateChanged reported them.
         */
        final List<PlayerController.State> states = new ArrayList<>();
        /**
         * Filled by a playback-state listener that the tests register, not by this class.
         */
        final List<PlaybackState> playbackStates = new ArrayList<>();
        /**
         * Both ordinary and fatal errors land here, so one failure can appear twice, as
         * PlaybackErrorTest checks.
         */
        final List<BranovexPlayerException> errors = new ArrayList<>();
        /**
         * Stays -1 until onDurationChanged first fires; tests compare it with
         * controller.getDuration().
         */
        long durationUs = -1;

        @Override
        public void onStateChanged(PlayerController.State state) {
            states.add(state);
        }

        @Override
        public void onError(BranovexPlayerException ex) {
            errors.add(ex);
        }

        @Override
        public void onFatalErrorOccurred(BranovexPlayerException ex) {
            errors.add(ex);
        }

        @Override
        public void onDurationChanged(long durationMs) {
            this.durationUs = durationMs;
        }
    }

    private LocalServer server;
    private PlayerController controller;
    private final Seen seen = new Seen();

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkTestSupport.initBehindLicence(activity);
        server = new LocalServer();
        PlayerView view = new PlayerView(activity);
        activity.setContentView(view);
        view.prepareSurface();
        controller = view.getPlayerController();
        controller.addPlayerListener(seen);
        // Records PlaybackState changes into Seen for the sequence check in awaitPlaying.
        controller.addPlaybackStateListener(change -> seen.playbackStates.add(change.getCurrentState()));
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.close();
        SdkTestSupport.reset();
    }

    @Test
    public void dashManifestPreparesAndPlaysWithItsTracks() {
        server.serve("/a.mpd", "application/dash+xml", MPD);
        // Expected duration is 30 s, from the manifest's PT30S.
        openAndPlay(new PlayerConfig.Builder(server.url("/a.mpd")).get());

        assertTracksOfTheManifest(30_000_000);
    }

    @Test
    public void hlsMasterPlaylistPreparesAndPlaysWithItsVariants() {
        server.serve("/m.m3u8", "application/vnd.apple.mpegurl", HLS_MASTER);
        // All four child playlists get HLS_MEDIA, so the duration is 4 x 6 s = 24 s.
        for (String media : new String[]{"/v1.m3u8", "/v2.m3u8", "/a.m3u8", "/s.m3u8"}) {
            server.serve(media, "application/vnd.apple.mpegurl", HLS_MEDIA);
        }
        openAndPlay(new PlayerConfig.Builder(server.url("/m.m3u8")).get());

        assertTracksOfTheManifest(24_000_000);
    }

    @Test
    public void smoothStreamingManifestPreparesAndPlaysWithItsTracks() {
        server.serve("/ss/Manifest", "text/xml", SS);
        // Opened through a Bundle with an explicit content type of 2, instead of a PlayerConfig.
        Bundle bundle = new Bundle();
        bundle.putString("INTENT_URL", server.url("/ss/Manifest"));
        bundle.putInt("INTENT_CONTENT_TYPE", 2);
        controller.open(bundle);
        awaitPlaying();

        // Expected duration is 20 s, from the Smooth Streaming Duration and TimeScale.
        assertTracksOfTheManifest(20_000_000);
    }

    @Test
    public void progressiveFileIsOpenedThroughTheExtractorSource() {
        // The body is not a real MP3; the test only checks that the file is fetched once and
        // yields one audio track and no video qualities.
        server.serve("/song.mp3", "audio/mpeg", "ID3 not really an mp3");
        openAndPlay(new PlayerConfig.Builder(server.url("/song.mp3")).get());

        assertEquals(1, server.count("/song.mp3"));
        assertEquals(1, controller.getAudioTracks().size());
        assertEquals(List.of(), controller.getVideoQualities());
    }

    private void openAndPlay(PlayerConfig config) {
        controller.open(config);
        awaitPlaying();
    }

    private void awaitPlaying() {
        // The wait also ends on an error, so a failure shows up in the errors assertion instead of
        // as a timeout.
        Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing || !seen.errors.isEmpty());
        assertEquals(List.of(), seen.errors);
        // Both sequences must match exactly, so any extra or missing state from either listener
        // fails the test.
        assertEquals(List.of(PlayerController.State.Preparing, PlayerController.State.Buffering,
                PlayerController.State.Playing), seen.states);
        assertEquals(List.of(PlaybackState.Opening, PlaybackState.Ready, PlaybackState.Buffering,
                PlaybackState.Play, PlaybackState.Playing), seen.playbackStates);
    }

    private void assertTracksOfTheManifest(long durationUs) {
        // A short idle lets the duration callback arrive before it is read.
        Idle.forMs(50);
        assertEquals(durationUs, seen.durationUs);
        assertEquals(durationUs, controller.getDuration());
        // Qualities are expected in ascending bitrate order, 640 first and then 1280.
        List<VideoTrackQuality> qualities = controller.getVideoQualities();
        assertEquals(2, qualities.size());
        assertEquals(640, qualities.get(0).getWidth());
        assertEquals(500000, qualities.get(0).getBitrate());
        assertEquals(1280, qualities.get(1).getWidth());
        assertEquals(1500000, qualities.get(1).getBitrate());
        List<AudioTrack> audio = controller.getAudioTracks();
        assertEquals(1, audio.size());
        assertEquals("en", audio.get(0).getLanguage());
        List<SubtitleTrack> subtitles = controller.getSubtitleTracks();
        assertEquals(1, subtitles.size());
        assertEquals("de", subtitles.get(0).getLanguage());
    }

    @Test
    public void prescannedPeriodBaseUrlsStayWithTheirOwnPeriods() throws Exception {
        String video = "  <AdaptationSet id=\"1\" contentType=\"video\" mimeType=\"video/mp4\">\n"
                + "   <SegmentTemplate timescale=\"1000\" duration=\"2000\" media=\"$Number$.m4s\" startNumber=\"1\"/>\n"
                + "   <Representation id=\"v1\" bandwidth=\"500000\" width=\"640\" height=\"360\" codecs=\"avc1.4d401e\"/>\n"
                + "  </AdaptationSet>\n";
        String mpd = "<?xml version=\"1.0\"?>\n"
                + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT30S\">\n"
                + " <Period id=\"p0\" start=\"PT0S\">\n" + video + " </Period>\n"
                + " <Period id=\"p1\" start=\"PT10S\">\n  <BaseURL>ad/</BaseURL>\n" + video + " </Period>\n"
                + " <Period id=\"p2\" start=\"PT20S\">\n  <BaseURL>main/</BaseURL>\n" + video + " </Period>\n"
                + "</MPD>\n";
        // Parses with MPDParser directly against a made-up manifest URI, with no server involved.
        DashManifest manifest = new MPDParser(true, false).parse(Uri.parse("http://host/x/a.mpd"),
                new ByteArrayInputStream(mpd.getBytes(StandardCharsets.UTF_8)));

        // Period p0 has no BaseURL, so its representation resolves to the manifest URL itself. p1
        // and p2 resolve ad/ and main/ against the manifest's directory, and each period must keep
        // its own base URL, not a neighbour's.
        String[] expected = {"http://host/x/a.mpd", "http://host/x/ad/", "http://host/x/main/"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], manifest.getPeriod(i).adaptationSets.get(0).representations.get(0).baseUrls.get(0).url);
        }
    }
}
