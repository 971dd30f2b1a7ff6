/*
 * Wraps a ConcatenatingMediaSource as the single child of a CompositeMediaSource, forwarding
 * playlist edits, period creation and timeline updates to it. Every edit first updates a parallel
 * childSources list under this object's lock, so mayInsertAsyncAds can inspect the current
 * children without querying the delegate. Prepare, enable and disable are passed on through the
 * composite child lifecycle using a null child id. Live-seek queries go to whatever source the
 * shared AtomicReference holds at call time, not to the delegate.
 */
package com.branovex.android.player;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.branovex.media3.common.C;
import com.branovex.media3.common.MediaItem;
import com.branovex.media3.common.Timeline;
import com.branovex.media3.datasource.TransferListener;
import com.branovex.media3.exoplayer.source.CompositeMediaSource;
import com.branovex.media3.exoplayer.source.ConcatenatingMediaSource;
import com.branovex.media3.exoplayer.source.MediaPeriod;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.media3.exoplayer.upstream.Allocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class delegates to an internal {@link ConcatenatingMediaSource}. It keeps its own list of
 * the contained sources so that {@link #mayInsertAsyncAds()} can be answered based on the
 * currently contained elements.
 */
final class CompositeMediaSourceWrapper extends CompositeMediaSource<Void> {

    // The delegate is the only child, so no distinct child id is needed.
    private final Void CHILD_ID = null;

    /**
     * This is the only child source. Size and index lookups read it, not childSources.
     */
    private final ConcatenatingMediaSource delegate;
    @NonNull
    private final AtomicReference<MediaSource> currentMediaSource;
    /**
     * Mirrors the delegate's order so index-based edits stay aligned; it is guarded by this
     * object's monitor.
     */
    private final List<MediaSource> childSources = new ArrayList<>();

    CompositeMediaSourceWrapper(
            @NonNull ConcatenatingMediaSource delegate,
            @NonNull AtomicReference<MediaSource> currentMediaSource) {
        this.delegate = delegate;
        this.currentMediaSource = currentMediaSource;
    }

    /**
     * Clears the mirror list before the delegate, both under the same lock.
     */
    synchronized void clear() {
        childSources.clear();
        delegate.clear();
    }

    int getSize() {
        return delegate.getSize();
    }

    @NonNull
    MediaSource getMediaSource(int i) {
        return delegate.getMediaSource(i);
    }

    /**
     * The mirror is updated first. An out-of-range index throws from ArrayList before the delegate
     * is touched.
     */
    void addMediaSource(int index, @NonNull MediaSource mediaSource) {
        childAdded(index, mediaSource);
        delegate.addMediaSource(index, mediaSource);
    }

    /**
     * Each source is appended to the mirror one at a time, then the whole collection is handed to
     * the delegate in one call, which keeps the same order.
     */
    void addMediaSources(@NonNull Collection<MediaSource> mediaSources) {
        for (MediaSource mediaSource : mediaSources) {
            childAppended(mediaSource);
        }
        delegate.addMediaSources(mediaSources);
    }

    void prepareMediaSource(int index) {
        delegate.prepareMediaSource(index);
    }

    /**
     * The mirror slot is overwritten in place, while the delegate removes and re-adds at the same
     * index. The handler and runnable are passed to the delegate's add.
     */
    void replaceMediaSource(int index, @NonNull MediaSource mediaSource, @NonNull Handler handler, @NonNull Runnable runnable) {
        childReplaced(index, mediaSource);
        delegate.removeMediaSource(index);
        delegate.addMediaSource(index, mediaSource, handler, runnable);
    }

    void removeMediaSource(int index) {
        childRemoved(index);
        delegate.removeMediaSource(index);
    }

    void moveMediaSource(int from, int to) {
        childMoved(from, to);
        delegate.moveMediaSource(from, to);
    }


    private synchronized void childAdded(int index, @Nullable MediaSource mediaSource) {
        childSources.add(index, mediaSource);
    }

    private synchronized void childAppended(@Nullable MediaSource mediaSource) {
        childSources.add(mediaSource);
    }


    private synchronized void childRemoved(int index) {
        childSources.remove(index);
    }

    private synchronized void childReplaced(int index, @Nullable MediaSource mediaSource) {
        childSources.set(index, mediaSource);
    }

    /**
     * Removes and then inserts. For example, [A, B, C] moved from 0 to 2 becomes [B, C] and then
     * [B, C, A].
     */
    private synchronized void childMoved(int index, int toIndex) {
        childSources.add(toIndex, childSources.remove(index));
    }

    @Override
    public boolean mayInsertAsyncAds() {
        final List<MediaSource> snapshot;
        // The list is copied under the lock so the child queries below run without holding the
        // monitor. An empty list answers false at once.
        synchronized (this) {
            if (childSources.isEmpty()) {
                return false;
            }
            snapshot = new ArrayList<>(childSources);
        }
        // The first child that may insert async ads decides the answer, and later children are not
        // asked.
        for (int i = 0; i < snapshot.size(); i++) {
            if (sourceMayInsertAsyncAds(snapshot.get(i))) {
                return true;
            }
        }
        return false;
    }

    @VisibleForTesting
    @NonNull
    synchronized List<MediaSource> getTrackedChildSources() {
        return new ArrayList<>(childSources);
    }

    @NonNull
    @Override
    public MediaItem getMediaItem() {
        return delegate.getMediaItem();
    }

    @Nullable
    @Override
    public Timeline getInitialTimeline() {
        return delegate.getInitialTimeline();
    }

    @Override
    public boolean isSingleWindow() {
        return delegate.isSingleWindow();
    }

    @Override
    protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
        super.prepareSourceInternal(mediaTransferListener);
        // The delegate is prepared through the composite mechanism, so its timeline updates arrive
        // in onChildSourceInfoRefreshed.
        prepareChildSource(CHILD_ID, delegate);
    }

    @NonNull
    @Override
    public MediaPeriod createPeriod(@NonNull MediaPeriodId id, @NonNull Allocator allocator, long startPositionUs) {
        return delegate.createPeriod(id, allocator, startPositionUs);
    }

    @Override
    public void releasePeriod(@NonNull MediaPeriod mediaPeriod) {
        delegate.releasePeriod(mediaPeriod);
    }

    @Override
    protected void enableInternal() {
        super.enableInternal();
        enableChildSource(CHILD_ID);
    }

    @Override
    protected void disableInternal() {
        // The child is disabled before the base class, the reverse of the order used in
        // enableInternal.
        disableChildSource(CHILD_ID);
        super.disableInternal();
    }

    @Override
    protected void onChildSourceInfoRefreshed(@Nullable Void childId, @NonNull MediaSource mediaSource, @NonNull Timeline newTimeline) {
        // The delegate's timeline is republished unchanged as this source's timeline.
        refreshSourceInfo(newTimeline);
    }

    @Override
    public void setLiveSeekOffsetResolved() {
        // The reference is read once into a local, so a concurrent swap cannot cause a null
        // dereference between the check and the call.
        final MediaSource currentMediaSource = this.currentMediaSource.get();
        if (currentMediaSource != null) {
            currentMediaSource.setLiveSeekOffsetResolved();
        }
    }

    @Override
    public boolean getLiveSeekOffsetResolved() {
        final MediaSource currentMediaSource = this.currentMediaSource.get();
        if (currentMediaSource != null) {
            return currentMediaSource.getLiveSeekOffsetResolved();
        }
        // With no current source, the offset counts as resolved.
        return true; // default is true
    }

    @Override
    public long getLiveSeekOffsetUs(long playerPositionUs, int periodIndex) {
        final MediaSource currentMediaSource = this.currentMediaSource.get();
        if (currentMediaSource != null) {
            return currentMediaSource.getLiveSeekOffsetUs(playerPositionUs, periodIndex);
        }
        // With no current source, no offset is available, so TIME_UNSET is returned.
        return C.TIME_UNSET;
    }

    /**
     * Plain sources are never asked and count as false. Composite ones, including nested wrappers,
     * are asked and may recurse.
     */
    private boolean sourceMayInsertAsyncAds(MediaSource mediaSource) {
        // Only composite sources are asked for asynchronous ads
        if (mediaSource instanceof CompositeMediaSource) {
            return ((CompositeMediaSource<?>) mediaSource).mayInsertAsyncAds();
        }
        return false;
    }
}
