/*
 * Plays an IPTV transport stream as a single-period source whose timeline the period updates as it
 * learns about the stream. The nested Factory gathers stream, DRM and loading settings. Most of
 * its setters refuse changes once createMediaSource has run. prepareSourceInternal prepares the
 * DRM session managers and publishes a first timeline from the stored, initially unknown values.
 * Each createPeriod builds a fresh IptvTsExtractor and data source and wires them into an
 * IptvMediaPeriod with this source as its listener. The period reports duration, seekability and
 * liveness back through onSourceInfoRefreshed, which republishes the timeline only when something
 * changed.
 */
package com.branovex.media3.exoplayer.source.iptv;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.MediaItem;
import com.branovex.media3.common.util.Assertions;
import com.branovex.media3.common.util.Log;
import com.branovex.media3.datasource.DataSource;
import com.branovex.media3.datasource.TransferListener;
import com.branovex.media3.exoplayer.DefaultPositionProvider;
import com.branovex.media3.exoplayer.drm.DefaultDrmSessionManagerProvider;
import com.branovex.media3.exoplayer.drm.DrmSessionManager;
import com.branovex.media3.exoplayer.drm.DrmSessionManagerProvider;
import com.branovex.media3.exoplayer.source.BaseMediaSource;
import com.branovex.media3.exoplayer.source.MediaPeriod;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.media3.exoplayer.source.MediaSourceFactory;
import com.branovex.media3.exoplayer.source.SinglePeriodTimeline;
import com.branovex.media3.exoplayer.upstream.Allocator;
import com.branovex.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import com.branovex.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import com.branovex.media3.exoplayer.upstream.RetryCounter;
import com.branovex.media3.extractor.DefaultExtractorsFactory;
import com.branovex.media3.extractor.ExoDrmUtils;
import com.branovex.media3.extractor.ExtractorsFactory;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.io.IOException;

public final class IptvMediaSource extends BaseMediaSource
        implements IptvMediaPeriod.Listener {

    /** Factory for creating {@link IptvMediaSource IptvMediaSources}. */
    public static final class Factory implements MediaSourceFactory {

        private final DataSource.Factory dataSourceFactory;

        private ExtractorsFactory extractorsFactory;

        @Nullable private String customCacheKey;
        @Nullable private Object tag;
        @Nullable private DrmSessionManagerProvider audioDrmSessionManagerProvider;

        /**
         * Stays -1 unless setTsPmtId is called. It is passed unchanged to every IptvTsExtractor.
         */
        private int tsPmtId = -1;
        private boolean useEth0 = false;
        private boolean useHWDMX = false;
        /**
         * Defaults to true and is handed to each IptvMediaPeriod.
         */
        private boolean ignoreDataTillKeyFrame = true;

        /**
         * These DRM values are forwarded as-is to each IptvTsExtractor. They are set together
         * through setDrmSystemInformation.
         */
        private int drmSystem = 0;
        private String licenseUrl = "";
        private LoadErrorHandlingPolicy loadErrorHandlingPolicy;
        private int continueLoadingCheckIntervalBytes;
        /**
         * Becomes true on the first createMediaSource. After that, the guarded setters throw
         * IllegalStateException.
         */
        private boolean isCreateCalled;
        private long windowStartPositionOverride;
        private long discontinuityThreshold;
        @Nullable private RetryCounter retryCounter;

        /**
         * Left null until setDrmSessionManagerProvider is called. createMediaSource then
         * substitutes a DefaultDrmSessionManagerProvider.
         */
        private DrmSessionManagerProvider drmSessionManagerProvider;

        public Factory(DataSource.Factory dataSourceFactory) {
            this(dataSourceFactory, new DefaultExtractorsFactory());
        }

        public Factory(DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory) {
            this.dataSourceFactory = dataSourceFactory;
            this.extractorsFactory = extractorsFactory;
            loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy();
            // Starts at DEFAULT_LOADING_CHECK_INTERVAL_BYTES, which is 1 MiB.
            continueLoadingCheckIntervalBytes = DEFAULT_LOADING_CHECK_INTERVAL_BYTES;
        }

        /**
         * @deprecated Pass the {@link ExtractorsFactory} via {@link #Factory(DataSource.Factory,
         *     ExtractorsFactory)}.
         */
        @Deprecated
        public IptvMediaSource.Factory setExtractorsFactory(
                ExtractorsFactory extractorsFactory) {
            Assertions.checkState(!isCreateCalled);
            this.extractorsFactory = extractorsFactory;
            return this;
        }

        /**
         * Sets the custom key that uniquely identifies the original stream. Used for cache indexing.
         * The default value is {@code null}.
         *
         * @param customCacheKey A custom key that uniquely identifies the original stream. Used for
         *     cache indexing.
         * @return This Factory, for convenience.
         */
        public IptvMediaSource.Factory setCustomCacheKey(@Nullable String customCacheKey) {
            Assertions.checkState(!isCreateCalled);
            this.customCacheKey = customCacheKey;
            return this;
        }

        /**
         * Sets a tag for the media source which will be published in the timeline of the source.
         *
         * @param tag A tag for the media source.
         * @return This Factory, for convenience.
         */
        public IptvMediaSource.Factory setTag(Object tag) {
            Assertions.checkState(!isCreateCalled);
            this.tag = tag;
            return this;
        }

        @Override
        public IptvMediaSource.Factory setLoadErrorHandlingPolicy(
                LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
            Assertions.checkState(!isCreateCalled);
            this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
            return this;
        }

        /**
         * Sets the number of bytes to load after each explicit call to {@link
         * MediaPeriod.Callback#onContinueLoadingRequested}.
         *
         * @param continueLoadingCheckIntervalBytes The number of bytes to load after each explicit call
         *     to {@link MediaPeriod.Callback#onContinueLoadingRequested}.
         * @return This Factory, for convenience.
         */
        public IptvMediaSource.Factory setContinueLoadingCheckIntervalBytes(
                int continueLoadingCheckIntervalBytes) {
            Assertions.checkState(!isCreateCalled);
            this.continueLoadingCheckIntervalBytes = continueLoadingCheckIntervalBytes;
            return this;
        }



        @CanIgnoreReturnValue
        @Override
        public IptvMediaSource.Factory setDrmSessionManagerProvider(
                DrmSessionManagerProvider drmSessionManagerProvider) {
            // Unlike most setters here, this one has no isCreateCalled check. A null provider
            // throws NullPointerException with the given message instead of being replaced.
            this.drmSessionManagerProvider =
                    Assertions.checkNotNull(
                            drmSessionManagerProvider,
                            "MediaSource.Factory#setDrmSessionManagerProvider no longer handles null by"
                                    + " instantiating a new DefaultDrmSessionManagerProvider. Explicitly"
                                    + " construct and pass an instance in order to retain the old"
                                    + " behavior.");
            return this;
        }

        @CanIgnoreReturnValue
        @Override
        public IptvMediaSource.Factory setAudioDrmSessionManagerProvider(
                @Nullable DrmSessionManagerProvider drmSessionManagerProvider) {
            // Null is accepted and means created sources get no separate audio DRM session
            // manager.
            this.audioDrmSessionManagerProvider = drmSessionManagerProvider;
            return this;
        }

        @CanIgnoreReturnValue
        @Override
        public IptvMediaSource.Factory setInitialPositionProvider(DefaultPositionProvider defaultPositionProvider) {
            // The provider argument is ignored, and the factory is returned unchanged.
            return this;
        }

        /**
         * tsPmtId set by user
         * @param tsPmtId set by the user
         */
        public IptvMediaSource.Factory setTsPmtId(
                int tsPmtId) {
            Assertions.checkState(!isCreateCalled);
            this.tsPmtId = tsPmtId;
            return this;
        }

        /**
         * Sets whether to use the eth0 network interface.
         * @param useEth0 True - use eth0, False - Use default network interface
         */
        public IptvMediaSource.Factory setToUseEth0(
                boolean useEth0) {
            Assertions.checkState(!isCreateCalled);
            this.useEth0 = useEth0;
            return this;
        }
        public IptvMediaSource.Factory setIgnoreDataTillKeyFrame(
                boolean ignoreDataTillKeyFrame) {
            Assertions.checkState(!isCreateCalled);
            this.ignoreDataTillKeyFrame = ignoreDataTillKeyFrame;
            return this;
        }
        public IptvMediaSource.Factory setToUseHWDMX(
                boolean useHWDMX) {
            Assertions.checkState(!isCreateCalled);
            this.useHWDMX = useHWDMX;
            return this;
        }

        /**
         * Sets the periodDiscontinuityThreshold used to construct a player
         * @param periodDiscontinuityThreshold threshold in terms of us
         */
        public IptvMediaSource.Factory setPeriodDiscontinuityThreshold(long periodDiscontinuityThreshold) {
            // Stored as given and passed to each IptvMediaPeriod. The setter's documentation
            // describes it in microseconds.
            Assertions.checkState(!isCreateCalled);
            this.discontinuityThreshold = periodDiscontinuityThreshold;
            return this;
        }

        /**
         * Sets the DRM system information used to construct a player that can decrypt encrypted sessions
         * @param drmSystem DRM system type
         * @param licenseUrl DRM system license URL
         */
        public IptvMediaSource.Factory setDrmSystemInformation(
                @ExoDrmUtils.DrmSystem int drmSystem,
                @NonNull String licenseUrl
        ) {
            Assertions.checkState(!isCreateCalled);
            this.drmSystem = drmSystem;
            this.licenseUrl = licenseUrl;
            return this;
        }

        @Override
        public IptvMediaSource createMediaSource(MediaItem mediaItem) {
            // Set before construction, so any later call to a guarded setter fails.
            // createMediaSource itself may still be called again.
            isCreateCalled = true;
            return new IptvMediaSource(
                    mediaItem,
                    dataSourceFactory,
                    extractorsFactory,
                    tsPmtId,
                    useEth0,
                    useHWDMX,
                    ignoreDataTillKeyFrame,
                    drmSessionManagerProvider != null
                            ? drmSessionManagerProvider.get(mediaItem)
                            : new DefaultDrmSessionManagerProvider().get(mediaItem),
                    audioDrmSessionManagerProvider != null ?
                            audioDrmSessionManagerProvider.get(mediaItem) : null,
                    drmSystem,
                    licenseUrl,
                    loadErrorHandlingPolicy,
                    customCacheKey,
                    continueLoadingCheckIntervalBytes,
                    discontinuityThreshold,
                    tag);
        }

        @Override
        public int[] getSupportedTypes() {
            // Only C.CONTENT_TYPE_OTHER is reported as supported.
            return new int[] {C.CONTENT_TYPE_OTHER};
        }
    }

    private static String TAG = "IPTVMEDIASOURCE";

    /**
     * The default value for the {@code continueLoadingCheckIntervalBytes} constructor parameter.
     */
    public static final int DEFAULT_LOADING_CHECK_INTERVAL_BYTES = 1024 * 1024; // 1MB

    private final int drmSystem;
    private final String licenseUrl;
    private final MediaItem mediaItem;
    private final DataSource.Factory dataSourceFactory;
    private final ExtractorsFactory extractorsFactory;
    private final DrmSessionManager drmSessionManager;
    @Nullable
    private final DrmSessionManager audioDrmSessionManager;
    /**
     * Replaced on every createPeriod and cleared in releasePeriod.
     */
    @Nullable private IptvTsExtractor tsExtractor;
    private int tsPmtId;
    private boolean useEth0;
    private boolean useHWDMX;
    private boolean ignoreDataTillKeyFrame;
    private final LoadErrorHandlingPolicy loadableLoadErrorHandlingPolicy;
    @Nullable private final String customCacheKey;
    private final int continueLoadingCheckIntervalBytes;
    @Nullable private final Object tag;

    /**
     * These hold the last values published in a timeline. They start as C.TIME_UNSET, false and
     * false, and onSourceInfoRefreshed compares against them.
     */
    private long timelineDurationUs;
    private boolean timelineIsSeekable;
    private boolean timelineIsLive;
    private final long discontinuityThreshold;

    /**
     * Captured in prepareSourceInternal and attached to each period's data source in createPeriod.
     * It stays null if the player passed none.
     */
    @Nullable private TransferListener transferListener;

    IptvMediaSource(
            MediaItem mediaItem,
            DataSource.Factory dataSourceFactory,
            ExtractorsFactory extractorsFactory,
            int tsPmtId,
            boolean useEth0,
            boolean useHWDMX,
            boolean ignoreDataTillKeyFrame,
            DrmSessionManager drmSessionManager,
            @Nullable DrmSessionManager audioDrmSessionManager,
            @ExoDrmUtils.DrmSystem int drmSystem,
            String licenseUrl,
            LoadErrorHandlingPolicy loadableLoadErrorHandlingPolicy,
            @Nullable String customCacheKey,
            int continueLoadingCheckIntervalBytes,
            long discontinuityThreshold,
            @Nullable Object tag) {
        this.mediaItem = mediaItem;
        // Throws NullPointerException for a MediaItem without localConfiguration. createPeriod
        // later reads its uri.
        Assertions.checkNotNull(mediaItem.localConfiguration);
        this.dataSourceFactory = dataSourceFactory;
        this.extractorsFactory = extractorsFactory;
        this.tsPmtId = tsPmtId;
        this.useEth0 = useEth0;
        this.useHWDMX = useHWDMX;
        this.ignoreDataTillKeyFrame = ignoreDataTillKeyFrame;
        this.drmSessionManager = drmSessionManager;
        this.audioDrmSessionManager = audioDrmSessionManager;
        this.drmSystem = drmSystem;
        this.licenseUrl = licenseUrl;
        this.loadableLoadErrorHandlingPolicy = loadableLoadErrorHandlingPolicy;
        this.customCacheKey = customCacheKey;
        this.continueLoadingCheckIntervalBytes = continueLoadingCheckIntervalBytes;
        timelineDurationUs = C.TIME_UNSET;
        this.discontinuityThreshold = discontinuityThreshold;
        this.tag = tag;
    }

    @Override
    protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
        Log.d(TAG, "prepareSourceInternal");
        transferListener = mediaTransferListener;
        // The main DRM session manager is always prepared. The audio one follows only when present
        // and distinct.
        drmSessionManager.setPlayer(Assertions.checkNotNull(Looper.myLooper()), getPlayerId());
        drmSessionManager.prepare();
        if (audioDrmSessionManager != null && audioDrmSessionManager != drmSessionManager) {
            // Looper.myLooper() is that of the thread running prepare. checkNotNull throws there
            // if that thread has no looper.
            audioDrmSessionManager.setPlayer(Assertions.checkNotNull(Looper.myLooper()), getPlayerId());
            audioDrmSessionManager.prepare();
        }
        // Publishes a first timeline from the stored values, an unset duration and not seekable or
        // live on first prepare, so the player can create a period before the stream reports
        // anything.
        notifySourceInfoRefreshed(timelineDurationUs, timelineIsSeekable, timelineIsLive);

    }

    @Override
    public MediaItem getMediaItem() {
        return mediaItem;
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        // Only logs. This source never reports a refresh error from here.
        Log.d(TAG, "maybeThrowSourceInfoRefreshError");
    }

    @Override
    public MediaPeriod createPeriod(MediaSource.MediaPeriodId id, Allocator allocator, long startPositionUs) {
        Log.d(TAG, "createPeriod");
        // A new extractor per period keeps parsing state from a released period out of the next
        // one.
        tsExtractor = new IptvTsExtractor(tsPmtId, useHWDMX, drmSystem, licenseUrl);
        DataSource dataSource = dataSourceFactory.createDataSource();
        // Only set if prepareSourceInternal received a listener.
        if (transferListener != null) {
            dataSource.addTransferListener(transferListener);
        }
        // Passing this as the IptvMediaPeriod.Listener routes the period's duration and liveness
        // updates back to onSourceInfoRefreshed.
        return new IptvMediaPeriod(
                this.mediaItem.localConfiguration.uri,
                this.useEth0,
                this.ignoreDataTillKeyFrame,
                dataSource,
                tsExtractor,
                this.drmSessionManager,
                this.audioDrmSessionManager,
                createDrmEventDispatcher(id),
                this.loadableLoadErrorHandlingPolicy,
                createEventDispatcher(id),
                this,
                allocator,
                this.customCacheKey,
                this.continueLoadingCheckIntervalBytes,
                this.discontinuityThreshold
        );
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        // The cast requires a period created by createPeriod. Any other MediaPeriod type throws
        // ClassCastException.
        Log.d(TAG, "releasePeriod");
        ((IptvMediaPeriod) mediaPeriod).release();
        this.tsExtractor =null;
    }

    @Override
    protected void releaseSourceInternal() {
        Log.d(TAG, "releaseSourceInternal");
        // Mirrors prepareSourceInternal. The audio manager is released separately only when it is
        // a different object, so a shared instance is released once.
        drmSessionManager.release();
        if (audioDrmSessionManager != null && audioDrmSessionManager != drmSessionManager) {
            audioDrmSessionManager.release();
        }
    }

    @Override
    public void onSourceInfoRefreshed(long durationUs, boolean isSeekable, boolean isLive) {
        Log.d(TAG, "onSourceInfoRefreshed");
        // If we already have the duration we can ignore the update.
        durationUs = durationUs == C.TIME_UNSET ? timelineDurationUs : durationUs;
        // Skips refreshSourceInfo when nothing changed, so repeated identical reports do not
        // rebuild the timeline.
        if (timelineDurationUs == durationUs &&
                timelineIsSeekable == isSeekable &&
                timelineIsLive == isLive) {
            return;
        }
        notifySourceInfoRefreshed(durationUs, isSeekable, isLive);
    }

    private void notifySourceInfoRefreshed(long durationUs, boolean isSeekable, boolean isLive) {
        // The stored values are updated first, so later onSourceInfoRefreshed comparisons see what
        // was just published.
        timelineDurationUs = durationUs;
        timelineIsSeekable = isSeekable;
        timelineIsLive = isLive;
        // Builds a SinglePeriodTimeline from the stored values, carrying the Factory tag and no
        // manifest, and hands it to BaseMediaSource.refreshSourceInfo.
        refreshSourceInfo(
                new SinglePeriodTimeline(timelineDurationUs, timelineIsSeekable, false, timelineIsLive, /* manifest= */ null, tag));
    }

}
