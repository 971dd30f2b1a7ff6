/*
 * Turns playback facts reported by other subsystems into one published playback state and a stream
 * of state-change notifications. Every public entry point only queues a lambda on the dispatcher,
 * so each read and write of the session context and each transition happens inside a dispatched
 * block. A volatile field lets other threads read the latest committed value. Each input is
 * matched to the current session id and then interpreted against the current state, the recorded
 * play intent and any pending seek. It then goes through transition, which checks the table before
 * commitTransition writes the field and fires the change. Several handlers chain steps in one
 * call, re-reading state after each, so intermediate states such as Buffering are still reported.
 */
package com.branovex.android.player.state;

import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.logutils.Log;

/*
 * Owns the player-facing playback state derived from playback inputs.
 *
 * <p>Subsystems report playback facts. Each input is checked against the
 * current session, against a seek that waits for an earlier end of content,
 * and then mapped to the state it implies. Every producer enters through one
 * API and the mutation executes on the dispatcher. {@code getState()} may be
 * called from any thread.
 */
public final class PlaybackStateMachine {
    private static final String TAG = "PlaybackState";

    /**
     * Receives every mutation through dispatch and every committed change through fire; built from
     * the notify handler and listener passed to the constructor.
     */
    @NonNull
    private final PlaybackStateDispatcher dispatcher;

    /**
     * Written only in commitTransition and volatile so getState on other threads sees that write.
     * Starting at Idle means the first accepted move must be to Opening, Stopping or Error.
     */
    @NonNull
    private volatile PlaybackState state = PlaybackState.Idle;

    /**
     * Null before the first open and after a completed release; every session-scoped input is
     * dropped while it is null, and its id is what isCurrentSession matches against.
     */
    @Nullable
    private SessionContext sessionContext;

    public PlaybackStateMachine(@NonNull Handler notifyHandler,
                                @NonNull PlaybackStateListener listener) {
        dispatcher = new PlaybackStateDispatcher(notifyHandler, listener);
    }

    /**
     * Returns the latest state published by an accepted transition.
     *
     * <p>This method does not execute on the dispatcher and therefore does not
     * reflect changes that are still queued.
     */
    @NonNull
    public PlaybackState getState() {
        return state;
    }

    /**
     * The session context is replaced unconditionally, even when the move to Opening is rejected.
     * From Idle or Ended the move is legal; from other states only the context changes and a
     * warning is logged.
     */
    public void onOpenAccepted(int sessionId, boolean autoplay) {
        dispatcher.dispatch(() -> {
            // The dispatcher owns the session context lifetime.
            sessionContext = new SessionContext(sessionId, autoplay);
            transition(PlaybackState.Opening, null, Bundle.EMPTY, "open accepted");
        });
    }

    /**
     * Takes no session id, so it applies to whichever session is current.
     */
    public void onTrackModelReady() {
        dispatcher.dispatch(() -> {
            if (sessionContext == null || state != PlaybackState.Opening) {
                // Duplicate or late callbacks are ignored.
                return;
            }
            transition(PlaybackState.Ready, null, Bundle.EMPTY, "track model ready");
        });
    }

    /**
     * Records the play intent and resumes only from a paused or pausing state.
     */
    public void onPlayRequested() {
        dispatcher.dispatch(() -> {
            if (sessionContext == null) {
                return;
            }
            // The intent is stored before the state check because later buffering and seek
            // resolutions read wantsPlayback to choose Play. From Play or Playing this call
            // changes nothing visible.
            sessionContext.playIntent = PlayIntent.PLAYBACK;
            if (state == PlaybackState.Paused || state == PlaybackState.Pausing) {
                transition(PlaybackState.Play, PlaybackStateTransitionReason.PlaybackRequested, Bundle.EMPTY, "play requested");
            }
        });
    }

    /**
     * Records the pause intent and enters pausing only while playback is active.
     */
    public void onPauseRequested() {
        dispatcher.dispatch(() -> {
            if (sessionContext == null) {
                return;
            }
            // The intent is recorded even when no transition follows.
            sessionContext.playIntent = PlayIntent.PAUSED;
            // Play is included so a pause issued before playhead movement is seen still
            // interrupts; from Buffering or Seeking only the intent changes, and the later
            // resolution picks Pausing.
            if (state == PlaybackState.Playing || state == PlaybackState.Play) {
                transition(PlaybackState.Pausing, PlaybackStateTransitionReason.PauseRequested, Bundle.EMPTY, "pause requested");
            }
        });
    }

    /**
     * Records one accepted seek request. When {@code deferUntilEnded} is true and
     * the state is not yet ended, the seek is only queued until the end of content
     * arrives.
     */
    public void onSeekAccepted(long currentPositionMs, long targetPositionMs, long durationMs, long bufferedPositionMs, long backBufferDurationMs, boolean deferUntilEnded, boolean internalSeekToEnd) {
        // Takes no session id, so the seek is attached to whichever session is current when the
        // block runs.
        dispatcher.dispatch(() -> {
            SessionContext currentSession = sessionContext;
            if (currentSession == null) {
                return;
            }
            // Example: in Playing with deferUntilEnded true the phase is WAITING_FOR_PRIOR_END and
            // no transition follows; the same call in Ended gives ACTIVE and moves to Seeking.
            SeekContext seek = new SeekContext(currentPositionMs, targetPositionMs, durationMs, bufferedPositionMs, backBufferDurationMs, internalSeekToEnd,
                    // The seek remains inert while the earlier end of content is still pending.
                    deferUntilEnded && state != PlaybackState.Ended ? SeekPhase.WAITING_FOR_PRIOR_END : SeekPhase.ACTIVE);
            // Content-end detection uses this observation to reject a stale end callback. A
            // deferred seek has not moved the position yet, so it clears the flag only once active.
            if (seek.phase == SeekPhase.ACTIVE) {
                currentSession.playbackObservedSincePositionChange = false;
            }
            // A deferred seek must not preempt the end-of-content state.
            currentSession.seek = seek;
            if (deferUntilEnded && state != PlaybackState.Ended) {
                return;
            }
            // A second seek while already Seeking fails this check and logs a warning, but the new
            // context has already replaced the old one above.
            if (isValidTransition(state, PlaybackState.Seeking)) {
                transition(PlaybackState.Seeking, null, Bundle.EMPTY, "seek accepted");
            } else {
                logInvalidTransition(state, PlaybackState.Seeking, "seek accepted");
            }
        });
    }

    /**
     * Reports that playback data is unavailable.
     */
    public void onDataUnavailable(int sessionId, boolean loading, long currentPositionMs, long bufferedPositionMs, @Nullable PlaybackStateTransitionReason adReason) {
        dispatcher.dispatch(() -> {
            // Inputs tagged with another session id are dropped, so callbacks belonging to a
            // released or replaced session cannot move the state.
            if (!isCurrentSession(sessionId)) {
                return;
            }
            handleDataUnavailable(loading, currentPositionMs, bufferedPositionMs, adReason, sessionContext);
        });
    }

    /**
     * Reports that playback data is available again.
     */
    public void onDataAvailable(int sessionId, @Nullable PlaybackStateTransitionReason adReason) {
        dispatcher.dispatch(() -> {
            if (!isCurrentSession(sessionId)) {
                return;
            }
            handleDataAvailable(adReason, sessionContext);
        });
    }

    /**
     * Records a platform-autonomous playback/render suppression.
     *
     * <p>This cause is intentionally distinct from {@link #onPauseRequested()}.
     * It does not alter the application's resume intent; it only reports that
     * audible rendering is no longer active.
     *
     * @param sessionId the active session identifier that reported the suppression.
     * @param adReason the media-boundary reason when the suppression is caused by an ad event.
     */
    public void onPlaybackTemporarilySuppressed(int sessionId, @Nullable PlaybackStateTransitionReason adReason) {
        dispatcher.dispatch(() -> {
            if (!isCurrentSession(sessionId)) {
                return;
            }
            handlePlaybackTemporarilySuppressed(adReason);
        });
    }

    /**
     * Reports a stable stop that prevents the session from automatically resuming
     * playback.
     *
     * <p>The play intent is reset to paused. If the stopped playback was started by
     * autoplay, the stop is reported as {@link PlaybackStateTransitionReason#AutoplayNotPermitted}.
     *
     * @param sessionId the active session identifier that reported the stop.
     * @param adReason the media-boundary reason when the stop originates from an ad event.
     */
    public void onPlaybackStoppedWithoutResume(int sessionId, @Nullable PlaybackStateTransitionReason adReason) {
        dispatcher.dispatch(() -> {
            if (!isCurrentSession(sessionId)) {
                return;
            }
            handlePlaybackStoppedWithoutResume(adReason, sessionContext);
        });
    }

    /**
     * Reports audible playhead movement to the session machine.
     */
    public void onPlayingObserved(int sessionId, @Nullable PlaybackStateTransitionReason adReason) {
        dispatcher.dispatch(() -> {
            if (!isCurrentSession(sessionId)) {
                return;
            }
            handlePlayingObserved(adReason, sessionContext);
        });
    }

    /**
     * Notifies about the end of content.
     */
    public void onContentEnded(int sessionId,
                               long currentPositionMs,
                               long durationMs) {
        dispatcher.dispatch(() -> {
            if (!isCurrentSession(sessionId)) {
                return;
            }
            handleEnded(currentPositionMs, durationMs, sessionContext);
        });
    }

    public void onReleaseStarted() {
        // Not gated by session: Stopping is accepted from every other state, and the session
        // context is kept until release completes.
        dispatcher.dispatch(() -> transition(PlaybackState.Stopping, null, Bundle.EMPTY, "release started"));
    }

    /**
     * Only Stopping may move to Idle, so a completion without an earlier release start leaves both
     * the state and the session untouched.
     */
    public void onReleaseCompleted() {
        dispatcher.dispatch(() -> {
            if (transition(PlaybackState.Idle, null, Bundle.EMPTY, "release completed")) {
                // Drop the session only if the transition happened.
                sessionContext = null;
            }
        });
    }

    public void onFatalError() {
        // Error is reachable from any other state, but the table lets it leave only toward
        // Stopping, so leaving it needs a release.
        dispatcher.dispatch(() -> transition(PlaybackState.Error, null, Bundle.EMPTY, "fatal error"));
    }

    /**
     * Moves to buffering when data is missing after ready, during playback, or
     * for a seek that needs loading. The pending seek is kept.
     */
    private void handleDataUnavailable(boolean loading, long currentPositionMs, long bufferedPositionMs, @Nullable PlaybackStateTransitionReason adReason, @NonNull SessionContext currentSession) {
        switch (state) {
            case Ready:
                // An active ad reason replaces the generic reason.
                transition(PlaybackState.Buffering, resolveDataTransitionReason(PlaybackStateTransitionReason.NoData, adReason), Bundle.EMPTY, "data unavailable after ready");
                break;
            case Playing:
                transition(PlaybackState.Buffering, resolveDataTransitionReason(PlaybackStateTransitionReason.Underrun, adReason), Bundle.EMPTY, "playback data unavailable");
                break;
            case Seeking:
                SeekContext seek = currentSession.seek;
                // A seek judged out of buffer at acceptance always moves to Buffering. An
                // in-buffer seek does so only when loadingProvesOutOfBuffer finds its target
                // outside the window given by the positions reported now.
                if (seek != null && (!seek.inBuffer || loadingProvesOutOfBuffer(loading, currentPositionMs, bufferedPositionMs, seek))) {
                    transition(PlaybackState.Buffering, resolveDataTransitionReason(PlaybackStateTransitionReason.SeekedOutOfBuffer, adReason), seek.metadata(), "seek requires loading");
                }
                break;
            // All other states ignore the input; Buffering would be a same-state transition.
            case Idle:
            case Opening:
            case Play:
            case Pausing:
            case Paused:
            case Buffering:
            case Ended:
            case Stopping:
            case Error:
                break;
        }
    }

    /**
     * Walks through the steps that data availability resolves: the initial
     * buffering after ready, a pending seek, and the end of buffering. Each step
     * runs only if the state still matches after the previous one.
     */
    private void handleDataAvailable(@Nullable PlaybackStateTransitionReason adReason, @NonNull SessionContext currentSession) {
        // Ready cannot go straight to Play, so the skipped buffering step is committed first and
        // resolved by the last block in the same call. Example: Ready with intent PLAYBACK fires
        // Ready to Buffering (NoData), then Buffering to Play (EnoughDataToPlay).
        if (state == PlaybackState.Ready) {
            transition(PlaybackState.Buffering, resolveDataTransitionReason(PlaybackStateTransitionReason.NoData, adReason), Bundle.EMPTY, "initial buffering resolved");
        }

        SeekContext seek = currentSession.seek;
        if (state == PlaybackState.Seeking && seek != null) {
            if (!seek.inBuffer) {
                // Report the out-of-buffer seek before the buffering resolves.
                transition(PlaybackState.Buffering, resolveDataTransitionReason(PlaybackStateTransitionReason.SeekedOutOfBuffer, adReason), seek.metadata(), "coalesced out-of-buffer seek");
            } else {
                resolveBufferedSeek(adReason, currentSession);
            }
        }

        // AUTOPLAY and PLAYBACK pick Play, PAUSED picks Pausing; this also resolves the Buffering
        // just entered by an out-of-buffer seek above.
        if (state == PlaybackState.Buffering) {
            transition(currentSession.playIntent.wantsPlayback ? PlaybackState.Play : PlaybackState.Pausing, resolveDataTransitionReason(currentSession.playIntent.wantsPlayback ? PlaybackStateTransitionReason.EnoughDataToPlay : PlaybackStateTransitionReason.EnoughDataToPause, adReason), Bundle.EMPTY, "data available after buffering");
        }
    }

    /**
     * Enters pausing only while playback is rendering.
     *
     * @param adReason the ad-related reason to attach to the pausing segment; {@code null}
     *                 when the suppression has no associated media boundary.
     */
    private void handlePlaybackTemporarilySuppressed(@Nullable PlaybackStateTransitionReason adReason) {
        // The play intent is left as it is, so handlePlayingObserved can later take Pausing back
        // to Play while wantsPlayback is still true.
        if (state == PlaybackState.Playing) {
            transition(PlaybackState.Pausing, adReason, Bundle.EMPTY, "playback temporarily suppressed");
        }
    }

    /**
     * Commits a stable stop when automatic resumption is not allowed, passing
     * through pausing to paused and dropping the pending seek.
     *
     * @param adReason the ad-related reason to attach to the segment; {@code null} when no boundary applies.
     */
    private void handlePlaybackStoppedWithoutResume(@Nullable PlaybackStateTransitionReason adReason, @NonNull SessionContext currentSession) {
        // The previous intent is read before being overwritten because it decides the reason of
        // the first step.
        PlayIntent previousIntent = currentSession.playIntent;
        currentSession.playIntent = PlayIntent.PAUSED;
        if (state == PlaybackState.Play || state == PlaybackState.Playing) {
            // Example: state Play with intent AUTOPLAY (no movement seen yet, since that would
            // have cleared AUTOPLAY) gives Play to Pausing with AutoplayNotPermitted; the ad
            // reason then goes only on Pausing to Paused.
            PlaybackStateTransitionReason stopReason = previousIntent == PlayIntent.AUTOPLAY
                    ? PlaybackStateTransitionReason.AutoplayNotPermitted
                    : adReason;
            transition(PlaybackState.Pausing, stopReason, Bundle.EMPTY, "playback stopped without automatic resume");
        }
        // Also reached when the state was already Pausing, for example after a temporary
        // suppression, so both paths end in Paused; the pending seek is dropped only at that final
        // step.
        if (state == PlaybackState.Pausing) {
            transition(PlaybackState.Paused, adReason, Bundle.EMPTY, "playback stably paused");
            currentSession.seek = null;
        }
    }

    /**
     * Resolves an in-buffer seek to play or pausing, depending on the play intent.
     */
    private void resolveBufferedSeek(@Nullable PlaybackStateTransitionReason adReason, @NonNull SessionContext currentSession) {
        SeekContext seek = currentSession.seek;
        if (seek == null) {
            return;
        }
        // The metadata carries the seek's start and target positions; the seek itself stays in the
        // session until Play becomes Playing or the content ends.
        transition(currentSession.playIntent.wantsPlayback ? PlaybackState.Play : PlaybackState.Pausing, resolveDataTransitionReason(PlaybackStateTransitionReason.SeekedInBuffer, adReason), seek.metadata(), "in-buffer seek resolved");
    }

    /**
     * Walks the state forward to playing once the playhead is seen moving,
     * resolving any pending seek or buffering on the way.
     */
    private void handlePlayingObserved(@Nullable PlaybackStateTransitionReason adReason, @NonNull SessionContext currentSession) {
        // Set before any state check so handleEnded can still credit PlayedToEnd when the state
        // never reached Playing.
        currentSession.playbackObservedSincePositionChange = true;

        // Once movement is seen, a later stop is no longer reported as AutoplayNotPermitted.
        if (currentSession.playIntent == PlayIntent.AUTOPLAY) {
            currentSession.playIntent = PlayIntent.PLAYBACK;
        }
        if (state == PlaybackState.Ready) {
            // Report the buffering step that was skipped before playback.
            transition(PlaybackState.Buffering, PlaybackStateTransitionReason.NoData, Bundle.EMPTY, "coalesced buffering before observed playback");
        }
        SeekContext seek = currentSession.seek;
        if (state == PlaybackState.Seeking && seek != null) {
            if (seek.inBuffer) {
                resolveBufferedSeek(adReason, currentSession);
            } else {
                // An out-of-buffer seek passes through buffering first.
                transition(PlaybackState.Buffering, PlaybackStateTransitionReason.SeekedOutOfBuffer, seek.metadata(), "observed playback after out-of-buffer seek");
            }
        }
        // Each block re-reads state, so one call can walk Seeking to Buffering to Play to Playing,
        // firing one change per step.
        if (state == PlaybackState.Buffering && currentSession.playIntent.wantsPlayback) {
            transition(PlaybackState.Play, PlaybackStateTransitionReason.EnoughDataToPlay, Bundle.EMPTY, "playback observed after buffering");
        }
        // Reached from a suppression-style Pausing while the intent still wants playback; after
        // onPauseRequested the intent is PAUSED and Pausing is kept.
        if (state == PlaybackState.Pausing && currentSession.playIntent.wantsPlayback) {
            transition(PlaybackState.Play, adReason, Bundle.EMPTY, "playback resumed after suppression");
        }
        // The ad reason is attached as given here, unlike the data-driven steps that pass through
        // resolveDataTransitionReason.
        if (state == PlaybackState.Play) {
            transition(PlaybackState.Playing, adReason, Bundle.EMPTY, "playhead movement observed");
            // Playback resumed, so the seek is complete.
            currentSession.seek = null;
        }
    }

    /**
     * Handles the end of content. An active seek that reached the end is reported
     * as {@link PlaybackStateTransitionReason#SeekedToEnd}; otherwise the end is a
     * natural one, after which a deferred seek may start.
     */
    private void handleEnded(long currentPositionMs, long durationMs, @NonNull SessionContext currentSession) {
        SeekContext seek = currentSession.seek;
        // Only an ACTIVE seek counts. A seek still waiting for the prior end does not belong to
        // this end and is handled afterwards by reportDelayedSeekingAfterEnded.
        if (seek != null && seek.phase == SeekPhase.ACTIVE && seek.reachedEnd(currentPositionMs, durationMs)) {
            Bundle metadata = seek.metadata();
            // Seeking to Ended is in the table; from other states, such as Play after an in-buffer
            // seek resolved, the direct fallback is used.
            if (state == PlaybackState.Seeking) {
                transition(PlaybackState.Ended, PlaybackStateTransitionReason.SeekedToEnd, metadata, "authoritative content end after seek");
            } else {
                fallbackDirectlyToEnded(PlaybackStateTransitionReason.SeekedToEnd, metadata, currentPositionMs, durationMs, currentSession);
            }
            // Returning here skips reportDelayedSeekingAfterEnded, so no Seeking follows a seek
            // that reached the end.
            currentSession.seek = null;
            return;
        }
        // Played to end only while playing, or after observed playback at the end position.
        boolean positionAtEnd = durationMs > 0 && currentPositionMs >= durationMs - 1;
        // Example: duration 60000 with position 59999 counts as at end because of the
        // one-millisecond tolerance, while a duration of zero or below never does. In Buffering
        // with playback observed since the last seek, the end becomes PlayedToEnd; otherwise it
        // carries no reason.
        PlaybackStateTransitionReason reason = (state == PlaybackState.Playing || (currentSession.playbackObservedSincePositionChange && positionAtEnd))
                ? PlaybackStateTransitionReason.PlayedToEnd
                : null;
        if (state == PlaybackState.Playing) {
            transition(PlaybackState.Ended, reason, Bundle.EMPTY, "authoritative content end");
        } else if (state == PlaybackState.Seeking) {
            // The table allows Seeking to Ended, but an end with no ACTIVE seek that reached it is
            // refused and only logged.
            logInvalidTransition(state, PlaybackState.Ended, "unexplained content end during seek");
        } else {
            fallbackDirectlyToEnded(reason, Bundle.EMPTY, currentPositionMs, durationMs, currentSession);
        }
        // Runs after every non-seek end, whether or not Ended was committed; if it was refused, a
        // waiting seek is discarded.
        reportDelayedSeekingAfterEnded(currentSession);
    }

    /**
     * A deferred seek did not interrupt {@code Ended}. Once ended, it is
     * activated and reported as seeking; otherwise it is dropped.
     */
    private void reportDelayedSeekingAfterEnded(@NonNull SessionContext currentSession) {
        SeekContext seek = currentSession.seek;
        // Ended to Seeking is allowed by the table; flipping the phase makes a later end callback
        // treat this seek as its cause. An ACTIVE seek that did not reach the end is cleared by
        // the else branch.
        if (state == PlaybackState.Ended && seek != null && seek.phase == SeekPhase.WAITING_FOR_PRIOR_END) {
            seek.phase = SeekPhase.ACTIVE;
            currentSession.playbackObservedSincePositionChange = false;
            transition(PlaybackState.Seeking, null, Bundle.EMPTY, "accepted seek following authoritative end");
        } else {
            // Otherwise the seek is stale.
            currentSession.seek = null;
        }
    }

    /**
     * Commits Ended through commitTransition without isValidTransition, because the table allows
     * Ended only from Playing and Seeking; canFallbackDirectlyToEnded limits which other states
     * may do this.
     */
    private void fallbackDirectlyToEnded(
            @Nullable PlaybackStateTransitionReason reason,
            @NonNull Bundle metadata,
            long currentPositionMs,
            long durationMs,
            @NonNull SessionContext currentSession
    ) {
        if (!canFallbackDirectlyToEnded(state)) {
            // Reject an end of content from a state that cannot justify it.
            logInvalidTransition(state, PlaybackState.Ended, "authoritative terminal fallback");
            return;
        }
        // Records the intent, the positions and the pending seek, printed through
        // SeekContext.toString, for each direct jump.
        Log.w(TAG, "Authoritative terminal fallback: playbackState=" + state
                + ", playIntent=" + currentSession.playIntent.wantsPlayback
                + ", currentPositionMs=" + currentPositionMs
                + ", durationMs=" + durationMs
                + ", pendingSeek=" + currentSession.seek
                + ", sessionId=" + currentSession.id);
        commitTransition(PlaybackState.Ended, reason, metadata);
    }

    /**
     * Only a report made while loading with a known buffered position can prove the target lies
     * outside [current minus back buffer, buffered]; otherwise false keeps the in-buffer decision.
     * Example: current 30000, back buffer 10000, buffered 35000 give 20000 to 35000, so targets
     * 15000 and 40000 return true.
     */
    private static boolean loadingProvesOutOfBuffer(boolean loading, long currentPositionMs, long bufferedPositionMs, @NonNull SeekContext seek) {
        if (!loading || bufferedPositionMs < 0) {
            return false;
        }
        long lowerBound = Math.max(0L, currentPositionMs - seek.backBufferDurationMs);
        return seek.targetPositionMs < lowerBound || seek.targetPositionMs > bufferedPositionMs;
    }

    /**
     * Replaces a missing or generic data reason with the ad reason, if there is one.
     */
    @Nullable
    private static PlaybackStateTransitionReason resolveDataTransitionReason(@Nullable PlaybackStateTransitionReason reason, @Nullable PlaybackStateTransitionReason adReason) {
        // Only generic data reasons are replaced: Underrun with AdStarted yields AdStarted, while
        // SeekedOutOfBuffer with the same ad reason stays SeekedOutOfBuffer.
        if (adReason == null) {
            return reason;
        }
        if (reason == null
                || reason == PlaybackStateTransitionReason.NoData
                || reason == PlaybackStateTransitionReason.Underrun
                || reason == PlaybackStateTransitionReason.EnoughDataToPlay
                || reason == PlaybackStateTransitionReason.EnoughDataToPause) {
            return adReason;
        }
        return reason;
    }

    /**
     * Returns whether a change was committed; a same-state request returns false silently, a
     * rejected one logs a warning, and onReleaseCompleted relies on this result.
     */
    private boolean transition(@NonNull PlaybackState newState, @Nullable PlaybackStateTransitionReason reason, @NonNull Bundle metadata, @NonNull String triggerDescription) {
        if (state == newState) {
            return false;
        }
        if (!isValidTransition(state, newState)) {
            logInvalidTransition(state, newState, triggerDescription);
            return false;
        }
        commitTransition(newState, reason, metadata);
        return true;
    }

    /**
     * Writes state before firing so a listener that calls getState during the notification sees
     * the new value; also called directly by fallbackDirectlyToEnded.
     */
    private void commitTransition(@NonNull PlaybackState newState, @Nullable PlaybackStateTransitionReason reason, @NonNull Bundle metadata) {
        PlaybackState previousState = state;
        // State info is changed before publishing the state change. This allows the notification listener to query the
        // official state and get the consistent state (transition will be already happened) if needed.
        state = newState;
        PlaybackStateChange change = new PlaybackStateChange(previousState, newState, reason, metadata);
        dispatcher.fire(change);
    }

    private static void logInvalidTransition(@NonNull PlaybackState previousState, @NonNull PlaybackState newState, @NonNull String triggerDescription) {
        Log.w(TAG, "Invalid playback state transition. Last: " + previousState + " New: " + newState + " Trigger: " + triggerDescription);
    }

    /**
     * Static and driven only by its arguments; onSeekAccepted calls it directly to log with its
     * own trigger.
     */
    static boolean isValidTransition(@NonNull PlaybackState currentState, @NonNull PlaybackState newState) {
        if (currentState == newState) {
            return false;
        }
        // Stopping and Error are accepted from every other state, including Idle, and Error may
        // move to Stopping.
        if (newState == PlaybackState.Stopping || newState == PlaybackState.Error) {
            return true;
        }
        // Error has no case and reaches default, so apart from Stopping nothing leaves it.
        switch (currentState) {
            case Idle:
                return newState == PlaybackState.Opening;
            case Opening:
                return newState == PlaybackState.Ready;
            case Ready:
                return newState == PlaybackState.Buffering;
            case Play:
                return newState == PlaybackState.Playing || newState == PlaybackState.Pausing;
            case Playing:
                return newState == PlaybackState.Pausing || newState == PlaybackState.Buffering ||
                        newState == PlaybackState.Seeking || newState == PlaybackState.Ended;
            case Pausing:
                return newState == PlaybackState.Paused || newState == PlaybackState.Play;
            case Paused:
                return newState == PlaybackState.Play || newState == PlaybackState.Seeking;
            case Buffering:
                return newState == PlaybackState.Play || newState == PlaybackState.Pausing
                        || newState == PlaybackState.Seeking;
            case Seeking:
                return newState == PlaybackState.Play || newState == PlaybackState.Pausing
                        || newState == PlaybackState.Buffering || newState == PlaybackState.Ended;
            case Ended:
                // Ended may reopen or seek; there is no Ended to Play, so playback after the end
                // goes through Seeking.
                return newState == PlaybackState.Opening || newState == PlaybackState.Seeking;
            case Stopping:
                return newState == PlaybackState.Idle;
            default:
                return false;
        }
    }

    /**
     * States from which an end of content may be committed directly, bypassing
     * the transition table.
     */
    private static boolean canFallbackDirectlyToEnded(@NonNull PlaybackState state) {
        // Excludes Idle, Opening, Ready, Stopping, Error and Ended itself, so an end reported in
        // those states is only logged.
        return state == PlaybackState.Play
                || state == PlaybackState.Buffering
                || state == PlaybackState.Pausing
                || state == PlaybackState.Paused;
    }

    private boolean isCurrentSession(int candidateSessionId) {
        // Reads the session field, so like every other access to it this runs inside a dispatched
        // block.
        return sessionContext != null && candidateSessionId == sessionContext.id;
    }

    /**
     * Represents the application's use of {@code play}/{@code pause}
     */
    private enum PlayIntent {
        /**
         * AUTOPLAY is set at open when autoplay was requested and becomes PLAYBACK once movement
         * is observed; apart from wanting playback, it only changes the reason of a stop.
         */
        AUTOPLAY(true),
        PLAYBACK(true),
        /**
         * Also the starting intent of a session opened without autoplay.
         */
        PAUSED(false);

        final boolean wantsPlayback;

        PlayIntent(boolean wantsPlayback) {
            this.wantsPlayback = wantsPlayback;
        }
    }

    /**
     * WAITING_FOR_PRIOR_END marks a seek accepted before the end it must follow was reported;
     * handleEnded ignores it and reportDelayedSeekingAfterEnded turns it ACTIVE.
     */
    private enum SeekPhase {
        WAITING_FOR_PRIOR_END,
        ACTIVE
    }

    /**
     * State belonging to one opened session; it is dropped on release.
     */
    private static final class SessionContext {
        /**
         * Compared with the id passed to each session-scoped input.
         */
        final int id;

        /**
         * Changed by play, pause, stop and observed-playback inputs; read by each resolution that
         * chooses between Play and Pausing.
         */
        @NonNull
        PlayIntent playIntent;
        /**
         * Cleared by an accepted seek and set once playhead movement is observed.
         */
        boolean playbackObservedSincePositionChange;
        /**
         * The pending seek, if any.
         */
        @Nullable
        SeekContext seek;

        SessionContext(int id, boolean autoplay) {
            this.id = id;
            this.playIntent = autoplay ? PlayIntent.AUTOPLAY : PlayIntent.PAUSED;
        }
    }

    /**
     * Positions of an accepted seek, used to decide whether its target is in the buffer
     * and whether it reached the end of content.
     */
    private static final class SeekContext {
        final long currentPositionMs;
        final long targetPositionMs;
        final long durationMs;
        final long bufferedPositionMs;
        final long backBufferDurationMs;
        /**
         * Computed once from the positions at acceptance; handleDataUnavailable may still overrule
         * it with newer positions.
         */
        final boolean inBuffer;
        final boolean internalSeekToEnd;
        /**
         * The only mutable field, moved from WAITING_FOR_PRIOR_END to ACTIVE after the prior end.
         */
        @NonNull
        SeekPhase phase;

        SeekContext(long currentPositionMs, long targetPositionMs, long durationMs,
                    long bufferedPositionMs, long backBufferDurationMs,
                    boolean internalSeekToEnd, @NonNull SeekPhase phase) {
            this.currentPositionMs = currentPositionMs;
            this.targetPositionMs = targetPositionMs;
            this.durationMs = durationMs;
            this.bufferedPositionMs = bufferedPositionMs;
            // A negative back-buffer duration counts as zero, so the window never starts after the
            // current position.
            this.backBufferDurationMs = Math.max(0, backBufferDurationMs);
            this.internalSeekToEnd = internalSeekToEnd;
            this.phase = phase;
            long lowerBound = Math.max(0, currentPositionMs - this.backBufferDurationMs);
            // Example: current 30000, back buffer 10000, buffered 35000, duration 60000: target
            // 25000 is in buffer, target 60000 is not because it is at the duration, and a
            // negative target or buffered position is never in buffer.
            boolean knownBounds = targetPositionMs >= 0 && bufferedPositionMs >= 0;
            this.inBuffer = !isAtOrBeyondDuration(targetPositionMs, durationMs)
                    && knownBounds
                    && targetPositionMs >= lowerBound
                    && targetPositionMs <= bufferedPositionMs;
        }

        /**
         * Treats an internal seek-to-end, a target at or beyond the known duration,
         * or an observed position at the end as having reached the end.
         */
        boolean reachedEnd(long observedPositionMs, long observedDurationMs) {
            // The duration captured at seek time wins when it is known; a negative value means
            // unknown and the reported one is used.
            long knownDurationMs = durationMs >= 0 ? durationMs : observedDurationMs;
            // Example: captured duration -1, reported 60000, target 50000 and observed 59999 reach
            // the end through the one-millisecond tolerance.
            return internalSeekToEnd
                    || isAtOrBeyondDuration(targetPositionMs, knownDurationMs)
                    || (knownDurationMs > 0 && observedPositionMs >= knownDurationMs - 1);
        }

        @NonNull
        Bundle metadata() {
            // A new Bundle is built on each call, so separate changes never share one instance.
            Bundle metadata = new Bundle();
            metadata.putLong("current_position", currentPositionMs);
            metadata.putLong("target_position", targetPositionMs);
            return metadata;
        }

        /**
         * A negative duration means unknown, in which case no position counts as at or beyond it.
         */
        private static boolean isAtOrBeyondDuration(long positionMs, long durationMs) {
            return durationMs >= 0 && positionMs >= durationMs;
        }

        @NonNull
        @Override
        public String toString() {
            // Used in the fallback warning to show the pending seek.
            return "{sourceMs=" + currentPositionMs + ", targetMs=" + targetPositionMs + ", durationMs=" + durationMs + ", bufferedPositionMs=" + bufferedPositionMs + ", inBuffer=" + inBuffer + ", phase=" + phase + '}';
        }
    }
}
