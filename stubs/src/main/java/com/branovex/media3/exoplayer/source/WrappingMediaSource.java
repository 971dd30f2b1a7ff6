/* Stand-in for the media3 fork's WrappingMediaSource (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.source;

import androidx.annotation.Nullable;

import com.branovex.media3.common.MediaItem;
import com.branovex.media3.common.Timeline;
import com.branovex.media3.datasource.TransferListener;
import com.branovex.media3.exoplayer.upstream.Allocator;

/** A source around one child source; by default it passes everything through. */
public abstract class WrappingMediaSource extends CompositeMediaSource<Void> {

    protected final MediaSource mediaSource;

    protected WrappingMediaSource(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
    }

    @Override
    protected final void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
        super.prepareSourceInternal(mediaTransferListener);
        prepareSourceInternal();
    }

    /** Prepares the child; overriders call super. */
    protected void prepareSourceInternal() {
        prepareChildSource(null, mediaSource);
    }

    @Override
    protected final void onChildSourceInfoRefreshed(@Nullable Void id, MediaSource mediaSource, Timeline newTimeline) {
        onChildSourceInfoRefreshed(newTimeline);
    }

    /** Publishes the child's timeline; overriders call super. */
    protected void onChildSourceInfoRefreshed(Timeline newTimeline) {
        refreshSourceInfo(newTimeline);
    }

    @Override
    public MediaItem getMediaItem() {
        return mediaSource.getMediaItem();
    }

    @Nullable
    @Override
    public Timeline getInitialTimeline() {
        return mediaSource.getInitialTimeline();
    }

    @Override
    public boolean isSingleWindow() {
        return mediaSource.isSingleWindow();
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        return mediaSource.createPeriod(id, allocator, startPositionUs);
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        mediaSource.releasePeriod(mediaPeriod);
    }

    @Override
    public long getLiveEdge(boolean includeSafetyOffset) {
        return mediaSource.getLiveEdge(includeSafetyOffset);
    }

    @Override
    public void setLiveSeekOffsetResolved() {
        mediaSource.setLiveSeekOffsetResolved();
    }

    @Override
    public boolean getLiveSeekOffsetResolved() {
        return mediaSource.getLiveSeekOffsetResolved();
    }

    @Override
    public long getLiveSeekOffsetUs(long playerPositionUs, int periodIndex) {
        return mediaSource.getLiveSeekOffsetUs(playerPositionUs, periodIndex);
    }
}
