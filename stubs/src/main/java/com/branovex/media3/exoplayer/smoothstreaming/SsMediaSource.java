/* Stand-in for the media3 fork's SsMediaSource (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.smoothstreaming;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.MediaItem;
import com.branovex.media3.common.MimeTypes;
import com.branovex.media3.common.Timeline;
import com.branovex.media3.common.TrackGroup;
import com.branovex.media3.datasource.DataSource;
import com.branovex.media3.exoplayer.DefaultPositionProvider;
import com.branovex.media3.exoplayer.drm.DrmSessionManagerProvider;
import com.branovex.media3.exoplayer.smoothstreaming.manifest.SsManifest;
import com.branovex.media3.exoplayer.smoothstreaming.manifest.SsManifestParser;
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

import java.io.IOException;
import java.io.InputStream;

/**
 * A Smooth Streaming source. It loads and parses the client manifest, publishes one window of one
 * period (VOD: the presentation; live: the DVR window ending at the newest fragment, default
 * position the live presentation delay behind it, reloaded every 5 s), and creates periods with
 * one track group per stream element (its quality levels' formats).
 */
public final class SsMediaSource extends ManifestLoadingMediaSource<SsManifest> {

    public static final long DEFAULT_LIVE_PRESENTATION_DELAY_MS = 30_000;
    private static final long LIVE_MANIFEST_RELOAD_INTERVAL_MS = 5_000;

    /** Builds Smooth Streaming sources. */
    public static final class Factory implements MediaSourceFactory {
        private final SsChunkSource.Factory chunkSourceFactory;
        @Nullable private final DataSource.Factory manifestDataSourceFactory;
        @Nullable private RetryCounter manifestRetryCounter;
        @Nullable private RetryCounter segmentsRetryCounter;
        @Nullable private CmcdConfiguration.Factory cmcdConfigurationFactory;
        private long livePresentationDelayMs = DEFAULT_LIVE_PRESENTATION_DELAY_MS;
        private long windowStartPositionOverrideUs = C.TIME_UNSET;
        @Nullable private DrmSessionManagerProvider drmSessionManagerProvider;
        @Nullable private DrmSessionManagerProvider audioDrmSessionManagerProvider;
        @Nullable private LoadErrorHandlingPolicy loadErrorHandlingPolicy;
        @Nullable private DefaultPositionProvider initialPositionProvider;

        public Factory(SsChunkSource.Factory chunkSourceFactory, @Nullable DataSource.Factory manifestDataSourceFactory) {
            this.chunkSourceFactory = chunkSourceFactory;
            this.manifestDataSourceFactory = manifestDataSourceFactory;
        }

        /** Fragments and manifest both from this data source factory. */
        public Factory(DataSource.Factory dataSourceFactory) {
            this(new DefaultSsChunkSource.Factory(dataSourceFactory), dataSourceFactory);
        }

        public Factory setManifestRetryCounter(RetryCounter manifestRetryCounter) {
            this.manifestRetryCounter = manifestRetryCounter;
            return this;
        }

        public Factory setSegmentsRetryCounter(RetryCounter segmentsRetryCounter) {
            this.segmentsRetryCounter = segmentsRetryCounter;
            return this;
        }

        public Factory setCmcdConfigurationFactory(CmcdConfiguration.Factory cmcdConfigurationFactory) {
            this.cmcdConfigurationFactory = cmcdConfigurationFactory;
            return this;
        }

        /** How far (ms) behind the live edge playback starts; negative: the default. */
        public Factory setLivePresentationDelayMs(long livePresentationDelayMs) {
            this.livePresentationDelayMs = livePresentationDelayMs < 0 ? DEFAULT_LIVE_PRESENTATION_DELAY_MS
                    : livePresentationDelayMs;
            return this;
        }

        /** The window position (us) playback starts from, instead of the default one. */
        public Factory setWindowStartPositionOverride(long windowStartPositionUs) {
            this.windowStartPositionOverrideUs = windowStartPositionUs;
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
            return new int[] {C.CONTENT_TYPE_SS};
        }

        @Override
        public SsMediaSource createMediaSource(MediaItem mediaItem) {
            return new SsMediaSource(mediaItem, null, this);
        }

        /** A source for an already parsed manifest (nothing is loaded). */
        public SsMediaSource createMediaSource(SsManifest manifest) {
            // This stub accepts a live manifest here, unlike media3, which rejects a live
            // sideloaded manifest with an IllegalArgumentException.
            return new SsMediaSource(new MediaItem.Builder().setUri(Uri.parse("ss://sideloaded"))
                    .setMimeType(MimeTypes.APPLICATION_SS).build(), manifest, this);
        }
    }

    private final Factory factory;
    private long liveEdgeInWindowUs = C.TIME_UNSET;

    private SsMediaSource(MediaItem mediaItem, @Nullable SsManifest sideloadedManifest, Factory factory) {
        super(mediaItem, sideloadedManifest, factory.manifestDataSourceFactory, factory.manifestRetryCounter,
                factory.cmcdConfigurationFactory != null ? factory.cmcdConfigurationFactory.createCmcdConfiguration(mediaItem) : null,
                null);
        this.factory = factory;
    }

    @Override
    protected SsManifest parseManifest(Uri uri, InputStream inputStream) throws IOException {
        return new SsManifestParser().parse(uri, inputStream);
    }

    @Override
    protected void onManifestLoaded(SsManifest manifest, boolean isReload) {
        refreshSourceInfo(buildTimeline(manifest));
        if (manifest.isLive) {
            // This stub reloads a fixed 5 s after each load completes, while media3 counts the 5 s
            // from when the previous manifest load started, so a slow load is followed by a
            // shorter wait there.
            scheduleManifestReload(LIVE_MANIFEST_RELOAD_INTERVAL_MS);
        }
    }

    private Timeline buildTimeline(SsManifest manifest) {
        long startTimeUs = Long.MAX_VALUE;
        long endTimeUs = Long.MIN_VALUE;
        for (SsManifest.StreamElement element : manifest.streamElements) {
            if (element.chunkCount > 0) {
                startTimeUs = Math.min(startTimeUs, element.getStartTimeUs(0));
                endTimeUs = Math.max(endTimeUs, element.getStartTimeUs(element.chunkCount - 1)
                        + element.getChunkDurationUs(element.chunkCount - 1));
            }
        }
        if (startTimeUs == Long.MAX_VALUE) {
            startTimeUs = 0;
            endTimeUs = manifest.durationUs == C.TIME_UNSET ? 0 : manifest.durationUs;
        }
        Timeline timeline;
        if (manifest.isLive) {
            if (manifest.dvrWindowLengthUs != C.TIME_UNSET && manifest.dvrWindowLengthUs > 0) {
                startTimeUs = Math.max(startTimeUs, endTimeUs - manifest.dvrWindowLengthUs);
            }
            long durationUs = endTimeUs - startTimeUs;
            // If the delay is larger than the window, this stub clamps the default position to 0.
            // In media3, any result below 5 s becomes min(5 s, half the window). For example, with
            // a 20 s window and the 30 s default delay, this stub gives 0, while media3 gives 5 s.
            long defaultUs = Math.max(0, durationUs - factory.livePresentationDelayMs * 1000);
            defaultUs = applyStartOverrides(defaultUs, durationUs, manifest, startTimeUs, true);
            liveEdgeInWindowUs = durationUs;
            MediaItem.LiveConfiguration base = mediaItem.liveConfiguration != null ? mediaItem.liveConfiguration
                    : MediaItem.LiveConfiguration.UNSET;
            timeline = new SinglePeriodTimeline(C.TIME_UNSET, C.TIME_UNSET, C.TIME_UNSET, C.TIME_UNSET, durationUs,
                    startTimeUs, defaultUs, true, true, true, manifest, mediaItem,
                    base.buildUpon().setTargetOffsetMs((durationUs - defaultUs) / 1000).build());
        } else {
            long durationUs = manifest.durationUs != C.TIME_UNSET && manifest.durationUs != 0 ? manifest.durationUs
                    : endTimeUs - startTimeUs;
            long defaultUs = applyStartOverrides(0, durationUs, manifest, startTimeUs, false);
            timeline = new SinglePeriodTimeline(C.TIME_UNSET, C.TIME_UNSET, C.TIME_UNSET, startTimeUs + durationUs,
                    durationUs, startTimeUs, defaultUs, true, false, false, manifest, mediaItem, null);
        }
        return timeline;
    }

    private long applyStartOverrides(long defaultUs, long durationUs, SsManifest manifest, long startTimeUs, boolean live) {
        long overrideUs = factory.windowStartPositionOverrideUs;
        DefaultPositionProvider provider = factory.initialPositionProvider;
        if (provider != null) {
            long providedUs = provider.getDefaultPosition(new SinglePeriodTimeline(C.TIME_UNSET, C.TIME_UNSET,
                    C.TIME_UNSET, live ? C.TIME_UNSET : startTimeUs + durationUs, durationUs, startTimeUs, defaultUs,
                    true, live, false, manifest, mediaItem, live ? MediaItem.LiveConfiguration.UNSET : null));
            if (providedUs != C.TIME_UNSET) {
                overrideUs = providedUs;
            }
        }
        return overrideUs != C.TIME_UNSET && overrideUs != 0 ? Math.max(0, Math.min(overrideUs, durationUs)) : defaultUs;
    }

    @Override
    public long getLiveEdge(boolean includeSafetyOffset) {
        SsManifest current = manifest;
        if (current == null || !current.isLive || liveEdgeInWindowUs == C.TIME_UNSET) {
            return C.TIME_UNSET;
        }
        return Math.max(0, liveEdgeInWindowUs - (includeSafetyOffset ? factory.livePresentationDelayMs * 1000 : 0));
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        SsManifest current = manifest;
        if (current == null) {
            return new StandInMediaPeriod(TrackGroupArray.EMPTY, null, C.TIME_UNSET);
        }
        TrackGroup[] groups = new TrackGroup[current.streamElements.length];
        for (int i = 0; i < groups.length; i++) {
            SsManifest.StreamElement element = current.streamElements[i];
            groups[i] = new TrackGroup(element.name != null ? element.name : Integer.toString(i), element.formats);
        }
        // The chunk source factory is not used for periods in this stub. In media3, the period is
        // an SsMediaPeriod that loads fragments through chunk sources from that factory.
        return new StandInMediaPeriod(new TrackGroupArray(groups), current,
                current.isLive ? C.TIME_UNSET : current.durationUs, createEventDispatcher(id));
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        ((StandInMediaPeriod) mediaPeriod).release();
    }
}
