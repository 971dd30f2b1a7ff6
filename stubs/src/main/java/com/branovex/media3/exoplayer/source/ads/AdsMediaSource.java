/* Stand-in for the media3 fork's AdsMediaSource (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.source.ads;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.branovex.media3.common.AdPlaybackState;
import com.branovex.media3.common.AdViewProvider;
import com.branovex.media3.common.MediaItem;
import com.branovex.media3.common.Timeline;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.datasource.TransferListener;
import com.branovex.media3.exoplayer.source.CompositeMediaSource;
import com.branovex.media3.exoplayer.source.MediaPeriod;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.media3.exoplayer.upstream.Allocator;

/**
 * Content with ads: it starts its ads loader (on the main thread) when prepared and stops it when
 * released, and keeps the ad playback state the loader reports. The player here plays no ads, so
 * the timeline and periods are the content's.
 */
public final class AdsMediaSource extends CompositeMediaSource<Void> {

    /** A state without ad groups, published while no ads are known. */
    public static final AdPlaybackState DUMMY_STATE = new AdPlaybackState("AdsMediaSource.DUMMY_STATE");

    private final MediaSource contentMediaSource;
    private final DataSpec adTagDataSpec;
    private final Object adsId;
    private final MediaSource.Factory adMediaSourceFactory;
    private final AdsLoader adsLoader;
    private final AdViewProvider adViewProvider;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AdsLoader.EventListener componentListener = new AdsLoader.EventListener() {
        @Override
        public void onAdPlaybackState(AdPlaybackState adPlaybackState) {
            AdsMediaSource.this.adPlaybackState = adPlaybackState;
        }
    };
    private boolean mayInsertAsyncAds;
    @Nullable private volatile AdPlaybackState adPlaybackState;

    public AdsMediaSource(MediaSource contentMediaSource, DataSpec adTagDataSpec, Object adsId,
            MediaSource.Factory adMediaSourceFactory, AdsLoader adsLoader, AdViewProvider adViewProvider) {
        this.contentMediaSource = contentMediaSource;
        this.adTagDataSpec = adTagDataSpec;
        this.adsId = adsId;
        this.adMediaSourceFactory = adMediaSourceFactory;
        this.adsLoader = adsLoader;
        this.adViewProvider = adViewProvider;
        adsLoader.setSupportedContentTypes(adMediaSourceFactory.getSupportedTypes());
    }

    /** Fork addition: ads may be inserted after preparation (client ad schedules). */
    public void setMayInsertAsyncAds(boolean mayInsertAsyncAds) {
        this.mayInsertAsyncAds = mayInsertAsyncAds;
    }

    @Override
    public boolean mayInsertAsyncAds() {
        return mayInsertAsyncAds;
    }

    /** The last ad playback state the loader reported, or null. */
    @Nullable
    public AdPlaybackState getAdPlaybackState() {
        return adPlaybackState;
    }

    public Object getAdsId() {
        return adsId;
    }

    @Override
    public MediaItem getMediaItem() {
        return contentMediaSource.getMediaItem();
    }

    @Override
    protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
        super.prepareSourceInternal(mediaTransferListener);
        mainHandler.post(() -> adsLoader.start(this, adTagDataSpec, adsId, adViewProvider, componentListener));
        prepareChildSource(null, contentMediaSource);
    }

    @Override
    protected void onChildSourceInfoRefreshed(@Nullable Void id, MediaSource mediaSource, Timeline newTimeline) {
        refreshSourceInfo(newTimeline);
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        return contentMediaSource.createPeriod(id, allocator, startPositionUs);
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        contentMediaSource.releasePeriod(mediaPeriod);
    }

    @Override
    protected void releaseSourceInternal() {
        super.releaseSourceInternal();
        mainHandler.post(() -> adsLoader.stop(this, componentListener));
    }

    @Override
    public long getLiveEdge(boolean includeSafetyOffset) {
        return contentMediaSource.getLiveEdge(includeSafetyOffset);
    }
}
