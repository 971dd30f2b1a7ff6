/*
 * Holds the per-item state of a playlist: its two configurations, the current wrapped media
 * source, a preparation state machine, load-failure and ad flags, and pending-release flags. The
 * release flags live in a PendingRelease object that is created on demand and dropped when cleared
 * or when cancelling leaves every flag false. State changes go through transitionTo, which checks
 * them against PreparationState.canTransitionTo.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.logutils.Log;
import com.branovex.media3.exoplayer.source.MediaSource;

final class PlaylistItemSlot {
    private static final String TAG = "ConcatenatingPlayerCtl";

    @NonNull
    final PlayerConfig config;
    @NonNull
    final PlayerConfig userConfig;
    @Nullable
    MediaSource contentMediaSource;
    @Nullable
    volatile PlaylistItemMediaSource mediaSource;
    @NonNull
    PreparationState preparationState = PreparationState.UNPREPARED;
    /**
     * nanoTime readings only mean something as differences, such as the time elapsed since the
     * last access.
     */
    long lastAccessedNs = System.nanoTime();
    int generation;
    boolean loadNotified;
    @Nullable
    Throwable loadFailureCause;
    boolean adPlaybackCompleted;
    boolean adSourceRefreshed;
    @Nullable
    private PendingRelease pendingRelease;

    PlaylistItemSlot(@NonNull PlayerConfig config, @NonNull PlayerConfig userConfig) {
        this.config = config;
        this.userConfig = userConfig;
    }

    boolean hasLoadFailure() {
        return loadFailureCause != null;
    }

    boolean hasPendingRelease() {
        return pendingRelease != null;
    }

    boolean isAwaitingPeriodDrain() {
        return pendingRelease != null && pendingRelease.awaitingPeriodDrain;
    }

    boolean isRebuildRequested() {
        return pendingRelease != null && pendingRelease.rebuildRequested;
    }

    boolean isPlaybackWaitingAfterRelease() {
        return pendingRelease != null && pendingRelease.playbackWaiting;
    }

    void awaitPeriodDrain() {
        // The holder is created on demand. Setting a flag never drops it; only
        // cancelPeriodDrainWait, when every flag ends false, or clearPendingRelease does.
        pendingRelease().awaitingPeriodDrain = true;
    }

    void requestRebuild() {
        pendingRelease().rebuildRequested = true;
    }

    void latchPlaybackWaiting() {
        pendingRelease().playbackWaiting = true;
    }

    void cancelPeriodDrainWait() {
        if (pendingRelease != null) {
            pendingRelease.awaitingPeriodDrain = false;
            // If a rebuild or playback-waiting flag is still set, the holder stays.
            dropPendingReleaseIfEmpty();
        }
    }

    void clearPendingRelease() {
        pendingRelease = null;
    }

    @NonNull
    private PendingRelease pendingRelease() {
        if (pendingRelease == null) {
            pendingRelease = new PendingRelease();
        }
        return pendingRelease;
    }

    private void dropPendingReleaseIfEmpty() {
        if (pendingRelease != null && pendingRelease.isEmpty()) {
            pendingRelease = null;
        }
    }

    void transitionTo(@NonNull PreparationState newState) {
        // An unexpected transition is only logged, and the new state is applied anyway. For
        // example, PREPARED to PREPARING logs a warning and still sets PREPARING.
        if (!preparationState.canTransitionTo(newState)) {
            Log.w(TAG, "Unexpected playlist item preparation transition " + preparationState + " -> " +
                       newState + " for " + config.contentUrl);
        }
        preparationState = newState;
    }

    int activePeriodCount() {
        PlaylistItemMediaSource currentGeneration = mediaSource;
        return currentGeneration != null ? currentGeneration.activePeriodCount() : 0;
    }

    boolean countsAsLoaded() {
        // FAILED and RELEASING also count as loaded; only UNPREPARED does not.
        return preparationState != PreparationState.UNPREPARED;
    }

    void updateAccessTime() {
        lastAccessedNs = System.nanoTime();
    }

    static final class PendingRelease {
        boolean awaitingPeriodDrain;
        boolean rebuildRequested;
        boolean playbackWaiting;

        boolean isEmpty() {
            return !awaitingPeriodDrain && !rebuildRequested && !playbackWaiting;
        }
    }

    enum PreparationState {
        UNPREPARED,
        PREPARING,
        PREPARED,
        FAILED,
        RELEASING;

        boolean canTransitionTo(@NonNull PreparationState next) {
            // Staying in the same state is always accepted.
            if (this == next) {
                return true;
            }
            // The allowed cycle is UNPREPARED, then PREPARING, then PREPARED. FAILED or RELEASING
            // can be reached from the first two, PREPARED and FAILED lead only to RELEASING, and
            // RELEASING leads only back to UNPREPARED.
            switch (this) {
                case UNPREPARED:
                    return next == PREPARING || next == FAILED || next == RELEASING;
                case PREPARING:
                    return next == PREPARED || next == FAILED || next == RELEASING;
                case PREPARED:
                    return next == RELEASING;
                case FAILED:
                    return next == RELEASING;
                case RELEASING:
                    return next == UNPREPARED;
                default:
                    return false;
            }
        }
    }
}
