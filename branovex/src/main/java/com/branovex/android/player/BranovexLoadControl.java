/*
 * The player's load control. It keeps loading until highMediaTimeMs of media are buffered, then
 * pauses loading until the buffer drops below lowMediaTimeMs; it also stops when the memory in use
 * reaches the target buffer size, which follows from the renderer types of the current
 * selection. Playback starts once minPlaybackStartMs are buffered, or minRebufferStartMs after a
 * stall. Each change of the loading decision is reported to the LoadControlListeners. The
 * thresholds come from the controller's BufferConfiguration and can be updated while playing.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.Timeline;
import com.branovex.media3.exoplayer.LoadControl;
import com.branovex.media3.exoplayer.Renderer;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.media3.exoplayer.source.TrackGroupArray;
import com.branovex.media3.exoplayer.trackselection.ExoTrackSelection;
import com.branovex.media3.exoplayer.upstream.DefaultAllocator;

/**
 * {@link LoadControl} driven by a {@link BufferConfiguration}.
 */
public class BranovexLoadControl implements LoadControl {

    private static final int ALLOCATION_SIZE = 64 * 1024;
    private static final int VIDEO_BUFFER_SIZE = 32 * 1024 * 1024;
    private static final int AUDIO_BUFFER_SIZE = 4 * 1024 * 1024;
    private static final int TEXT_BUFFER_SIZE = 2 * 1024 * 1024;
    private static final int OTHER_BUFFER_SIZE = 2 * 1024 * 1024;
    /**
     * Target size before any selection, enough for video and audio.
     */
    private static final int DEFAULT_TARGET_BUFFER_SIZE = VIDEO_BUFFER_SIZE + AUDIO_BUFFER_SIZE;

    @NonNull
    private final DefaultAllocator allocator = new DefaultAllocator(true, ALLOCATION_SIZE);
    @NonNull
    private final BufferConfiguration bufferConfiguration = new BufferConfiguration();
    @Nullable
    private final PlayerListeners playerListeners;
    private volatile int targetBufferSize = DEFAULT_TARGET_BUFFER_SIZE;
    private boolean loading;

    public BranovexLoadControl(@NonNull BufferConfiguration bufferConfiguration) {
        this(bufferConfiguration, null);
    }

    /**
     * @param playerListeners receives the loading decisions; may be null.
     */
    public BranovexLoadControl(@NonNull BufferConfiguration bufferConfiguration, @Nullable PlayerListeners playerListeners) {
        this.bufferConfiguration.apply(bufferConfiguration);
        this.playerListeners = playerListeners;
    }

    /**
     * Takes over the thresholds of the given configuration; they apply from the next decision.
     */
    public synchronized void updateBufferConfiguration(@NonNull BufferConfiguration bufferConfiguration) {
        this.bufferConfiguration.apply(bufferConfiguration);
    }

    @NonNull
    @Override
    public DefaultAllocator getAllocator() {
        return allocator;
    }

    /**
     * The number of bytes the buffer may hold for the current selection.
     */
    public int getTargetBufferSize() {
        return targetBufferSize;
    }

    public synchronized long getMinBufferUs() {
        return C.msToUs(bufferConfiguration.lowMediaTimeMs);
    }

    public synchronized long getMaxBufferUs() {
        return C.msToUs(bufferConfiguration.highMediaTimeMs);
    }

    @Override
    public void onPrepared() {
        reset(false);
    }

    @Override
    public void onTracksSelected(Timeline timeline, MediaSource.MediaPeriodId mediaPeriodId, Renderer[] renderers,
                                 TrackGroupArray trackGroups, ExoTrackSelection[] trackSelections) {
        int size = 0;
        for (int i = 0; i < renderers.length; i++) {
            if (trackSelections[i] == null) {
                continue;
            }
            switch (renderers[i].getTrackType()) {
                case C.TRACK_TYPE_VIDEO:
                    size += VIDEO_BUFFER_SIZE;
                    break;
                case C.TRACK_TYPE_AUDIO:
                    size += AUDIO_BUFFER_SIZE;
                    break;
                case C.TRACK_TYPE_TEXT:
                    size += TEXT_BUFFER_SIZE;
                    break;
                default:
                    size += OTHER_BUFFER_SIZE;
                    break;
            }
        }
        targetBufferSize = size > 0 ? size : DEFAULT_TARGET_BUFFER_SIZE;
    }

    @Override
    public void onStopped() {
        reset(true);
    }

    @Override
    public void onReleased() {
        reset(true);
    }

    private synchronized void reset(boolean resetAllocator) {
        targetBufferSize = DEFAULT_TARGET_BUFFER_SIZE;
        loading = false;
        if (resetAllocator) {
            allocator.reset();
        }
    }

    @Override
    public synchronized long getBackBufferDurationUs() {
        return C.msToUs(bufferConfiguration.backBufferDurationMs);
    }

    @Override
    public boolean retainBackBufferFromKeyframe() {
        return false;
    }

    /**
     * Loads below the low mark, stops at the high mark or when the target size is reached, and in
     * between keeps the previous decision.
     */
    @Override
    public boolean shouldContinueLoading(long playbackPositionUs, long bufferedDurationUs, float playbackSpeed) {
        final boolean wasLoading;
        final boolean nowLoading;
        final long minBufferUs;
        synchronized (this) {
            minBufferUs = getMinBufferUs();
            final long maxBufferUs = Math.max(minBufferUs, getMaxBufferUs());
            final boolean targetReached = allocator.getTotalBytesAllocated() >= targetBufferSize;
            wasLoading = loading;
            if (bufferedDurationUs < minBufferUs) {
                loading = !targetReached || bufferedDurationUs < C.msToUs(bufferConfiguration.minPlaybackStartMs);
            } else if (bufferedDurationUs >= maxBufferUs || targetReached) {
                loading = false;
            }
            nowLoading = loading;
        }
        if (wasLoading != nowLoading && playerListeners != null) {
            final float bufferLoad = targetBufferSize > 0 ? (float) allocator.getTotalBytesAllocated() / targetBufferSize : 0f;
            playerListeners.fireLoadingChanged(nowLoading, bufferedDurationUs, C.TIME_UNSET, C.TIME_UNSET,
                    bufferedDurationUs >= minBufferUs, bufferLoad);
        }
        return nowLoading;
    }

    /**
     * Playback starts with minPlaybackStartMs buffered, or minRebufferStartMs after a stall; at
     * higher speeds proportionally more is needed, on a live stream at most half the target live
     * offset. A full buffer always starts playback.
     */
    @Override
    public boolean shouldStartPlayback(Timeline timeline, MediaSource.MediaPeriodId mediaPeriodId, long bufferedDurationUs,
                                       float playbackSpeed, boolean rebuffering, long targetLiveOffsetUs) {
        final long thresholdMs;
        synchronized (this) {
            thresholdMs = rebuffering ? bufferConfiguration.minRebufferStartMs : bufferConfiguration.minPlaybackStartMs;
        }
        long thresholdUs = (long) (C.msToUs(thresholdMs) * Math.max(1f, playbackSpeed));
        if (targetLiveOffsetUs != C.TIME_UNSET) {
            // A live stream played close to its edge cannot wait for more than half its offset.
            thresholdUs = Math.min(thresholdUs, targetLiveOffsetUs / 2);
        }
        return thresholdUs <= 0
                || bufferedDurationUs >= thresholdUs
                || allocator.getTotalBytesAllocated() >= targetBufferSize;
    }
}
