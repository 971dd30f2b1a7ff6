/* Stand-in for the media3 fork's ProgressiveMediaSource (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.source;

import android.net.Uri;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.MediaItem;
import com.branovex.media3.common.MimeTypes;
import com.branovex.media3.common.ParserException;
import com.branovex.media3.common.TrackGroup;
import com.branovex.media3.datasource.DataSource;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.datasource.TransferListener;
import com.branovex.media3.exoplayer.DefaultPositionProvider;
import com.branovex.media3.exoplayer.drm.DrmSessionManagerProvider;
import com.branovex.media3.exoplayer.upstream.Allocator;
import com.branovex.media3.exoplayer.upstream.CmcdConfiguration;
import com.branovex.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import com.branovex.media3.exoplayer.upstream.RetryCounter;
import com.branovex.media3.extractor.ExtractorsFactory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A source for a single media file. On preparation it opens the file through a DataSource of the
 * factory on a loading thread (so HTTP errors surface as source errors, retried as the retry
 * counter says); for MP4 files it reads the 'moov' box (following top-level boxes with ranged
 * requests) to get the duration and one track group per track. Other files get tracks guessed
 * from the file extension and an unknown duration. Nothing else is loaded.
 */
public final class ProgressiveMediaSource extends BaseMediaSource {

    /** Builds progressive sources. */
    public static final class Factory implements MediaSourceFactory {
        private final DataSource.Factory dataSourceFactory;
        /**
         * Stored but never read here, whereas media3 hands the extractors factory to each period,
         * which uses it to pick the extractor that parses the samples.
         */
        private final ExtractorsFactory extractorsFactory;
        @Nullable private RetryCounter retryCounter;
        private long windowStartPositionOverrideUs = C.TIME_UNSET;
        @Nullable private CmcdConfiguration.Factory cmcdConfigurationFactory;
        @Nullable private DefaultPositionProvider initialPositionProvider;
        /**
         * This and the other DRM provider are stored but never read in this stub; media3 passes
         * the DRM session manager to its periods for protected content.
         */
        @Nullable private DrmSessionManagerProvider drmSessionManagerProvider;
        @Nullable private DrmSessionManagerProvider audioDrmSessionManagerProvider;
        /**
         * Never read here, while media3 gives this policy to the period's loader to decide
         * retries; in this stub retries are governed by the retry counter alone.
         */
        @Nullable private LoadErrorHandlingPolicy loadErrorHandlingPolicy;

        public Factory(DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory) {
            this.dataSourceFactory = dataSourceFactory;
            this.extractorsFactory = extractorsFactory;
        }

        public Factory setRetryCounter(RetryCounter retryCounter) {
            this.retryCounter = retryCounter;
            return this;
        }

        /** The window position (us) playback starts from, instead of the start. */
        public Factory setWindowStartPositionOverride(long windowStartPositionUs) {
            this.windowStartPositionOverrideUs = windowStartPositionUs;
            return this;
        }

        public Factory setCmcdConfigurationFactory(CmcdConfiguration.Factory cmcdConfigurationFactory) {
            this.cmcdConfigurationFactory = cmcdConfigurationFactory;
            return this;
        }

        @Override
        public Factory setInitialPositionProvider(@Nullable DefaultPositionProvider defaultPositionProvider) {
            this.initialPositionProvider = defaultPositionProvider;
            return this;
        }

        @Override
        public Factory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider) {
            this.drmSessionManagerProvider = drmSessionManagerProvider;
            return this;
        }

        @Override
        public Factory setAudioDrmSessionManagerProvider(@Nullable DrmSessionManagerProvider drmSessionManagerProvider) {
            this.audioDrmSessionManagerProvider = drmSessionManagerProvider;
            return this;
        }

        @Override
        public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
            this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
            return this;
        }

        @Override
        public int[] getSupportedTypes() {
            return new int[] {C.CONTENT_TYPE_OTHER};
        }

        @Override
        public ProgressiveMediaSource createMediaSource(MediaItem mediaItem) {
            return new ProgressiveMediaSource(mediaItem, this);
        }
    }

    /** What the probe found. */
    private static final class Probe {
        long durationUs = C.TIME_UNSET;
        final List<TrackGroup> groups = new ArrayList<>();
    }

    private final MediaItem mediaItem;
    private final Factory factory;
    private final RetryCounter retryCounter;
    @Nullable private TransferListener transferListener;
    @Nullable private ExecutorService loader;
    @Nullable private IOException fatalError;
    private TrackGroupArray trackGroups = TrackGroupArray.EMPTY;
    private long durationUs = C.TIME_UNSET;
    private int generation;

    private ProgressiveMediaSource(MediaItem mediaItem, Factory factory) {
        this.mediaItem = mediaItem;
        this.factory = factory;
        this.retryCounter = factory.retryCounter != null ? factory.retryCounter.copy() : new RetryCounter(3, 1000);
    }

    @Override
    public MediaItem getMediaItem() {
        return mediaItem;
    }

    @Override
    protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
        transferListener = mediaTransferListener;
        fatalError = null;
        loader = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "StandInProgressiveLoader");
            thread.setDaemon(true);
            return thread;
        });
        startProbe();
    }

    private void startProbe() {
        ExecutorService executor = loader;
        if (executor == null || mediaItem.localConfiguration == null) {
            if (mediaItem.localConfiguration == null) {
                fatalError = new IOException("Media item without URI");
            }
            return;
        }
        int probeGeneration = generation;
        Uri uri = mediaItem.localConfiguration.uri;
        CmcdConfiguration cmcd = factory.cmcdConfigurationFactory != null
                ? factory.cmcdConfigurationFactory.createCmcdConfiguration(mediaItem) : null;
        Map<String, String> headers = cmcd != null ? cmcd.createHttpRequestHeaders("av") : Collections.emptyMap();
        MediaLoadData loadData = new MediaLoadData(C.DATA_TYPE_MEDIA);
        long taskId = LoadEventInfo.getNewId();
        long startMs = SystemClock.elapsedRealtime();
        DataSpec firstSpec = new DataSpec.Builder().setUri(uri).setHttpRequestHeaders(headers).build();
        int attempt = retryCounter.getCurrentAttempt();
        createEventDispatcher(null).loadStarted(new LoadEventInfo(taskId, firstSpec, uri, Collections.emptyMap(),
                startMs, 0, 0, attempt, retryCounter.maxAttempts), loadData);
        executor.execute(() -> {
            try {
                Probe probe = probe(uri, headers);
                LoadEventInfo info = new LoadEventInfo(taskId, firstSpec, uri, Collections.emptyMap(), startMs,
                        SystemClock.elapsedRealtime() - startMs, 0, attempt, retryCounter.maxAttempts);
                runOnSourceThread(() -> {
                    if (probeGeneration != generation) {
                        return;
                    }
                    createEventDispatcher(null).loadCompleted(info, loadData);
                    onProbed(probe);
                });
            } catch (IOException e) {
                runOnSourceThread(() -> {
                    if (probeGeneration != generation) {
                        return;
                    }
                    long delayMs = e instanceof ParserException ? -1 : retryCounter.attempt();
                    LoadEventInfo info = new LoadEventInfo(taskId, firstSpec, uri, Collections.emptyMap(), startMs,
                            SystemClock.elapsedRealtime() - startMs, 0, delayMs == -1 ? retryCounter.maxAttempts : attempt,
                            retryCounter.maxAttempts);
                    createEventDispatcher(null).loadError(info, loadData, e, false);
                    if (delayMs == -1) {
                        fatalError = e;
                    } else if (getSourceHandler() != null) {
                        getSourceHandler().postDelayed(this::startProbe, delayMs);
                    }
                });
            }
        });
    }

    private void onProbed(Probe probe) {
        trackGroups = new TrackGroupArray(probe.groups.toArray(new TrackGroup[0]));
        durationUs = probe.durationUs;
        boolean known = durationUs != C.TIME_UNSET;
        // The window is seekable exactly when the probed duration is known, whereas media3 takes
        // seekability from the seek map the extractor builds.
        SinglePeriodTimeline timeline = new SinglePeriodTimeline(durationUs, known, false, false, null, mediaItem);
        long startUs = factory.windowStartPositionOverrideUs;
        if (factory.initialPositionProvider != null) {
            long providedUs = factory.initialPositionProvider.getDefaultPosition(timeline);
            if (providedUs != C.TIME_UNSET) {
                startUs = providedUs;
            }
        }
        if (known && startUs != C.TIME_UNSET && startUs > 0) {
            timeline = new SinglePeriodTimeline(C.TIME_UNSET, C.TIME_UNSET, C.TIME_UNSET, durationUs, durationUs, 0,
                    Math.min(startUs, durationUs), true, false, false, null, mediaItem, null);
        }
        refreshSourceInfo(timeline);
    }

    private Probe probe(Uri uri, Map<String, String> headers) throws IOException {
        Probe probe = new Probe();
        DataSource dataSource = factory.dataSourceFactory.createDataSource();
        if (transferListener != null) {
            dataSource.addTransferListener(transferListener);
        }
        long position = 0;
        boolean isMp4 = false;
        for (int hop = 0; hop < 8; hop++) {
            DataSpec spec = new DataSpec.Builder().setUri(uri).setPosition(position).setHttpRequestHeaders(headers).build();
            try {
                dataSource.open(spec);
                byte[] header = new byte[16];
                if (readFully(dataSource, header, 8) < 8) {
                    break;
                }
                long size = ByteBuffer.wrap(header, 0, 4).getInt() & 0xFFFFFFFFL;
                String type = new String(header, 4, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
                int headerSize = 8;
                if (size == 1) {
                    if (readFully(dataSource, header, 8) < 8) {
                        break;
                    }
                    size = ByteBuffer.wrap(header, 0, 8).getLong();
                    headerSize = 16;
                }
                if (hop == 0 && !"ftyp".equals(type) && !"moov".equals(type) && !"styp".equals(type)
                        && !"free".equals(type) && !"mdat".equals(type)) {
                    break;
                }
                isMp4 = true;
                if ("moov".equals(type) && size > headerSize && size < 64L * 1024 * 1024) {
                    byte[] moov = new byte[(int) (size - headerSize)];
                    if (readFully(dataSource, moov, moov.length) == moov.length) {
                        parseMoov(ByteBuffer.wrap(moov), probe);
                    }
                    break;
                }
                if (size < headerSize) {
                    break;
                }
                position += size;
            } finally {
                try {
                    dataSource.close();
                } catch (IOException e) {
                    // Ignored.
                }
            }
        }
        if (probe.groups.isEmpty()) {
            guessTracks(uri, isMp4, probe);
        }
        return probe;
    }

    private static int readFully(DataSource dataSource, byte[] target, int length) throws IOException {
        int done = 0;
        while (done < length) {
            int read = dataSource.read(target, done, length - done);
            if (read == C.RESULT_END_OF_INPUT) {
                break;
            }
            done += read;
        }
        return done;
    }

    private static void parseMoov(ByteBuffer moov, Probe probe) {
        int trackIndex = 0;
        while (moov.remaining() >= 8) {
            int start = moov.position();
            int size = moov.getInt();
            String type = fourCc(moov);
            if (size < 8 || start + size > moov.limit()) {
                return;
            }
            ByteBuffer box = slice(moov, start + 8, size - 8);
            if ("mvhd".equals(type)) {
                int version = box.get() & 0xFF;
                box.position(version == 1 ? 20 : 12);
                long timescale = box.getInt() & 0xFFFFFFFFL;
                long duration = version == 1 ? box.getLong() : box.getInt() & 0xFFFFFFFFL;
                if (timescale > 0 && duration > 0 && duration != 0xFFFFFFFFL) {
                    probe.durationUs = duration * C.MICROS_PER_SECOND / timescale;
                }
            } else if ("trak".equals(type)) {
                Format format = parseTrak(box, trackIndex++);
                if (format != null) {
                    probe.groups.add(new TrackGroup(Integer.toString(trackIndex), format));
                }
            }
            moov.position(start + size);
        }
    }

    @Nullable
    private static Format parseTrak(ByteBuffer trak, int index) {
        ByteBuffer tkhd = findBox(trak, "tkhd");
        ByteBuffer hdlr = findPath(trak, "mdia", "hdlr");
        ByteBuffer stsd = findPath(trak, "mdia", "minf", "stbl", "stsd");
        if (hdlr == null || hdlr.remaining() < 12) {
            return null;
        }
        hdlr.position(8);
        String handler = fourCc(hdlr);
        String codec = null;
        if (stsd != null && stsd.remaining() >= 16) {
            stsd.position(12);
            codec = fourCc(stsd);
        }
        Format.Builder builder = new Format.Builder().setId(Integer.toString(index + 1))
                .setContainerMimeType(MimeTypes.VIDEO_MP4);
        switch (handler) {
            case "vide":
                builder.setSampleMimeType(videoMimeOf(codec));
                if (tkhd != null && tkhd.remaining() >= 8) {
                    tkhd.position(tkhd.limit() - 8);
                    builder.setWidth(tkhd.getInt() >> 16).setHeight(tkhd.getInt() >> 16);
                }
                return builder.build();
            case "soun":
                return builder.setSampleMimeType(audioMimeOf(codec)).build();
            case "text":
            case "sbtl":
            case "subt":
                return builder.setSampleMimeType("stpp".equals(codec) ? MimeTypes.APPLICATION_TTML
                        : "tx3g".equals(codec) ? MimeTypes.APPLICATION_TX3G : MimeTypes.APPLICATION_MP4VTT).build();
            default:
                return null;
        }
    }

    private static String videoMimeOf(@Nullable String codec) {
        if (codec == null) {
            return MimeTypes.VIDEO_H264;
        }
        switch (codec) {
            case "hvc1":
            case "hev1":
                return MimeTypes.VIDEO_H265;
            case "vp09":
                return MimeTypes.VIDEO_VP9;
            case "av01":
                return MimeTypes.VIDEO_AV1;
            case "mp4v":
                return MimeTypes.VIDEO_MP4V;
            case "dvh1":
            case "dvhe":
                return MimeTypes.VIDEO_DOLBY_VISION;
            default:
                return MimeTypes.VIDEO_H264;
        }
    }

    private static String audioMimeOf(@Nullable String codec) {
        if (codec == null) {
            return MimeTypes.AUDIO_AAC;
        }
        switch (codec) {
            case "ac-3":
                return MimeTypes.AUDIO_AC3;
            case "ec-3":
                return MimeTypes.AUDIO_E_AC3;
            case "ac-4":
                return MimeTypes.AUDIO_AC4;
            case "Opus":
                return MimeTypes.AUDIO_OPUS;
            case "fLaC":
                return MimeTypes.AUDIO_FLAC;
            case ".mp3":
                return MimeTypes.AUDIO_MPEG;
            default:
                return MimeTypes.AUDIO_AAC;
        }
    }

    /**
     * media3 never takes formats from the file name, since its extractors read them from the media
     * data; this fallback runs when no 'moov' track could be parsed.
     */
    private static void guessTracks(Uri uri, boolean isMp4, Probe probe) {
        String path = uri.getLastPathSegment() != null ? uri.getLastPathSegment().toLowerCase(java.util.Locale.US) : "";
        if (path.endsWith(".mp3") || path.endsWith(".aac") || path.endsWith(".m4a") || path.endsWith(".ogg")
                || path.endsWith(".flac") || path.endsWith(".wav")) {
            String mime = path.endsWith(".mp3") ? MimeTypes.AUDIO_MPEG
                    : path.endsWith(".flac") ? MimeTypes.AUDIO_FLAC
                    : path.endsWith(".wav") ? MimeTypes.AUDIO_RAW
                    : path.endsWith(".ogg") ? MimeTypes.AUDIO_VORBIS : MimeTypes.AUDIO_AAC;
            probe.groups.add(new TrackGroup("1", new Format.Builder().setId("1").setSampleMimeType(mime).build()));
            return;
        }
        String container = isMp4 ? MimeTypes.VIDEO_MP4 : path.endsWith(".ts") ? MimeTypes.VIDEO_MP2T : null;
        probe.groups.add(new TrackGroup("1", new Format.Builder().setId("1").setContainerMimeType(container)
                .setSampleMimeType(MimeTypes.VIDEO_H264).build()));
        probe.groups.add(new TrackGroup("2", new Format.Builder().setId("2").setContainerMimeType(container)
                .setSampleMimeType(MimeTypes.AUDIO_AAC).build()));
    }

    private static String fourCc(ByteBuffer buffer) {
        byte[] bytes = new byte[4];
        buffer.get(bytes);
        return new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    private static ByteBuffer slice(ByteBuffer buffer, int offset, int length) {
        ByteBuffer duplicate = buffer.duplicate();
        duplicate.position(offset);
        duplicate.limit(offset + length);
        return duplicate.slice();
    }

    @Nullable
    private static ByteBuffer findBox(ByteBuffer parent, String wanted) {
        ByteBuffer buffer = parent.duplicate();
        buffer.position(0);
        while (buffer.remaining() >= 8) {
            int start = buffer.position();
            int size = buffer.getInt();
            String type = fourCc(buffer);
            if (size < 8 || start + size > buffer.limit()) {
                return null;
            }
            if (wanted.equals(type)) {
                return slice(buffer, start + 8, size - 8);
            }
            buffer.position(start + size);
        }
        return null;
    }

    @Nullable
    private static ByteBuffer findPath(ByteBuffer parent, String... path) {
        ByteBuffer current = parent;
        for (String name : path) {
            current = findBox(current, name);
            if (current == null) {
                return null;
            }
        }
        return current;
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        if (fatalError != null) {
            throw fatalError;
        }
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        return new StandInMediaPeriod(trackGroups, null, durationUs, createEventDispatcher(id));
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        ((StandInMediaPeriod) mediaPeriod).release();
    }

    @Override
    protected void releaseSourceInternal() {
        generation++;
        if (loader != null) {
            loader.shutdownNow();
            loader = null;
        }
        fatalError = null;
        retryCounter.reset();
    }
}
