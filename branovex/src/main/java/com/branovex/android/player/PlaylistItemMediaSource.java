/*
 * Wraps a playlist item's media source and reports four things to a callback tagged with the
 * owning slot and a generation number: preparation, timeline availability, open periods and
 * exhausted manifest loads. It counts periods created but not yet released and signals when the
 * count returns to zero. Load errors arrive through the event listener it registers on itself,
 * delivered on the given handler.
 */
package com.branovex.android.player;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.Timeline;
import com.branovex.media3.exoplayer.source.CompositeMediaSource;
import com.branovex.media3.exoplayer.source.LoadEventInfo;
import com.branovex.media3.exoplayer.source.MediaLoadData;
import com.branovex.media3.exoplayer.source.MediaPeriod;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.media3.exoplayer.source.MediaSourceEventListener;
import com.branovex.media3.exoplayer.source.WrappingMediaSource;
import com.branovex.media3.exoplayer.upstream.Allocator;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

final class PlaylistItemMediaSource extends WrappingMediaSource implements MediaSourceEventListener {
    interface Callback {
        void onPreparationStarted(@NonNull PlaylistItemSlot slot, int generation);

        void onPrepared(@NonNull PlaylistItemSlot slot, int generation);

        void onPeriodsDrained(@NonNull PlaylistItemSlot slot, int generation);

        void onExhaustedManifestLoadError(@NonNull PlaylistItemSlot slot, int generation, @NonNull IOException error);
    }

    @NonNull
    private final PlaylistItemSlot slot;
    private final int generation;
    @NonNull
    private final Callback callback;
    /**
     * Incremented in createPeriod and decremented in releasePeriod or when creation fails.
     * onPeriodsDrained fires every time it reaches zero.
     */
    final AtomicInteger activePeriods = new AtomicInteger();

    PlaylistItemMediaSource(@NonNull PlaylistItemSlot slot, @NonNull MediaSource mediaSource, int generation,
                            @NonNull Handler callbackHandler, @NonNull Callback callback) {
        super(mediaSource);
        this.slot = slot;
        this.generation = generation;
        this.callback = callback;
        addEventListener(callbackHandler, this);
    }

    @Override
    protected void prepareSourceInternal() {
        // Reported before the wrapped source starts preparing, so the receiver learns that
        // preparation started before any onPrepared.
        callback.onPreparationStarted(slot, generation);
        super.prepareSourceInternal();
    }

    @Override
    protected void onChildSourceInfoRefreshed(@NonNull Timeline newTimeline) {
        super.onChildSourceInfoRefreshed(newTimeline);
        // This fires on every non-empty timeline refresh, so onPrepared can arrive more than once
        // for the same generation. Empty timelines are ignored.
        if (!newTimeline.isEmpty()) {
            callback.onPrepared(slot, generation);
        }
    }

    int activePeriodCount() {
        return activePeriods.get();
    }

    @NonNull
    @Override
    public MediaPeriod createPeriod(@NonNull MediaPeriodId id, @NonNull Allocator allocator, long startPositionUs) {
        // The period is counted before creation starts. If creation throws, the count is rolled
        // back, and a drop to zero is reported before rethrowing.
        activePeriods.incrementAndGet();
        try {
            return super.createPeriod(id, allocator, startPositionUs);
        } catch (RuntimeException e) {
            if (activePeriods.decrementAndGet() == 0) {
                callback.onPeriodsDrained(slot, generation);
            }
            throw e;
        }
    }

    @Override
    public void releasePeriod(@NonNull MediaPeriod mediaPeriod) {
        try {
            super.releasePeriod(mediaPeriod);
        } finally {
            // The decrement sits in finally so the count drops even when releasing the wrapped
            // period throws. For example, with two periods open, the second release moves the
            // count from 1 to 0 and reports the drain.
            if (activePeriods.decrementAndGet() == 0) {
                callback.onPeriodsDrained(slot, generation);
            }
        }
    }

    public boolean mayInsertAsyncAds() {
        // Only a CompositeMediaSource child can answer this; any other source reports false.
        if (mediaSource instanceof CompositeMediaSource) {
            return ((CompositeMediaSource) mediaSource).mayInsertAsyncAds();
        }
        return false;
    }

    public void onLoadError(int windowIndex, @Nullable MediaPeriodId mediaPeriodId, @NonNull LoadEventInfo loadEventInfo,
                            @NonNull MediaLoadData mediaLoadData, @NonNull IOException error, boolean wasCanceled) {
        // Data type 4 is a manifest load
        if (mediaLoadData.dataType == C.DATA_TYPE_MANIFEST && !wasCanceled &&
            loadEventInfo.maxAttempts == loadEventInfo.currentAttempt) {
            // Only the last permitted attempt is reported. With maxAttempts 3, errors on attempts
            // 1 and 2 are ignored, and an uncanceled error on attempt 3 is reported as exhausted.
            callback.onExhaustedManifestLoadError(slot, generation, error);
        }
    }
}
