/*
 * Tests hybrid ad playback in two ways: PlayerController plays content type 5 from a local server
 * through HybridAdPlayerPlugin, and the native ad renderers are driven by hand against an
 * IPlayerService that records its calls. setUp copies PlayerSDK's private player plugin list by
 * reflection, then registers the plugin and initialises the SDK; tearDown resets the SDK and puts
 * the copied list back. The renderer tests call init, enable, start, render, stop and disable
 * directly. They then compare the service's call log: shared-memory setup, format configuration,
 * one buffer signal per sample and a final end-of-stream signal.
 */
package com.branovex.android.hybridads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.os.RemoteException;
import android.os.SharedMemory;
import android.view.Surface;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkTestSupport;
import com.branovex.android.hybridads.ui.HybridAdView;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.tunerhal.aidl.IPlayerService;
import com.branovex.android.tunerhal.aidl.dvb.ByteArray;
import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.MimeTypes;
import com.branovex.media3.decoder.DecoderInputBuffer;
import com.branovex.media3.exoplayer.FormatHolder;
import com.branovex.media3.exoplayer.RendererConfiguration;
import com.branovex.media3.exoplayer.analytics.PlayerId;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.media3.exoplayer.source.SampleStream;
import com.branovex.testing.Idle;
import com.branovex.testing.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Hybrid ads: content type 5 through HybridAdPlayerPlugin, and the ad renderers with a tuner player service. */
@RunWith(RobolectricTestRunner.class)
public class HybridAdsTest {

    /**
     * A 10 s static DASH period of 1280x720 video in 2 s numbered segments. Only the manifest is
     * served, and the controller test reads the 1280 width from it.
     */
    static final String MPD = "<?xml version=\"1.0\"?>\n"
            + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT10S\""
            + " minBufferTime=\"PT2S\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\">\n"
            + " <Period id=\"ad\" start=\"PT0S\">\n"
            + "  <AdaptationSet id=\"1\" contentType=\"video\" mimeType=\"video/mp4\">\n"
            + "   <SegmentTemplate timescale=\"1000\" duration=\"2000\" media=\"$Number$.m4s\" startNumber=\"1\"/>\n"
            + "   <Representation id=\"v1\" bandwidth=\"800000\" width=\"1280\" height=\"720\" codecs=\"avc1.4d401f\"/>\n"
            + "  </AdaptationSet>\n"
            + " </Period>\n"
            + "</MPD>\n";

    /** The tuner HAL player service: records the calls it gets. */
    static final class RecordingPlayerService implements IPlayerService {
        /**
         * Each call is logged as a verb followed by the instance id and the values the tests
         * compare.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Surface from the last configureAdVideo, compared against the ad view's surface.
         */
        Surface videoSurface;
        /**
         * When set, setVideoSharedMemory throws RemoteException, so a test can check how the
         * renderer reports a lost service.
         */
        boolean refuseMemory;

        @Override
        public void setAudioSharedMemory(int instance, SharedMemory region) {
            // Logs the region size, which is 65536 for the 1 << 16 the tests pass.
            calls.add("audioMemory " + instance + " " + region.getSize());
        }

        @Override
        public void setVideoSharedMemory(int instance, SharedMemory region) throws RemoteException {
            if (refuseMemory) {
                throw new RemoteException("service gone");
            }
            calls.add("videoMemory " + instance + " " + region.getSize());
        }

        @Override
        public void configureAdAudio(int instance, Surface surface, String mimeType, int sampleRate, int channelCount,
                List<ByteArray> initializationData, int maxInputSize) {
            calls.add("configureAudio " + instance + " " + mimeType);
        }

        @Override
        public void configureAdVideo(int instance, Surface surface, String mimeType, int width, int height,
                List<ByteArray> initializationData, float frameRate, int rotationDegrees, int colorTransfer,
                int colorRange, int colorSpace, ByteArray hdrStaticInfo, int maxWidth, int maxHeight, int maxInputSize) {
            videoSurface = surface;
            // init counts the initialization data entries, 2 for the two arrays the test's video
            // format carries.
            calls.add("configureVideo " + instance + " " + mimeType + " " + width + "x" + height
                    + " init " + initializationData.size());
        }

        @Override
        public void signalAdAudioBufferReady(int instance, int flags, int offset, int size, long timeUs) {
            calls.add("audioBuffer " + instance + " " + size + " " + timeUs);
        }

        @Override
        public void signalAdVideoBufferReady(int instance, int flags, int offset, int size, long timeUs) {
            // Logs size and timestamp per sample; the end-of-stream signal shows as size 0 at time
            // 0.
            calls.add("videoBuffer " + instance + " " + size + " " + timeUs);
        }

        @Override
        public long getPosition(int instance, int contentType) {
            return 0;
        }

        @Override
        public void closeAdPlayer(int instance) {
            calls.add("close " + instance);
        }
    }

    /**
     * Gives a format, then the samples, then the end of the stream, as media3's sample queue does:
     * a read takes the sample unless it peeks, writes its bytes after the buffer's position
     * (unflipped) unless told to omit them, and a buffer without data has no room for them.
     */
    static final class ListSampleStream implements SampleStream {
        final Format format;
        final List<byte[]> samples;
        /**
         * Set once a non-peeking read has returned the format; until then, every read returns the
         * format.
         */
        boolean formatRead;
        /**
         * Index of the next sample to hand out; equal to samples.size() once all have been read.
         */
        int next;

        ListSampleStream(Format format, List<byte[]> samples) {
            this.format = format;
            this.samples = samples;
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void maybeThrowError() {
        }

        @Override
        public int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, int readFlags) {
            // A peek must leave the stream where it is, so neither formatRead nor next advances on
            // it.
            boolean peek = (readFlags & FLAG_PEEK) != 0;
            // The format is returned first, and again whenever the caller asks for it with
            // FLAG_REQUIRE_FORMAT.
            if (!formatRead || (readFlags & FLAG_REQUIRE_FORMAT) != 0) {
                formatHolder.format = format;
                formatRead |= !peek;
                return C.RESULT_FORMAT_READ;
            }
            // Once past the last sample, every read reports end of stream with no data.
            if (next == samples.size()) {
                buffer.setFlags(C.BUFFER_FLAG_END_OF_STREAM);
                return C.RESULT_BUFFER_READ;
            }
            byte[] sample = samples.get(next);
            // Timestamps are 40 ms apart starting at 40 ms, so sample 0 gets 40000 µs, sample 1
            // 80000 and sample 2 120000, as the expected buffer lines show.
            buffer.timeUs = (next + 1) * 40_000L;
            // With FLAG_OMIT_SAMPLE_DATA only the timestamp is set on the buffer.
            if ((readFlags & FLAG_OMIT_SAMPLE_DATA) == 0) {
                buffer.ensureSpaceForWrite(sample.length);
                buffer.data.put(sample);
            }
            next += peek ? 0 : 1;
            return C.RESULT_BUFFER_READ;
        }

        @Override
        public int skipData(long positionUs) {
            // Skips nothing and reports zero skipped samples.
            return 0;
        }
    }

    /**
     * Fatal errors collected by the controller tests' listeners; each test expects it to stay
     * empty.
     */
    final List<BranovexPlayerException> errors = new ArrayList<>();
    /**
     * Copy of PlayerSDK's player plugin list as it was before setUp registered the hybrid plugin.
     */
    List<?> savedPlayerPlugins;
    Activity activity;

    @Before
    public void setUp() throws Exception {
        // The copy is taken before register so tearDown can return the list to its earlier
        // contents.
        savedPlayerPlugins = new ArrayList<>(playerPlugins());
        PlayerSDK.register(new HybridAdPlayerPlugin());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkTestSupport.initBehindLicence(activity);
    }

    @After
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tearDown() throws Exception {
        // The SDK is reset first, and then the plugin list is restored.
        SdkTestSupport.reset();
        List plugins = playerPlugins();
        plugins.clear();
        plugins.addAll(savedPlayerPlugins);
    }


    /**
     * Field.get returns the list object itself, not a copy, so clear and addAll in tearDown change
     * PlayerSDK's own state.
     */
    static List<?> playerPlugins() throws Exception {
        Field field = PlayerSDK.class.getDeclaredField("playerPlugins");
        field.setAccessible(true);
        return (List<?>) field.get(null);
    }

    @Test
    public void hybridAdContentPlaysThroughTheHybridAdPlayerPlugin() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.serve("/ad.mpd", "application/dash+xml", MPD);
            PlayerView view = new PlayerView(activity);
            activity.setContentView(view);
            view.prepareSurface();
            PlayerController controller = view.getPlayerController();
            controller.addPlayerListener(new AbstractPlayerListener() {
                @Override
                public void onFatalErrorOccurred(BranovexPlayerException ex) {
                    errors.add(ex);
                }
            });
            controller.open(new PlayerConfig.Builder(server.url("/ad.mpd")).contentType(5).get());

            // Waiting for Playing or the first fatal error lets a failure end the wait at once,
            // and the next assertion then shows it.
            Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing || !errors.isEmpty());
            assertEquals(List.of(), errors);
            assertEquals(1280, controller.getVideoQualities().get(0).getWidth());
            controller.release();
        }
    }

    @Test
    public void hybridAdContentWithoutAKnownUrlPatternPlaysAsProgressive() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // The path has no manifest extension and the body is four plain bytes; with content
            // type 5 the test still expects Playing with no error.
            server.serve("/spot", "application/octet-stream", "SPOT");
            PlayerView view = new PlayerView(activity);
            activity.setContentView(view);
            view.prepareSurface();
            PlayerController controller = view.getPlayerController();
            controller.addPlayerListener(new AbstractPlayerListener() {
                @Override
                public void onFatalErrorOccurred(BranovexPlayerException ex) {
                    errors.add(ex);
                }
            });
            controller.open(new PlayerConfig.Builder(server.url("/spot")).contentType(5).get());

            Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing || !errors.isEmpty());
            assertEquals(List.of(), errors);
            controller.release();
        }
    }

    @Test
    public void videoRendererHandsTheAdSamplesToTheTunerService() throws Exception {
        RecordingPlayerService service = new RecordingPlayerService();
        HybridAdView adView = new HybridAdView(activity);
        // 1 << 16 is the 65536-byte shared memory the service logs, and 7 is the instance id that
        // appears in every call.
        AdNativeVideoRenderer renderer = new AdNativeVideoRenderer(null, service, true, 1 << 16, 0, null,
                new PlayerConfig.Builder("http://127.0.0.1/ad.mp4").get(), null, 0, 7, 0, 900_000, adView);
        Format format = new Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).setWidth(1280).setHeight(720)
                .setInitializationData(List.of(new byte[] {0, 0, 0, 1, 0x67}, new byte[] {0, 0, 0, 1, 0x68})).build();
        renderer.init(0, PlayerId.UNSET);
        // Two samples of 100 and 60 bytes, both with their data included.
        renderer.enable(RendererConfiguration.DEFAULT, new Format[] {format},
                new ListSampleStream(format, List.of(new byte[100], new byte[60])), 0, false, true, 0, 0,
                new MediaSource.MediaPeriodId(0));
        // The stream is marked final; the expected log ends its buffers with the end-of-stream
        // signal.
        renderer.setCurrentStreamFinal();
        renderer.start();
        // One render, then a stop and a restart before the remaining renders, so the pause is
        // covered; the expected log shows each sample exactly once.
        renderer.render(0, 0);
        renderer.stop();
        renderer.start();
        for (int i = 0; i < 3; i++) {
            renderer.render(0, 0);
        }
        renderer.stop();
        // disable is the step that logs "close 7", the last call.
        renderer.disable();

        // Shared memory comes first, then configuration from the format (1280x720 and 2 init
        // entries), then the buffers in sample order with their 40 ms-step timestamps, then end of
        // stream.
        assertEquals(List.of("videoMemory 7 65536", "configureVideo 7 video/avc 1280x720 init 2",
                "videoBuffer 7 100 40000", "videoBuffer 7 60 80000", "videoBuffer 7 0 0", "close 7"), service.calls);
        // The video is configured onto the HybridAdView's ad surface.
        assertEquals(adView.getAdSurface(), service.videoSurface);
    }

    @Test
    public void audioRendererHandsEveryAdSampleToTheTunerServiceAcrossAPause() throws Exception {
        RecordingPlayerService service = new RecordingPlayerService();
        AdNativeAudioRenderer renderer = new AdNativeAudioRenderer(null, service, true, 1 << 16, null,
                new PlayerConfig.Builder("http://127.0.0.1/ad.mp4").get(), null, 7, 0, 900_000, new HybridAdView(activity));
        Format format = new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).setSampleRate(48_000)
                .setChannelCount(2).build();
        renderer.init(0, PlayerId.UNSET);
        renderer.enable(RendererConfiguration.DEFAULT, new Format[] {format},
                new ListSampleStream(format, List.of(new byte[100], new byte[60], new byte[80])), 0, false, true, 0, 0,
                new MediaSource.MediaPeriodId(0));
        renderer.setCurrentStreamFinal();
        renderer.start();
        renderer.render(0, 0);
        renderer.stop();
        renderer.start();
        for (int i = 0; i < 3; i++) {
            renderer.render(0, 0);
        }

        // AUDIO_AAC is logged as audio/mp4a-latm. This renderer is never disabled, so no close
        // call appears.
        assertEquals(List.of("audioMemory 7 65536", "configureAudio 7 audio/mp4a-latm", "audioBuffer 7 100 40000",
                "audioBuffer 7 60 80000", "audioBuffer 7 80 120000", "audioBuffer 7 0 0"), service.calls);
    }

    @Test
    public void videoRendererWhoseSharedMemoryIsRefusedIsAPlayerError() {
        RecordingPlayerService service = new RecordingPlayerService();
        // The service refuses setVideoSharedMemory with a RemoteException.
        service.refuseMemory = true;
        // The refusal surfaces as a BranovexPlayerException from the constructor itself, so the
        // renderer never gets built.
        assertThrows(BranovexPlayerException.class, () -> new AdNativeVideoRenderer(null, service, true, 1 << 16, 0, null,
                new PlayerConfig.Builder("http://127.0.0.1/ad.mp4").get(), null, 0, 7, 0, 900_000, new HybridAdView(activity)));
    }
}
