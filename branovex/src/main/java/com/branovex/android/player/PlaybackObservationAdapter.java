/*
 * Turns Player callbacks for one session into calls on a PlaybackStateMachine. Playing and ended
 * signals are latched as pending evidence and consumed on each dispatch, so a short playing or
 * ended state between event batches is not lost. Nothing is dispatched until
 * startDispatchingObservations has run. After that, each onEvents call reads the player's current
 * state, tracks ad transitions and reports end, buffering or ready observations. A deferred
 * content end suppresses everything except the ad-state update.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.state.PlaybackStateMachine;
import com.branovex.android.player.state.PlaybackStateTransitionReason;
import com.branovex.logutils.Log;
import com.branovex.media3.common.Player;

final class PlaybackObservationAdapter {
    private static final String TAG = "PlaybackObservation";

    private final int sessionId;
    @NonNull
    private final PlaybackStateMachine stateMachine;

    /**
     * Set once by startDispatchingObservations and never reset, it gates every dispatch.
     */
    private boolean trackModelReady;
    private boolean hasPendingPlayingEvidence;
    private boolean hasPendingEndEvidence;
    private boolean playingAd;

    PlaybackObservationAdapter(int sessionId, @NonNull PlaybackStateMachine stateMachine) {
        this.sessionId = sessionId;
        this.stateMachine = stateMachine;
    }

    void onPlaybackStateChanged(int playbackState) {
        // OR-assignment keeps the flag set until the next dispatch, even if a later state replaces
        // STATE_ENDED.
        hasPendingEndEvidence |= playbackState == Player.STATE_ENDED;
    }

    void onIsPlayingChanged(boolean isPlaying) {
        // Only true latches; a later false never clears evidence of playing.
        hasPendingPlayingEvidence |= isPlaying;
    }

    void startDispatchingObservations(@NonNull Player player, boolean contentEndDeferred) {
        // Repeat calls do nothing, so the initial dispatch happens only once.
        if (trackModelReady) {
            return;
        }
        trackModelReady = true;
        dispatchCurrentObservation(player, contentEndDeferred);
    }

    void onEvents(@NonNull Player player, boolean contentEndDeferred) {
        if (!trackModelReady) {
            return;
        }
        dispatchCurrentObservation(player, contentEndDeferred);
    }

    private void dispatchCurrentObservation(@NonNull Player player, boolean contentEndDeferred) {
        boolean playingObserved = hasPendingPlayingEvidence;
        boolean endObserved = hasPendingEndEvidence;
        // Evidence is cleared before any early return, so it is consumed even when the content end
        // is deferred or an ad is playing.
        hasPendingPlayingEvidence = false;
        hasPendingEndEvidence = false;

        // The ad state is updated before the deferral check so that playingAd follows the player,
        // but the reason it returns is dropped if the end is deferred.
        PlaybackStateTransitionReason adTransitionReason = updateAdStateAndGetReason(player.isPlayingAd());
        if (contentEndDeferred) {
            return;
        }

        int playbackState = player.getPlaybackState();
        boolean contentEnded = endObserved || playbackState == Player.STATE_ENDED;
        if (contentEnded) {
            // An end reached while an ad is playing is not reported as a content end.
            if (player.isPlayingAd()) {
                return;
            }
            if (playingObserved) {
                // Report playing seen before the end so it precedes the content end
                stateMachine.onPlayingObserved(sessionId, null);
            }
            stateMachine.onContentEnded(
                    sessionId,
                    ensureNonNegative(player.getContentPosition()),
                    normalizeOptionalTimeMs(player.getContentDuration()));
            // If the player is really in STATE_ENDED, reporting stops here. If only latched end
            // evidence exists and the player has moved on, its current state is reported after the
            // end.
            if (playbackState == Player.STATE_ENDED) {
                return;
            }
        }

        switch (playbackState) {
            case Player.STATE_BUFFERING:
                if (playingObserved) {
                    stateMachine.onPlayingObserved(sessionId, adTransitionReason);
                }
                stateMachine.onDataUnavailable(
                        sessionId,
                        player.isLoading(),
                        ensureNonNegative(player.getContentPosition()),
                        normalizeOptionalTimeMs(player.getContentBufferedPosition()),
                        adTransitionReason);
                break;

            case Player.STATE_READY:
                boolean isPlaying = player.isPlaying();
                stateMachine.onDataAvailable(sessionId, adTransitionReason);
                // Playing is reported if it was seen since the last dispatch or is true now, and
                // always after data availability.
                if (playingObserved || isPlaying) {
                    stateMachine.onPlayingObserved(sessionId, adTransitionReason);
                }

                // When not playing, a false playWhenReady is reported as stopped, and any
                // suppression reason as temporary suppression; otherwise nothing is reported.
                if (!isPlaying) {
                    if (!player.getPlayWhenReady()) {
                        stateMachine.onPlaybackStoppedWithoutResume(sessionId, adTransitionReason);
                    } else if (player.getPlaybackSuppressionReason() != Player.PLAYBACK_SUPPRESSION_REASON_NONE) {
                        stateMachine.onPlaybackTemporarilySuppressed(sessionId, adTransitionReason);
                    }
                }
                break;

            case Player.STATE_IDLE:
            case Player.STATE_ENDED:
                break;

            default:
                Log.w(TAG, "Unknown ExoPlayer playback state: " + playbackState);
                break;
        }
    }

    @Nullable
    private PlaybackStateTransitionReason updateAdStateAndGetReason(boolean isPlayingAd) {
        // The result is non-null only on a change: false then true gives AdStarted, and a second
        // true gives null.
        if (playingAd == isPlayingAd) {
            return null;
        }
        playingAd = isPlayingAd;
        return isPlayingAd ? PlaybackStateTransitionReason.AdStarted : PlaybackStateTransitionReason.AdStopped;
    }

    /**
     * Clamps negative positions to zero, for example -5 becomes 0.
     */
    static long ensureNonNegative(long value) {
        return Math.max(0L, value);
    }

    static long normalizeOptionalTimeMs(long value) {
        // Maps any negative value to -1, for example -9 becomes -1, and passes zero and positive
        // values through.
        return value < 0L ? -1L : value;
    }
}
