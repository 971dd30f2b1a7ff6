/* Stand-in for the media3 fork's DashMediaSource (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.dash;

import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.MediaItem;
import com.branovex.media3.common.MimeTypes;
import com.branovex.media3.common.Timeline;
import com.branovex.media3.common.TrackGroup;
import com.branovex.media3.datasource.DataSource;
import com.branovex.media3.datasource.DataSourceUtil;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.datasource.TransferListener;
import com.branovex.media3.exoplayer.DefaultPositionProvider;
import com.branovex.media3.exoplayer.dash.manifest.AdaptationSet;
import com.branovex.media3.exoplayer.dash.manifest.BaseUrl;
import com.branovex.media3.exoplayer.dash.manifest.DashManifest;
import com.branovex.media3.exoplayer.dash.manifest.DashManifestParser;
import com.branovex.media3.exoplayer.dash.manifest.Descriptor;
import com.branovex.media3.exoplayer.dash.manifest.EventStream;
import com.branovex.media3.exoplayer.dash.manifest.InternalSourceSelector;
import com.branovex.media3.exoplayer.dash.manifest.Period;
import com.branovex.media3.exoplayer.dash.manifest.RangedUri;
import com.branovex.media3.exoplayer.dash.manifest.Representation;
import com.branovex.media3.exoplayer.dash.manifest.UtcTimingElement;
import com.branovex.media3.exoplayer.drm.DrmSessionManager;
import com.branovex.media3.exoplayer.drm.DrmSessionManagerProvider;
import com.branovex.media3.exoplayer.source.ManifestLoadingMediaSource;
import com.branovex.media3.exoplayer.source.MediaPeriod;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.media3.exoplayer.source.MediaSourceFactory;
import com.branovex.media3.exoplayer.source.StandInMediaPeriod;
import com.branovex.media3.exoplayer.source.TrackGroupArray;
import com.branovex.media3.exoplayer.upstream.Allocator;
import com.branovex.media3.exoplayer.upstream.CmcdConfiguration;
import com.branovex.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import com.branovex.media3.exoplayer.upstream.RetryCounter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A DASH source. It loads and parses the MPD (see {@link ManifestLoadingMediaSource}), publishes
 * one window over all periods (static: the whole presentation; dynamic: the time-shift window up
 * to the live edge at the wall clock, with the default position a live offset behind it, reloaded
 * every minimumUpdatePeriod), and creates periods whose track groups are the period's adaptation
 * sets, in order, each with the formats of its representations, then one metadata group per
 * EventStream, and which load the segments of the selected tracks and give the events of the
 * selected EventStreams (see {@link DashMediaPeriod}). Period uids are Integers
 * (first period id + index), so a MediaPeriodId(periodIndex) picks a period of a first manifest.
 * Where a representation offers several BaseURLs, the first segment is loaded as the source is
 * prepared to choose one (see {@link #loadFirstSegment}); the periods' segments come from it.
 */
public final class DashMediaSource extends ManifestLoadingMediaSource<DashManifest> {

    /** Live offset used when neither the media item nor the manifest gives one. */
    public static final long DEFAULT_FALLBACK_TARGET_LIVE_OFFSET_MS = 30_000;
    /** Reload interval of a dynamic manifest that declares minimumUpdatePeriod 0. */
    public static final long DEFAULT_MANIFEST_RELOAD_INTERVAL_MS = 5_000;
    private static final String TRICK_MODE_SCHEME = "http://dashif.org/guidelines/trickmode";

    /** Builds DASH sources; the fork's settings are kept (most only matter for segment loading). */
    public static final class Factory implements MediaSourceFactory {

        private final DefaultDashChunkSource.Factory chunkSourceFactory;
        @Nullable private final DataSource.Factory manifestDataSourceFactory;
        private final boolean snapToSegmentStart;
        private final long timesyncSafetyMs;
        private DashManifestParser manifestParser = new DashManifestParser();
        @Nullable private RetryCounter manifestRetryCounter;
        @Nullable private RetryCounter segmentsRetryCounter;
        @Nullable private RetryCounter staleRetryCounter;
        @Nullable private CmcdConfiguration.Factory cmcdConfigurationFactory;
        @Nullable private MediaSource.SourceErrorListener sourceErrorListener;
        @Nullable private InternalSourceSelector.Factory sourceSelectorFactory;
        @Nullable private DrmSessionManagerProvider drmSessionManagerProvider;
        @Nullable private DrmSessionManagerProvider audioDrmSessionManagerProvider;
        @Nullable private LoadErrorHandlingPolicy loadErrorHandlingPolicy;
        @Nullable private DefaultPositionProvider initialPositionProvider;
        @Nullable private UtcTimingElement customUtcTimingElement;
        private boolean forceCustomUtcTimingElement;
        private long minPlaybackStartMs = C.TIME_UNSET;
        private boolean preferLatencyOverBufferSafety;
        private int notifyManifestIntervalMs;
        private boolean clipPeriods;
        private boolean forceInStreamDrmInitData;
        private boolean groupTrickPlayAdaptations = true;
        private boolean enableWorkaroundEveryVideoFrameIsSyncFrame;
        private long subtitleSubSampleOffsetUs;
        private long windowStartPositionOverrideUs = C.TIME_UNSET;

        public Factory(DefaultDashChunkSource.Factory chunkSourceFactory,
                @Nullable DataSource.Factory manifestDataSourceFactory, boolean snapToSegmentStart,
                long timesyncSafetyMs) {
            this.chunkSourceFactory = chunkSourceFactory;
            this.manifestDataSourceFactory = manifestDataSourceFactory;
            this.snapToSegmentStart = snapToSegmentStart;
            this.timesyncSafetyMs = timesyncSafetyMs;
        }

        /** Segments and manifest both from this data source factory. */
        public Factory(DataSource.Factory dataSourceFactory) {
            this(new DefaultDashChunkSource.Factory(dataSourceFactory), dataSourceFactory, false, 0);
        }

        public Factory setManifestParser(DashManifestParser manifestParser) {
            this.manifestParser = manifestParser;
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

        public Factory setStaleRetryCounter(RetryCounter staleRetryCounter) {
            this.staleRetryCounter = staleRetryCounter;
            return this;
        }

        public Factory setCmcdConfigurationFactory(CmcdConfiguration.Factory cmcdConfigurationFactory) {
            this.cmcdConfigurationFactory = cmcdConfigurationFactory;
            return this;
        }

        public Factory setSourceErrorListener(@Nullable MediaSource.SourceErrorListener sourceErrorListener) {
            this.sourceErrorListener = sourceErrorListener;
            return this;
        }

        public Factory setSourceSelectorFactory(@Nullable InternalSourceSelector.Factory sourceSelectorFactory) {
            this.sourceSelectorFactory = sourceSelectorFactory;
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

        public Factory setCustomUTCTimingElement(@Nullable UtcTimingElement utcTimingElement, boolean force) {
            this.customUtcTimingElement = utcTimingElement;
            this.forceCustomUtcTimingElement = force;
            return this;
        }

        public Factory setNotifyManifestIntervalMs(int notifyManifestIntervalMs) {
            this.notifyManifestIntervalMs = notifyManifestIntervalMs;
            return this;
        }

        public Factory setClipPeriods(boolean clipPeriods) {
            this.clipPeriods = clipPeriods;
            return this;
        }

        public Factory setForceInStreamDrmInitData(boolean forceInStreamDrmInitData) {
            this.forceInStreamDrmInitData = forceInStreamDrmInitData;
            return this;
        }

        public Factory setGroupTrickPlayAdaptations(boolean groupTrickPlayAdaptations) {
            this.groupTrickPlayAdaptations = groupTrickPlayAdaptations;
            return this;
        }

        public Factory setEnableWorkaroundEveryVideoFrameIsSyncFrame(boolean enable) {
            this.enableWorkaroundEveryVideoFrameIsSyncFrame = enable;
            return this;
        }

        public Factory setSubtitleSubSampleOffsetUs(long subtitleSubSampleOffsetUs) {
            this.subtitleSubSampleOffsetUs = subtitleSubSampleOffsetUs;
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

        /**
         * The policy is only stored and never read in this stub, unlike media3, whose
         * DashMediaSource asks this policy whether, and after what delay, to retry failed manifest
         * and segment loads.
         */
        @Override
        public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
            this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
            return this;
        }

        @Override
        public int[] getSupportedTypes() {
            return new int[] {C.CONTENT_TYPE_DASH};
        }

        @Override
        public DashMediaSource createMediaSource(MediaItem mediaItem) {
            return new DashMediaSource(mediaItem, null, this);
        }

        /** A source for an already parsed manifest (nothing is loaded). */
        public DashMediaSource createMediaSource(DashManifest manifest) {
            // A dynamic manifest is taken as is here, unlike media3's DashMediaSource.Factory,
            // which throws an IllegalArgumentException when a sideloaded manifest is dynamic.
            MediaItem mediaItem = new MediaItem.Builder()
                    .setUri(manifest.location != null ? manifest.location : Uri.parse("dash://sideloaded"))
                    .setMimeType(MimeTypes.APPLICATION_MPD).build();
            return new DashMediaSource(mediaItem, manifest, this);
        }
    }

    private final Factory factory;
    private final DashManifestParser parser;
    /** Uid of the manifest's first period; kept across reloads by matching period ids. */
    private int firstPeriodId;
    /** Window start in ms since availabilityStartTime of the last published dynamic window. */
    private long windowStartMsInPresentation;
    private long liveOffsetMs = DEFAULT_FALLBACK_TARGET_LIVE_OFFSET_MS;
    /** DRM for the periods' protected tracks (audio ones through the audio manager when set). */
    private final DrmSessionManager drmSessionManager;
    @Nullable private final DrmSessionManager audioDrmSessionManager;
    /** The playback's BaseURL selector (from the factory), made when the source is prepared. */
    @Nullable private InternalSourceSelector sourceSelector;
    private volatile boolean firstSegmentTried;
    /** Why the first segment could not be loaded from any BaseURL; the periods fail with it. */
    @Nullable private volatile IOException segmentError;
    /** The player's transfer listener, told about segment transfers too. */
    @Nullable private TransferListener mediaTransferListener;

    private DashMediaSource(MediaItem mediaItem, @Nullable DashManifest sideloadedManifest, Factory factory) {
        super(mediaItem, sideloadedManifest, factory.manifestDataSourceFactory, factory.manifestRetryCounter,
                factory.cmcdConfigurationFactory != null ? factory.cmcdConfigurationFactory.createCmcdConfiguration(mediaItem) : null,
                factory.sourceErrorListener);
        this.factory = factory;
        this.parser = factory.manifestParser;
        this.drmSessionManager = factory.drmSessionManagerProvider != null
                ? factory.drmSessionManagerProvider.get(mediaItem) : DrmSessionManager.DRM_UNSUPPORTED;
        this.audioDrmSessionManager = factory.audioDrmSessionManagerProvider != null
                ? factory.audioDrmSessionManagerProvider.get(mediaItem) : null;
    }

    @Override
    protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
        this.mediaTransferListener = mediaTransferListener;
        drmSessionManager.setPlayer(Looper.myLooper(), getPlayerId());
        drmSessionManager.prepare();
        if (audioDrmSessionManager != null && audioDrmSessionManager != drmSessionManager) {
            audioDrmSessionManager.setPlayer(Looper.myLooper(), getPlayerId());
            audioDrmSessionManager.prepare();
        }
        sourceSelector = factory.sourceSelectorFactory != null ? factory.sourceSelectorFactory.create() : null;
        firstSegmentTried = false;
        segmentError = null;
        super.prepareSourceInternal(mediaTransferListener);
    }

    @Override
    protected void releaseSourceInternal() {
        super.releaseSourceInternal();
        drmSessionManager.release();
        if (audioDrmSessionManager != null && audioDrmSessionManager != drmSessionManager) {
            audioDrmSessionManager.release();
        }
    }

    @Override
    protected DashManifest parseManifest(Uri uri, InputStream inputStream) throws IOException {
        DashManifest parsed = parser.parse(uri, inputStream);
        if (!firstSegmentTried) {
            firstSegmentTried = true;
            segmentError = loadFirstSegment(parsed);
        }
        return parsed;
    }

    /**
     * On the loading thread, as the fork's chunk sources pick the BaseURL of each segment: the
     * initialization segment (else the first segment) of the first representation that offers
     * more than one BaseURL is loaded through the chunk data source from the BaseURL the
     * selector picks; each outcome is reported to it, and a failure is tried again from the
     * BaseURL it picks next while it asks for a retry. Returns the error when none served it.
     */
    @Nullable
    private IOException loadFirstSegment(DashManifest m) {
        InternalSourceSelector selector = sourceSelector;
        Representation representation = null;
        for (int p = 0; p < m.getPeriodCount() && representation == null; p++) {
            for (AdaptationSet set : m.getPeriod(p).adaptationSets) {
                if (!set.representations.isEmpty() && set.representations.get(0).baseUrls.size() > 1) {
                    representation = set.representations.get(0);
                    break;
                }
            }
        }
        if (selector == null || representation == null) {
            return null;
        }
        RangedUri segment = representation.getInitializationUri();
        if (segment == null && representation instanceof Representation.MultiSegmentRepresentation) {
            Representation.MultiSegmentRepresentation multi = (Representation.MultiSegmentRepresentation) representation;
            segment = multi.getSegmentUrl(multi.getFirstSegmentNum());
        }
        if (segment == null) {
            segment = new RangedUri(null, 0, C.LENGTH_UNSET);
        }
        IOException error = new IOException("No BaseURL selected");
        for (int attempt = 0; attempt < representation.baseUrls.size(); attempt++) {
            BaseUrl baseUrl = selector.selectBaseUrl(representation.baseUrls);
            if (baseUrl == null) {
                return error;
            }
            Uri uri = segment.resolveUri(baseUrl.url);
            DataSource dataSource = factory.chunkSourceFactory.dataSourceFactory.createDataSource();
            try {
                dataSource.open(new DataSpec(uri, segment.start, segment.length, representation.getCacheKey()));
                DataSourceUtil.readToEnd(dataSource); // nothing is kept
                selector.onLoadResult(uri.toString(), InternalSourceSelector.LoadResult.Success);
                return null;
            } catch (IOException e) {
                error = e;
                if (!selector.onLoadResult(uri.toString(), InternalSourceSelector.LoadResult.Error)) {
                    return e;
                }
            } finally {
                DataSourceUtil.closeQuietly(dataSource);
            }
        }
        return error;
    }

    @Override
    protected void onManifestLoaded(DashManifest newManifest, boolean isReload) {
        updateFirstPeriodId(newManifest);
        refreshSourceInfo(buildTimeline(newManifest));
        if (newManifest.location != null) {
            manifestUri = newManifest.location;
        }
        if (newManifest.dynamic && newManifest.minUpdatePeriodMs != C.TIME_UNSET) {
            scheduleManifestReload(newManifest.minUpdatePeriodMs == 0 ? DEFAULT_MANIFEST_RELOAD_INTERVAL_MS
                    : newManifest.minUpdatePeriodMs);
        }
    }

    private void updateFirstPeriodId(DashManifest newManifest) {
        DashManifest old = this.lastPublished;
        this.lastPublished = newManifest;
        if (old == null || newManifest.getPeriodCount() == 0) {
            return;
        }
        Period newFirst = newManifest.getPeriod(0);
        for (int i = 0; i < old.getPeriodCount(); i++) {
            Period oldPeriod = old.getPeriod(i);
            boolean same = newFirst.id != null ? newFirst.id.equals(oldPeriod.id) : newFirst.startMs == oldPeriod.startMs;
            if (same) {
                firstPeriodId += i;
                return;
            }
        }
        firstPeriodId += old.getPeriodCount();
    }

    @Nullable private DashManifest lastPublished;

    private Timeline buildTimeline(DashManifest m) {
        int periodCount = m.getPeriodCount();
        if (periodCount == 0) {
            return Timeline.EMPTY;
        }
        long firstStartMs = m.getPeriod(0).startMs;
        long windowStartMs = firstStartMs;
        long windowDurationUs;
        long defaultPositionUs = 0;
        MediaItem.LiveConfiguration liveConfiguration = null;
        long presentationStartTimeMs = C.TIME_UNSET;
        long windowStartTimeMs = C.TIME_UNSET;
        long epochOffsetMs = C.TIME_UNSET;
        if (m.dynamic && m.availabilityStartTimeMs != C.TIME_UNSET) {
            // The live edge comes straight from the device clock, and no UTCTiming element is
            // resolved first, neither the manifest's nor the factory's custom one. Media3 instead
            // syncs its clock with the server before it publishes a live window, using the
            // manifest's UTCTiming element where there is one.
            long nowMs = System.currentTimeMillis();
            long liveEdgeMs = nowMs - m.availabilityStartTimeMs;
            if (m.durationMs != C.TIME_UNSET) {
                liveEdgeMs = Math.min(liveEdgeMs, m.durationMs);
            }
            if (m.timeShiftBufferDepthMs != C.TIME_UNSET) {
                windowStartMs = Math.max(firstStartMs, liveEdgeMs - m.timeShiftBufferDepthMs);
            }
            windowDurationUs = Math.max(0, liveEdgeMs - windowStartMs) * 1000;
            liveOffsetMs = mediaItem.liveConfiguration != null && mediaItem.liveConfiguration.targetOffsetMs != C.TIME_UNSET
                    ? mediaItem.liveConfiguration.targetOffsetMs
                    : m.suggestedPresentationDelayMs != C.TIME_UNSET ? m.suggestedPresentationDelayMs
                    : DEFAULT_FALLBACK_TARGET_LIVE_OFFSET_MS;
            defaultPositionUs = Math.max(0, windowDurationUs - liveOffsetMs * 1000);
            MediaItem.LiveConfiguration base = mediaItem.liveConfiguration != null ? mediaItem.liveConfiguration
                    : MediaItem.LiveConfiguration.UNSET;
            liveConfiguration = base.buildUpon().setTargetOffsetMs(liveOffsetMs).build();
            presentationStartTimeMs = m.availabilityStartTimeMs;
            windowStartTimeMs = m.availabilityStartTimeMs + windowStartMs;
            epochOffsetMs = nowMs - SystemClock.elapsedRealtime();
            windowStartMsInPresentation = windowStartMs;
        } else {
            long totalDurationMs = m.durationMs != C.TIME_UNSET ? m.durationMs - firstStartMs
                    : m.getPeriodDurationMs(periodCount - 1) == C.TIME_UNSET ? C.TIME_UNSET
                    : m.getPeriod(periodCount - 1).startMs + m.getPeriodDurationMs(periodCount - 1) - firstStartMs;
            windowDurationUs = totalDurationMs == C.TIME_UNSET ? C.TIME_UNSET : totalDurationMs * 1000;
        }
        // As in the engine, the window spans all periods and may begin in a later one.
        long positionInFirstPeriodUs = (windowStartMs - firstStartMs) * 1000;
        DashTimeline timeline = new DashTimeline(m, firstPeriodId, windowStartMs, positionInFirstPeriodUs,
                windowDurationUs, defaultPositionUs, presentationStartTimeMs, windowStartTimeMs, epochOffsetMs, mediaItem, liveConfiguration);
        long overrideUs = factory.windowStartPositionOverrideUs;
        DefaultPositionProvider provider = factory.initialPositionProvider;
        if (provider != null) {
            long providedUs = provider.getDefaultPosition(timeline);
            if (providedUs != C.TIME_UNSET) {
                overrideUs = providedUs;
            }
        }
        if (overrideUs != C.TIME_UNSET && overrideUs != 0) {
            timeline = timeline.withDefaultPosition(windowDurationUs == C.TIME_UNSET ? overrideUs
                    : Math.min(overrideUs, windowDurationUs));
        }
        return timeline;
    }

    @Override
    public long getLiveEdge(boolean includeSafetyOffset) {
        DashManifest m = manifest;
        if (m == null || !m.dynamic || m.availabilityStartTimeMs == C.TIME_UNSET) {
            return C.TIME_UNSET;
        }
        long liveEdgeMs = System.currentTimeMillis() - m.availabilityStartTimeMs - windowStartMsInPresentation;
        if (includeSafetyOffset) {
            liveEdgeMs -= liveOffsetMs;
        }
        return Math.max(0, liveEdgeMs) * 1000;
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        DashManifest m = manifest;
        int index = id.periodUid instanceof Integer ? (Integer) id.periodUid - firstPeriodId : C.INDEX_UNSET;
        if (m == null || index < 0 || index >= m.getPeriodCount()) {
            StandInMediaPeriod missing = new StandInMediaPeriod(TrackGroupArray.EMPTY, m, C.TIME_UNSET);
            missing.setPrepareError(new DashPeriodNotFoundException("Period " + id.periodUid + " not found"));
            return missing;
        }
        TransferListener transferListener = mediaTransferListener;
        DataSource.Factory segmentDataSourceFactory = () -> {
            DataSource dataSource = factory.chunkSourceFactory.dataSourceFactory.createDataSource();
            if (transferListener != null) {
                dataSource.addTransferListener(transferListener);
            }
            return dataSource;
        };
        StandInMediaPeriod period = new DashMediaPeriod(buildTrackGroups(m.getPeriod(index)), m, index,
                createEventDispatcher(id), new DefaultDashChunkSource.Factory(segmentDataSourceFactory, sourceSelector),
                factory.segmentsRetryCounter != null ? factory.segmentsRetryCounter : RetryCounter.DEFAULT_VOD);
        period.setDrmSessionManagers(drmSessionManager, audioDrmSessionManager);
        period.setPrepareError(segmentError);
        return period;
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        ((StandInMediaPeriod) mediaPeriod).release();
    }

    /**
     * One group per adaptation set, in order, with its representations' formats and trick-play
     * links, then one per EventStream with an EMSG format (as the engine builds them).
     */
    static TrackGroupArray buildTrackGroups(Period period) {
        List<AdaptationSet> sets = period.adaptationSets;
        // Each adaptation set becomes a group of its own, and trick-mode sets are only linked by
        // index. Media3 instead merges adaptation sets linked by an adaptation-set-switching
        // property into one group, and adds extra groups for embedded event messages and CEA-608
        // captions.
        TrackGroup[] groups = new TrackGroup[sets.size() + period.eventStreams.size()];
        for (int i = 0; i < sets.size(); i++) {
            AdaptationSet set = sets.get(i);
            Format[] formats = new Format[set.representations.size()];
            for (int j = 0; j < formats.length; j++) {
                formats[j] = set.representations.get(j).format;
            }
            List<Integer> trickModeIds = new ArrayList<>();
            for (int k = 0; k < sets.size(); k++) {
                if (k != i && sets.get(k).id != AdaptationSet.ID_UNSET && isTrickModeOf(set, sets.get(k).id)) {
                    trickModeIds.add(k);
                }
            }
            String groupId = set.id != AdaptationSet.ID_UNSET ? Long.toString(set.id) : "i" + i;
            groups[i] = new TrackGroup(groupId, trickModeIds.toArray(new Integer[0]), formats);
        }
        for (int i = 0; i < period.eventStreams.size(); i++) {
            EventStream eventStream = period.eventStreams.get(i);
            String id = eventStream.schemeIdUri + "/" + eventStream.value;
            groups[sets.size() + i] = new TrackGroup(id + ":" + i,
                    new Format.Builder().setId(id).setSampleMimeType(MimeTypes.APPLICATION_EMSG).build());
        }
        return new TrackGroupArray(groups);
    }

    private static boolean isTrickModeOf(AdaptationSet candidate, long mainId) {
        List<Descriptor> properties = new ArrayList<>(candidate.essentialProperties);
        properties.addAll(candidate.supplementalProperties);
        for (Descriptor descriptor : properties) {
            if (TRICK_MODE_SCHEME.equals(descriptor.schemeIdUri) && descriptor.value != null) {
                for (String value : descriptor.value.split(",")) {
                    if (value.trim().equals(Long.toString(mainId))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** One window over the manifest's periods. */
    private static final class DashTimeline extends Timeline {
        private final DashManifest manifest;
        private final int firstPeriodId;
        private final long windowStartMs;
        private final long positionInFirstPeriodUs;
        private final long windowDurationUs;
        private final long defaultPositionUs;
        private final long presentationStartTimeMs;
        private final long windowStartTimeMs;
        private final long epochOffsetMs;
        private final MediaItem mediaItem;
        @Nullable private final MediaItem.LiveConfiguration liveConfiguration;

        DashTimeline(DashManifest manifest, int firstPeriodId, long windowStartMs,
                long positionInFirstPeriodUs, long windowDurationUs, long defaultPositionUs,
                long presentationStartTimeMs, long windowStartTimeMs, long epochOffsetMs, MediaItem mediaItem,
                @Nullable MediaItem.LiveConfiguration liveConfiguration) {
            this.manifest = manifest;
            this.firstPeriodId = firstPeriodId;
            this.windowStartMs = windowStartMs;
            this.positionInFirstPeriodUs = positionInFirstPeriodUs;
            this.windowDurationUs = windowDurationUs;
            this.defaultPositionUs = defaultPositionUs;
            this.presentationStartTimeMs = presentationStartTimeMs;
            this.windowStartTimeMs = windowStartTimeMs;
            this.epochOffsetMs = epochOffsetMs;
            this.mediaItem = mediaItem;
            this.liveConfiguration = liveConfiguration;
        }

        DashTimeline withDefaultPosition(long newDefaultPositionUs) {
            return new DashTimeline(manifest, firstPeriodId, windowStartMs,
                    positionInFirstPeriodUs, windowDurationUs, newDefaultPositionUs, presentationStartTimeMs,
                    windowStartTimeMs, epochOffsetMs, mediaItem, liveConfiguration);
        }

        @Override
        public int getWindowCount() {
            return 1;
        }

        @Override
        public Window getWindow(int windowIndex, Window window, long defaultPositionProjectionUs) {
            if (windowIndex != 0) {
                throw new IndexOutOfBoundsException();
            }
            return window.set(Window.SINGLE_WINDOW_UID, mediaItem, manifest, presentationStartTimeMs,
                    windowStartTimeMs, epochOffsetMs, true, manifest.dynamic, liveConfiguration, defaultPositionUs,
                    windowDurationUs, 0, manifest.getPeriodCount() - 1, positionInFirstPeriodUs);
        }

        @Override
        public int getPeriodCount() {
            return manifest.getPeriodCount();
        }

        @Override
        public Period getPeriod(int periodIndex, Period period, boolean setIds) {
            com.branovex.media3.exoplayer.dash.manifest.Period dashPeriod = manifest.getPeriod(periodIndex);
            return period.set(setIds ? dashPeriod.id : null, setIds ? (Object) (firstPeriodId + periodIndex) : null, 0,
                    manifest.getPeriodDurationUs(periodIndex), (dashPeriod.startMs - windowStartMs) * 1000);
        }

        @Override
        public int getIndexOfPeriod(Object uid) {
            if (!(uid instanceof Integer)) {
                return C.INDEX_UNSET;
            }
            int index = (Integer) uid - firstPeriodId;
            return index < 0 || index >= getPeriodCount() ? C.INDEX_UNSET : index;
        }

        @Override
        public Object getUidOfPeriod(int periodIndex) {
            return firstPeriodId + periodIndex;
        }
    }
}
