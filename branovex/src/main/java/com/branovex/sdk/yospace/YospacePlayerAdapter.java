/*
 * Turns player state changes, seeks and fatal errors into Yospace player events for the one
 * session currently set. While the player is playing, a 250 ms ticker sends playhead updates and
 * mute changes. Every call into the Yospace session is posted to the session manager's thread,
 * never made directly. The ready, started, paused and stalled flags make each transition report
 * once, and setSession resets them and replays the last known player state, so a session attached
 * mid-playback still gets READY and START. Positions become playheads by adding the DVR live
 * window start when one is known, and skip raises a flag so the seek it causes is not reported
 * again as a seek.
 */
package com.branovex.sdk.yospace;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.utils.TimeUtils;
import com.yospace.admanagement.AdBreak;
import com.yospace.admanagement.PlaybackEventHandler;
import com.yospace.admanagement.Session;
import com.yospace.admanagement.SessionDVRLive;
import com.yospace.yospacefeatures.PlaybackPolicyHandler;

import java.util.List;

/**
 * Translates the player's callbacks into the YOSPACE events of the session they belong to. An
 * instance can only deliver events for one session at a time.
 */
final class YospacePlayerAdapter extends AbstractPlayerListener {

    /**
     * Ticker period, so playhead updates go out about four times a second while playing.
     */
    private static final long TICK_MS = 250L;

    /** Provides the policy callbacks skips and seeks are reported to. */
    interface PolicyProvider {
        /**
         * Asked again for every didSeek and didSkip report; the adapter never caches the handler.
         */
        @NonNull
        PlaybackPolicyHandler getPolicy();
    }

    @NonNull
    private final PlayerController controller;
    @NonNull
    private final Handler handler;
    @NonNull
    private final YospaceSessionManager sessionManager;
    @NonNull
    private final PolicyProvider policyProvider;
    @NonNull
    private final Runnable fatalErrorListener;
    @NonNull
    private final Runnable playbackEndedListener;

    /**
     * Null means every emit is dropped; written by setSession and detach, and read through
     * getSession from whichever thread calls in.
     */
    @Nullable
    private volatile YospaceSessionWrapper wrapper;

    /**
     * Set on the first Pausing or Playing state after a session is attached; until then state
     * changes only update lastPlayerState.
     */
    private boolean ready;
    /**
     * Limits START to once per session, and gates PAUSE and STALL so nothing is reported before
     * playback starts.
     */
    private boolean started;
    private boolean paused;
    private boolean stalled;
    /**
     * Keeps startTicker from posting a second ticker loop while one is already queued.
     */
    private boolean tickerRunning;
    /**
     * True only while skip is inside controller.setPosition; volatile because onSeekTo reads it on
     * the handler thread.
     */
    private volatile boolean skipping;

    /**
     * Kept even without a session so setSession can replay it, and so the ticker stops once the
     * state leaves Playing.
     */
    @Nullable
    private PlayerController.State lastPlayerState;
    /**
     * A volume of zero or less counts as muted; onVolumeChange is sent only when this value flips.
     */
    private boolean lastMuted;

    // Last player position expressed as a Yospace playhead, for events sent without querying the
    // player (stop).
    private long lastPlayhead;

    YospacePlayerAdapter(@NonNull PlayerController controller, @NonNull Handler handler,
                         @NonNull YospaceSessionManager sessionManager,
                         @NonNull PolicyProvider policyProvider,
                         @NonNull Runnable fatalErrorListener,
                         @NonNull Runnable playbackEndedListener) {
        this.controller = controller;
        this.handler = handler;
        this.sessionManager = sessionManager;
        this.policyProvider = policyProvider;
        this.fatalErrorListener = fatalErrorListener;
        this.playbackEndedListener = playbackEndedListener;
    }

    /**
     * Points the adapter at a session, or stops reporting when given {@code null}.
     */
    void setSession(@Nullable YospaceSessionWrapper wrapper) {
        // Detaching first lets the previous session receive CONTINUE and STOP before the wrapper
        // is replaced.
        detach();
        this.wrapper = wrapper;
        ready = false;
        started = false;
        paused = false;
        stalled = false;
        lastPlayhead = 0;
        // A wrapper can be set while its session is still null; in that case nothing is replayed
        // yet.
        if (getSession() == null) {
            return;
        }
        // Catch up with the player's current state.
        if (lastPlayerState != null) {
            // Replaying Playing, for example, sends READY, the mute state and START, and starts
            // the ticker for the new session.
            onStateChanged(lastPlayerState);
        }
    }

    @Override
    public void onStateChanged(@NonNull PlayerController.State state) {
        lastPlayerState = state;
        // Example: with a session set, Buffering then Playing gives nothing for Buffering, then
        // READY, the mute state and START for Playing.
        if (!ready) {
            // Treat the first pausing or playing state as being ready.
            if (getSession() == null || (state != PlayerController.State.Pausing &&
                    state != PlayerController.State.Playing)) {
                return;
            }
            ready = true;
            emitEvent(PlaybackEventHandler.PlayerEvent.READY, playhead());
            lastMuted = controller.getVolume() <= 0;
            emitMuted(lastMuted);
        }
        switch (state) {
            case Playing: {
                // The first Playing sends START; a later Playing after PAUSE sends RESUME; any
                // other Playing sends neither.
                if (!started) {
                    started = true;
                    emitEvent(PlaybackEventHandler.PlayerEvent.START, playhead());
                } else if (paused) {
                    paused = false;
                    emitEvent(PlaybackEventHandler.PlayerEvent.RESUME, playhead());
                }
                // Stall recovery is tracked apart from pausing, so one Playing can send both
                // RESUME and CONTINUE.
                if (stalled) {
                    stalled = false;
                    emitEvent(PlaybackEventHandler.PlayerEvent.CONTINUE, playhead());
                }
                startTicker();
                break;
            }
            case Buffering: {
                stopTicker();
                // Ignore buffering that happens before playback starts, like initial buffering.
                if (started && !stalled) {
                    stalled = true;
                    emitEvent(PlaybackEventHandler.PlayerEvent.STALL, playhead());
                }
                break;
            }
            case Pausing: {
                stopTicker();
                // A pause before START is not reported, and repeated Pausing states send PAUSE
                // only once.
                if (started && !paused) {
                    paused = true;
                    emitEvent(PlaybackEventHandler.PlayerEvent.PAUSE, playhead());
                }
                break;
            }
            case Finished:
            case Idle: {
                // stop sends CONTINUE if stalled and then STOP; the ended listener runs every
                // time, even without a session.
                stop();
                playbackEndedListener.run();
                break;
            }
            // Any other state halts the ticker without emitting an event.
            default: {
                stopTicker();
                break;
            }
        }
    }

    @Override
    public void onSeekTo(long newPositionUs) {
        // Seeks reported on another thread are re-run on the handler's looper, so they read state
        // on the same thread as the state callbacks.
        if (Looper.myLooper() != handler.getLooper()) {
            handler.post(() -> {
                onSeekTo(newPositionUs);
            });
            return;
        }
        Session session = getSession();
        if (session == null) {
            return;
        }
        // Ignore the seeks triggered programmatically from a skip call.
        if (skipping) {
            return;
        }
        // Both ends are playheads: from is the player position when this runs, to is the requested
        // position.
        long from = playhead();
        long to = playheadForPositionMs(TimeUtils.us2ms(newPositionUs));
        final List<AdBreak> linearAdBreaks = session.getAdBreaks(AdBreak.BreakType.LINEAR);
        // A failing policy handler is ignored so the SEEK event is still sent.
        try {
            policyProvider.getPolicy().didSeek(from, to, linearAdBreaks);
        } catch (RuntimeException ignored) {
        }
        emitEvent(PlaybackEventHandler.PlayerEvent.SEEK, to);
    }

    @Override
    public void onFatalErrorOccurred(@NonNull BranovexPlayerException error) {
        // detach sends STOP, if playback had started, before the fatal listener runs.
        detach();
        fatalErrorListener.run();
    }

    /**
     * Reports an ad skip and moves the player to the given playhead.
     */
    void skip(long targetPlayhead) {
        // Read before the session check, so lastPlayhead is refreshed even when no session is set.
        long from = playhead();
        Session session = getSession();
        if (session == null) {
            return;
        }
        // ADVERT_SKIP and didSkip both go out before the player is moved.
        emitEvent(PlaybackEventHandler.PlayerEvent.ADVERT_SKIP, targetPlayhead);
        try {
            policyProvider.getPolicy().didSkip(from, targetPlayhead,
                    session.getAdBreaks(AdBreak.BreakType.LINEAR));
        } catch (RuntimeException ignored) {
        }
        // Any seek callback that reads the flag while setPosition runs is ignored; finally clears
        // it even if setPosition throws.
        skipping = true;
        try {
            // Example: window start 1,000,000 and target 1,030,000 give position 30,000 ms, passed
            // on as 30,000,000 µs.
            controller.setPosition(TimeUtils.ms2us(positionMsForPlayhead(targetPlayhead)));
        } finally {
            skipping = false;
        }
    }

    /**
     * Whether a seek is currently caused by a skip call.
     */
    boolean isSkipping() {
        return skipping;
    }

    void setViewSize(@NonNull PlaybackEventHandler.ViewSize viewSize) {
        Session session = getSession();
        if (session != null) {
            // The session is captured now, so the change reaches the session that was current at
            // call time.
            sessionManager.postSessionRunnable(() -> session.onViewSizeChange(viewSize));
        }
    }

    /**
     * Stops reporting for the current session.
     */
    void stop() {
        stopTicker();
        if (started) {
            // Uses the cached playhead instead of querying the player, so STOP carries the last
            // position read; this is zero if none was read since setSession.
            long playhead = lastPlayhead;
            if (stalled) {
                emitEvent(PlaybackEventHandler.PlayerEvent.CONTINUE, playhead);
            }
            emitEvent(PlaybackEventHandler.PlayerEvent.STOP, playhead);
        }
        // ready is left set, so a later Playing sends START again without a second READY.
        started = false;
        paused = false;
        stalled = false;
    }

    /**
     * Stops reporting and forgets the session.
     */
    void detach() {
        stop();
        wrapper = null;
        // Clearing ready makes the next attached session receive READY.
        ready = false;
    }

    /**
     * The player's current time as a Yospace playhead.
     *
     * <p>For live DVR content the playhead is offset by the start of the session's window, while
     * {@code PlayerController.getPosition} is relative to the start of the window.
     */
    long playhead() {
        // Also stores the value in lastPlayhead, which stop and STOP rely on.
        long playhead = playheadForPositionMs(TimeUtils.us2ms(controller.getPosition()));
        lastPlayhead = playhead;
        return playhead;
    }

    /**
     * Example: window start 5,000 and position 12,000 give 17,000; without a DVR live session, or
     * with a window start of -1, the position is returned unchanged.
     */
    long playheadForPositionMs(long positionMs) {
        SessionDVRLive session = dvrLiveSession();
        if (session == null) {
            return positionMs;
        }
        long windowStart = session.getWindowStart();
        return windowStart == -1L ? positionMs : windowStart + positionMs;
    }

    /**
     * Inverse of playheadForPositionMs: 17,000 with window start 5,000 gives 12,000.
     */
    long positionMsForPlayhead(long playhead) {
        SessionDVRLive session = dvrLiveSession();
        if (session == null || session.getWindowStart() == -1L) {
            return playhead;
        }
        return playhead - session.getWindowStart();
    }

    @Nullable
    private SessionDVRLive dvrLiveSession() {
        Session session = getSession();
        return session instanceof SessionDVRLive ? (SessionDVRLive) session : null;
    }

    private void startTicker() {
        if (tickerRunning) {
            return;
        }
        tickerRunning = true;
        handler.post(ticker);
    }

    /**
     * removeCallbacks drops a queued tick; clearing the flag also makes a tick that is already
     * running exit.
     */
    private void stopTicker() {
        tickerRunning = false;
        handler.removeCallbacks(ticker);
    }

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // The state check ends the loop once the state leaves Playing, even if stopTicker was
            // not called.
            if (!tickerRunning || lastPlayerState != PlayerController.State.Playing) {
                return;
            }
            Session session = getSession();
            // Read even without a session, keeping lastPlayhead current; the tick is rescheduled
            // either way.
            long playhead = playhead();
            if (session != null) {
                sessionManager.postSessionRunnable(() -> session.onPlayheadUpdate(playhead));
                boolean muted = controller.getVolume() <= 0;
                if (muted != lastMuted) {
                    lastMuted = muted;
                    emitMuted(muted);
                }
            }
            // Reposts itself; the loop ends only through the checks at the top.
            handler.postDelayed(this, TICK_MS);
        }
    };

    private void emitEvent(@NonNull PlaybackEventHandler.PlayerEvent event, long playhead) {
        Session session = getSession();
        if (session != null) {
            sessionManager.postSessionRunnable(() -> session.onPlayerEvent(event, playhead));
        }
    }

    private void emitMuted(boolean muted) {
        Session session = getSession();
        if (session != null) {
            sessionManager.postSessionRunnable(() -> session.onVolumeChange(muted));
        }
    }

    @Nullable
    private Session getSession() {
        // Null when no wrapper is set or when the wrapper has no session.
        return wrapper == null ? null : wrapper.getSession();
    }
}
