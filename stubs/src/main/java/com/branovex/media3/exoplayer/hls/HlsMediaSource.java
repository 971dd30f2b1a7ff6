/* Stand-in for the media3 fork's HlsMediaSource (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.hls;

import android.net.Uri;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.branovex.media3.common.AdPlaybackState;
import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.MediaItem;
import com.branovex.media3.common.MimeTypes;
import com.branovex.media3.common.ParserException;
import com.branovex.media3.common.Timeline;
import com.branovex.media3.common.TrackGroup;
import com.branovex.media3.datasource.DataSource;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.exoplayer.DefaultPositionProvider;
import com.branovex.media3.exoplayer.drm.DrmSessionManagerProvider;
import com.branovex.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import com.branovex.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist;
import com.branovex.media3.exoplayer.hls.playlist.HlsPlaylist;
import com.branovex.media3.exoplayer.hls.playlist.HlsPlaylistParser;
import com.branovex.media3.exoplayer.source.ManifestLoadingMediaSource;
import com.branovex.media3.exoplayer.source.MediaPeriod;
import com.branovex.media3.exoplayer.source.MediaSourceFactory;
import com.branovex.media3.exoplayer.source.SinglePeriodTimeline;
import com.branovex.media3.exoplayer.source.StandInMediaPeriod;
import com.branovex.media3.exoplayer.source.TrackGroupArray;
import com.branovex.media3.exoplayer.upstream.Allocator;
import com.branovex.media3.exoplayer.upstream.CmcdConfiguration;
import com.branovex.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import com.branovex.media3.exoplayer.upstream.RetryCounter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An HLS source. It loads the playlist through the manifest data source (data type
 * C.DATA_TYPE_MANIFEST of the HLS data source factory); a multivariant playlist is followed by its
 * first variant's media playlist (in the same load). The timeline is one window of one period: a
 * VOD playlist gives its duration, a live one a moving window (reloaded every target duration)
 * whose default position is the live edge latency (or three target durations) behind its end.
 * Track groups come from the multivariant playlist without loading segments: the variants (video,
 * MIME type from their codecs), the muxed or rendition audio, subtitles, closed captions and an
 * ID3 metadata group. The window manifest is an {@link HlsManifest}.
 */
public class HlsMediaSource extends ManifestLoadingMediaSource<HlsManifest> {

    /** Builds HLS sources; the fork's settings are kept (most only matter for segment loading). */
    public static class Factory implements MediaSourceFactory {

        final HlsDataSourceFactory hlsDataSourceFactory;
        /**
         * Stored but never read in this stub, while media3 hands the extractor factory to its
         * period to parse the segments it loads.
         */
        @Nullable HlsExtractorFactory extractorFactory;
        @Nullable RetryCounter manifestRetryCounter;
        @Nullable RetryCounter segmentsRetryCounter;
        int liveTailSegmentIndex = C.INDEX_UNSET;
        long liveEdgeLatencyMs = C.TIME_UNSET;
        boolean snapToSegmentStart;
        long minPlaybackStartMs = C.TIME_UNSET;
        boolean preferLatencyOverBufferSafety;
        float playlistUpdateTargetDurationCoefficient = 1f;
        boolean forcePlaylistUpdateTargetDuration;
        long windowStartPositionOverrideUs = C.TIME_UNSET;
        /**
         * Never read in this stub: track groups are always built from the multivariant playlist.
         * In media3, setting this to false makes preparation load segments of the variants
         * instead.
         */
        boolean allowChunklessPreparation = true;
        @Nullable CmcdConfiguration.Factory cmcdConfigurationFactory;
        /**
         * Stored but never read in this stub. media3 gets DRM sessions for encrypted samples
         * through this provider.
         */
        @Nullable DrmSessionManagerProvider drmSessionManagerProvider;
        @Nullable DrmSessionManagerProvider audioDrmSessionManagerProvider;
        /**
         * Stored but never read in this stub. media3 applies this policy to retries of failed
         * playlist and segment loads.
         */
        @Nullable LoadErrorHandlingPolicy loadErrorHandlingPolicy;
        @Nullable DefaultPositionProvider initialPositionProvider;

        public Factory(HlsDataSourceFactory hlsDataSourceFactory) {
            this.hlsDataSourceFactory = hlsDataSourceFactory;
        }

        /** Playlists and segments both from this data source factory. */
        public Factory(DataSource.Factory dataSourceFactory) {
            this(dataType -> dataSourceFactory.createDataSource());
        }

        public Factory setExtractorFactory(@Nullable HlsExtractorFactory extractorFactory) {
            this.extractorFactory = extractorFactory;
            return this;
        }

        public Factory setManifestRetryCounter(RetryCounter manifestRetryCounter) {
            this.manifestRetryCounter = manifestRetryCounter;
            return this;
        }

        public Factory setSegmentsRetryCounter(RetryCounter segmentsRetryCounter) {
            this.segmentsRetryCounter = segmentsRetryCounter;
            return this;
        }

        /** Which segment from the end a live stream starts at (C.INDEX_UNSET: by latency). */
        public Factory setLiveTailSegmentIndex(int liveTailSegmentIndex) {
            this.liveTailSegmentIndex = liveTailSegmentIndex;
            return this;
        }

        /** How far (ms) behind the end of a live window playback starts (C.TIME_UNSET: default). */
        public Factory setLiveEdgeLatency(long liveEdgeLatencyMs) {
            this.liveEdgeLatencyMs = liveEdgeLatencyMs;
            return this;
        }

        public Factory snapToSegmentStart(boolean snapToSegmentStart) {
            this.snapToSegmentStart = snapToSegmentStart;
            return this;
        }

        public Factory setMinPlaybackStartMs(long minPlaybackStartMs) {
            this.minPlaybackStartMs = minPlaybackStartMs;
            return this;
        }

        public Factory setPreferLatencyOverBufferSafety(boolean preferLatencyOverBufferSafety) {
            this.preferLatencyOverBufferSafety = preferLatencyOverBufferSafety;
            return this;
        }

        /** Live playlists reload every target duration times this coefficient. */
        public Factory setPlaylistUpdateTargetDurationCoefficient(float coefficient, boolean force) {
            this.playlistUpdateTargetDurationCoefficient = coefficient;
            this.forcePlaylistUpdateTargetDuration = force;
            return this;
        }

        /** The window position (us) playback starts from, instead of the default one. */
        public Factory setWindowStartPositionOverride(long windowStartPositionUs) {
            this.windowStartPositionOverrideUs = windowStartPositionUs;
            return this;
        }

        public Factory setAllowChunklessPreparation(boolean allowChunklessPreparation) {
            this.allowChunklessPreparation = allowChunklessPreparation;
            return this;
        }

        public Factory setCmcdConfigurationFactory(CmcdConfiguration.Factory cmcdConfigurationFactory) {
            this.cmcdConfigurationFactory = cmcdConfigurationFactory;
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
        public Factory setInitialPositionProvider(@Nullable DefaultPositionProvider defaultPositionProvider) {
            this.initialPositionProvider = defaultPositionProvider;
            return this;
        }

        @Override
        public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
            this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
            return this;
        }

        @Override
        public int[] getSupportedTypes() {
            return new int[] {C.CONTENT_TYPE_HLS};
        }

        @Override
        public HlsMediaSource createMediaSource(MediaItem mediaItem) {
            return new HlsMediaSource(mediaItem, this);
        }
    }

    /** Hold-back of a live start in target durations when no latency is set. */
    private static final int LIVE_HOLD_BACK_TARGET_DURATIONS = 3;

    protected final Factory factory;
    @Nullable private volatile HlsMultivariantPlaylist multivariantPlaylist;
    @Nullable private volatile Uri mediaPlaylistUri;
    @Nullable private EncryptionKeyCache keyCache;
    @Nullable private HlsMediaPlaylist previousPlaylist;
    private long playlistOffsetUs;
    private long lastWindowDurationUs = C.TIME_UNSET;
    private long lastLiveOffsetUs;
    private TrackGroupArray trackGroups = TrackGroupArray.EMPTY;

    protected HlsMediaSource(MediaItem mediaItem, Factory factory) {
        super(mediaItem, null, () -> factory.hlsDataSourceFactory.createDataSource(C.DATA_TYPE_MANIFEST),
                factory.manifestRetryCounter,
                factory.cmcdConfigurationFactory != null ? factory.cmcdConfigurationFactory.createCmcdConfiguration(mediaItem) : null,
                null);
        this.factory = factory;
    }

    /** Fork addition: where AES keys of segments are kept. */
    public void setKeyCache(@Nullable EncryptionKeyCache keyCache) {
        this.keyCache = keyCache;
    }

    @Override
    protected HlsManifest parseManifest(Uri uri, InputStream inputStream) throws IOException {
        HlsPlaylistParser parser = new HlsPlaylistParser();
        HlsPlaylist playlist = parser.parse(uri, inputStream);
        if (playlist instanceof HlsMultivariantPlaylist) {
            HlsMultivariantPlaylist multivariant = (HlsMultivariantPlaylist) playlist;
            Uri mediaUri;
            if (!multivariant.variants.isEmpty()) {
                mediaUri = multivariant.variants.get(0).url;
            } else if (!multivariant.audios.isEmpty() && multivariant.audios.get(0).url != null) {
                mediaUri = multivariant.audios.get(0).url;
            } else {
                throw ParserException.createForMalformedManifest("Multivariant playlist without media playlists", null);
            }
            HlsPlaylist media = parser.parse(mediaUri, new ByteArrayInputStream(loadBytes(mediaUri)));
            if (!(media instanceof HlsMediaPlaylist)) {
                throw ParserException.createForMalformedManifest("Variant is not a media playlist: " + mediaUri, null);
            }
            multivariantPlaylist = multivariant;
            mediaPlaylistUri = mediaUri;
            loadKeys((HlsMediaPlaylist) media);
            return new HlsManifest(multivariant, (HlsMediaPlaylist) media);
        }
        HlsMultivariantPlaylist multivariant = multivariantPlaylist;
        if (multivariant == null) {
            multivariant = HlsMultivariantPlaylist.createSingleVariantMultivariantPlaylist(uri.toString());
            multivariantPlaylist = multivariant;
        }
        loadKeys((HlsMediaPlaylist) playlist);
        return new HlsManifest(multivariant, (HlsMediaPlaylist) playlist);
    }

    /**
     * Gets the AES-128 key of each segment (on the loading thread) as the fork's chunk source does
     * before loading it: from the key cache when it holds the key URL, else loaded through a
     * DATA_TYPE_DRM data source and put into the cache.
     */
    private void loadKeys(HlsMediaPlaylist playlist) throws IOException {
        EncryptionKeyCache cache = keyCache;
        if (cache == null) {
            return;
        }
        for (HlsMediaPlaylist.Segment segment : playlist.segments) {
            if (segment.fullSegmentEncryptionKeyUri == null) {
                continue;
            }
            Uri keyUri = Uri.parse(segment.fullSegmentEncryptionKeyUri);
            if (cache.containsUri(keyUri)) {
                continue;
            }
            DataSource dataSource = factory.hlsDataSourceFactory.createDataSource(C.DATA_TYPE_DRM);
            try {
                dataSource.open(new DataSpec.Builder().setUri(keyUri).build());
                ByteArrayOutputStream key = new ByteArrayOutputStream();
                byte[] buffer = new byte[64];
                int read;
                while ((read = dataSource.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
                    key.write(buffer, 0, read);
                }
                cache.put(keyUri, key.toByteArray());
            } finally {
                dataSource.close();
            }
        }
    }

    @Override
    protected void onManifestLoaded(HlsManifest manifest, boolean isReload) {
        Uri mediaUri = mediaPlaylistUri;
        if (mediaUri != null) {
            manifestUri = mediaUri;
        }
        HlsMediaPlaylist playlist = manifest.mediaPlaylist;
        if (!isReload || trackGroups.length == 0) {
            trackGroups = buildTrackGroups(manifest.multivariantPlaylist);
        }
        playlistOffsetUs = offsetOf(playlist);
        previousPlaylist = playlist;
        Timeline timeline = buildTimeline(manifest);
        AdPlaybackState ads = getPeriodAdPlaybackState();
        if (ads != null && timeline instanceof SinglePeriodTimeline) {
            ((SinglePeriodTimeline) timeline).setAdPlaybackState(ads);
        }
        refreshSourceInfo(timeline);
        onPlaylistLoaded(manifest);
        if (playlist.isLive()) {
            long targetDurationMs = Math.max(500, playlist.targetDurationUs / 1000);
            scheduleManifestReload((long) (targetDurationMs * factory.playlistUpdateTargetDurationCoefficient));
        }
    }

    /** Hook for subclasses: the ad groups published with the period, null for none. */
    @Nullable
    protected AdPlaybackState getPeriodAdPlaybackState() {
        return null;
    }

    /** Hook for subclasses, called after each (re)loaded playlist was published. */
    protected void onPlaylistLoaded(HlsManifest manifest) {
    }

    /** Start of a live playlist in the stream (kept across reloads by its media sequence). */
    private long offsetOf(HlsMediaPlaylist playlist) {
        HlsMediaPlaylist previous = previousPlaylist;
        if (previous == null || !playlist.isLive()) {
            return 0;
        }
        long delta = playlist.mediaSequence - previous.mediaSequence;
        if (delta <= 0) {
            return playlistOffsetUs;
        }
        if (delta < previous.segments.size()) {
            return playlistOffsetUs + previous.segments.get((int) delta).relativeStartTimeUs;
        }
        return playlistOffsetUs + previous.durationUs + (delta - previous.segments.size()) * previous.targetDurationUs;
    }

    private Timeline buildTimeline(HlsManifest manifest) {
        HlsMediaPlaylist playlist = manifest.mediaPlaylist;
        long durationUs = playlist.durationUs;
        long programStartMs = playlist.hasProgramDateTime ? playlist.startTimeUs / 1000 : C.TIME_UNSET;
        long defaultPositionUs;
        if (!playlist.isLive()) {
            defaultPositionUs = playlist.startOffsetUs != C.TIME_UNSET
                    ? clamp(playlist.startOffsetUs < 0 ? durationUs + playlist.startOffsetUs : playlist.startOffsetUs, durationUs)
                    : 0;
            defaultPositionUs = applyStartOverrides(defaultPositionUs, durationUs, manifest, false);
            lastWindowDurationUs = durationUs;
            return new SinglePeriodTimeline(programStartMs, programStartMs, C.TIME_UNSET, durationUs, durationUs, 0,
                    defaultPositionUs, true, false, false, manifest, mediaItem, null);
        }
        if (factory.liveEdgeLatencyMs != C.TIME_UNSET) {
            defaultPositionUs = durationUs - factory.liveEdgeLatencyMs * 1000;
        } else if (factory.liveTailSegmentIndex != C.INDEX_UNSET && !playlist.segments.isEmpty()) {
            int index = Math.max(0, playlist.segments.size() - 1 - factory.liveTailSegmentIndex);
            defaultPositionUs = playlist.segments.get(index).relativeStartTimeUs;
        } else if (playlist.startOffsetUs != C.TIME_UNSET) {
            defaultPositionUs = playlist.startOffsetUs < 0 ? durationUs + playlist.startOffsetUs : playlist.startOffsetUs;
        } else {
            // media3 first prefers the PART-HOLD-BACK or HOLD-BACK of EXT-X-SERVER-CONTROL when
            // the playlist gives one, and only then three target durations. This stub has no such
            // branch and always falls back to three target durations.
            defaultPositionUs = durationUs - LIVE_HOLD_BACK_TARGET_DURATIONS * playlist.targetDurationUs;
        }
        defaultPositionUs = clamp(defaultPositionUs, durationUs);
        defaultPositionUs = applyStartOverrides(defaultPositionUs, durationUs, manifest, true);
        lastWindowDurationUs = durationUs;
        lastLiveOffsetUs = durationUs - defaultPositionUs;
        MediaItem.LiveConfiguration base = mediaItem.liveConfiguration != null ? mediaItem.liveConfiguration
                : MediaItem.LiveConfiguration.UNSET;
        MediaItem.LiveConfiguration liveConfiguration = base.buildUpon().setTargetOffsetMs(lastLiveOffsetUs / 1000).build();
        long epochOffsetMs = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        return new SinglePeriodTimeline(programStartMs, programStartMs, epochOffsetMs, C.TIME_UNSET, durationUs,
                playlistOffsetUs, defaultPositionUs, true, true, true, manifest, mediaItem, liveConfiguration);
    }

    private long applyStartOverrides(long defaultPositionUs, long durationUs, HlsManifest manifest, boolean live) {
        long overrideUs = factory.windowStartPositionOverrideUs;
        DefaultPositionProvider provider = factory.initialPositionProvider;
        if (provider != null) {
            long probeDurationUs = durationUs;
            Timeline probe = new SinglePeriodTimeline(C.TIME_UNSET, C.TIME_UNSET, C.TIME_UNSET,
                    live ? C.TIME_UNSET : probeDurationUs, probeDurationUs, live ? playlistOffsetUs : 0, defaultPositionUs,
                    true, live, false, manifest, mediaItem, live ? MediaItem.LiveConfiguration.UNSET : null);
            long providedUs = provider.getDefaultPosition(probe);
            if (providedUs != C.TIME_UNSET) {
                overrideUs = providedUs;
            }
        }
        return overrideUs != C.TIME_UNSET && overrideUs != 0 ? clamp(overrideUs, durationUs) : defaultPositionUs;
    }

    private static long clamp(long positionUs, long durationUs) {
        return Math.max(0, Math.min(positionUs, durationUs));
    }

    @Override
    public long getLiveEdge(boolean includeSafetyOffset) {
        HlsManifest current = manifest;
        if (current == null || !current.mediaPlaylist.isLive() || lastWindowDurationUs == C.TIME_UNSET) {
            return C.TIME_UNSET;
        }
        return Math.max(0, lastWindowDurationUs - (includeSafetyOffset ? lastLiveOffsetUs : 0));
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        HlsManifest current = manifest;
        long durationUs = current == null || current.mediaPlaylist.isLive() ? C.TIME_UNSET : current.mediaPlaylist.durationUs;
        // Unlike media3, whose period is an HlsMediaPeriod that loads and extracts segments, this
        // stub returns a StandInMediaPeriod. It is built only from the precomputed track groups,
        // the current manifest and the VOD duration (C.TIME_UNSET for live or before a manifest is
        // loaded).
        return new StandInMediaPeriod(trackGroups, current, durationUs, createEventDispatcher(id));
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        ((StandInMediaPeriod) mediaPeriod).release();
    }

    @Override
    protected void releaseSourceInternal() {
        super.releaseSourceInternal();
        previousPlaylist = null;
        playlistOffsetUs = 0;
        multivariantPlaylist = null;
        mediaPlaylistUri = null;
    }

    /** The groups of the multivariant playlist, as chunkless preparation finds them. */
    static TrackGroupArray buildTrackGroups(HlsMultivariantPlaylist playlist) {
        List<TrackGroup> groups = new ArrayList<>();
        List<Format> videoFormats = new ArrayList<>();
        String variantAudioMime = null;
        for (HlsMultivariantPlaylist.Variant variant : playlist.variants) {
            String codecs = variant.format.codecs;
            String videoMime = MimeTypes.getVideoMediaMimeType(codecs);
            String audioMime = MimeTypes.getAudioMediaMimeType(codecs);
            if (audioMime != null && variantAudioMime == null) {
                variantAudioMime = audioMime;
            }
            boolean audioOnly = codecs != null && videoMime == null && audioMime != null;
            if (!audioOnly) {
                videoFormats.add(variant.format.buildUpon()
                        .setSampleMimeType(videoMime != null ? videoMime : MimeTypes.VIDEO_H264).build());
            }
        }
        if (!videoFormats.isEmpty()) {
            groups.add(new TrackGroup("main", videoFormats.toArray(new Format[0])));
        }
        List<Format> muxedAudio = new ArrayList<>();
        for (HlsMultivariantPlaylist.Rendition rendition : playlist.audios) {
            Format format = withSampleMime(rendition.format, audioMimeOf(playlist, rendition.groupId, variantAudioMime));
            if (rendition.url == null) {
                muxedAudio.add(format);
            } else {
                groups.add(new TrackGroup("audio:" + rendition.groupId + ":" + rendition.name, format));
            }
        }
        if (muxedAudio.isEmpty() && playlist.audios.isEmpty() && variantAudioMime != null) {
            Format base = playlist.muxedAudioFormat != null ? playlist.muxedAudioFormat
                    : new Format.Builder().setId("main:audio").build();
            muxedAudio.add(withSampleMime(base, variantAudioMime));
        }
        if (!muxedAudio.isEmpty()) {
            groups.add(new TrackGroup("main:audio", muxedAudio.toArray(new Format[0])));
        }
        for (HlsMultivariantPlaylist.Rendition rendition : playlist.subtitles) {
            groups.add(new TrackGroup("subtitle:" + rendition.groupId + ":" + rendition.name,
                    withSampleMime(rendition.format, MimeTypes.TEXT_VTT)));
        }
        List<Format> captions = new ArrayList<>(playlist.muxedCaptionFormats);
        if (captions.isEmpty()) {
            for (HlsMultivariantPlaylist.Rendition rendition : playlist.closedCaptions) {
                captions.add(rendition.format);
            }
        }
        for (int i = 0; i < captions.size(); i++) {
            groups.add(new TrackGroup("main:cc:" + i, withSampleMime(captions.get(i), MimeTypes.APPLICATION_CEA608)));
        }
        groups.add(new TrackGroup("main:id3", new Format.Builder().setId("ID3")
                .setSampleMimeType(MimeTypes.APPLICATION_ID3).build()));
        return new TrackGroupArray(groups.toArray(new TrackGroup[0]));
    }

    private static String audioMimeOf(HlsMultivariantPlaylist playlist, String groupId, @Nullable String fallback) {
        for (HlsMultivariantPlaylist.Variant variant : playlist.variants) {
            if (groupId.equals(variant.audioGroupId)) {
                String mime = MimeTypes.getAudioMediaMimeType(variant.format.codecs);
                if (mime != null) {
                    return mime;
                }
            }
        }
        return fallback != null ? fallback : MimeTypes.AUDIO_AAC;
    }

    private static Format withSampleMime(Format format, String defaultMime) {
        return format.sampleMimeType != null ? format : format.buildUpon().setSampleMimeType(defaultMime).build();
    }
}
