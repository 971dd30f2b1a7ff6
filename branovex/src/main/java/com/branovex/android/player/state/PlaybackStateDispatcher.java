/*
 * Runs queued actions one at a time, in enqueue order, on the handler's looper thread, and passes
 * state changes to one listener. dispatch enqueues under actionLock and then either drains inline
 * on the looper thread or posts a drain. drainState keeps at most one drain running or posted.
 */
package com.branovex.android.player.state;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.ArrayDeque;

/**
 * Dispatches internally queued actions and the emitted player state listener events.
 */
final class PlaybackStateDispatcher {

    /**
     * IDLE means nothing is scheduled, POSTED means startPostedDrain waits on the handler, and
     * DRAINING means drainActions is looping.
     */
    private enum DrainState {
        IDLE,
        POSTED,
        DRAINING
    }

    private @NonNull final Object actionLock = new Object();
    private @NonNull final ArrayDeque<Runnable> pendingActions = new ArrayDeque<>();
    private @NonNull final PlaybackStateListener listener;
    private @NonNull final Handler handler;
    private @NonNull DrainState drainState = DrainState.IDLE;

    PlaybackStateDispatcher(@NonNull Handler handler, @NonNull PlaybackStateListener listener){
        this.handler = handler;
        this.listener = listener;
    }

    void dispatch(@NonNull Runnable action) {
        boolean drainNow = false;
        boolean postDrain = false;
        synchronized (this.actionLock) {
            this.pendingActions.add(action);
            if (Looper.myLooper() == this.handler.getLooper()) {
                // A dispatch made from inside a running action only enqueues here; the outer loop
                // picks it up, so actions never run re-entrantly.
                if (this.drainState != DrainState.DRAINING) {
                    this.drainState = DrainState.DRAINING;
                    drainNow = true;
                }
            } else if (this.drainState == DrainState.IDLE) {
                this.drainState = DrainState.POSTED;
                postDrain = true;
            }
        }
        if (drainNow) {
            this.drainActions();
        } else if (postDrain) {
            this.handler.post(this::startPostedDrain);
        }
    }

    void fire(@NonNull PlaybackStateChange change) {
        this.listener.onStateChanged(change);
    }

    private void startPostedDrain() {
        synchronized (this.actionLock) {
            // An inline drain may already have emptied the queue since the post, so a stale
            // callback that finds IDLE just returns.
            if (this.drainState != DrainState.POSTED) {
                return;
            }
            this.drainState = DrainState.DRAINING;
        }
        drainActions();
    }

    private void drainActions() {
        boolean postDrain = false;
        try {
            while (true) {
                Runnable action;
                synchronized (this.actionLock) {
                    action = this.pendingActions.poll();
                    if (action == null) {
                        break;
                    }
                }
                // The action runs outside the lock, so it can call dispatch without blocking on
                // actionLock.
                action.run();
            }
        } finally {
            // This also runs when an action throws: leftover actions get a new post instead of
            // being stranded, and the exception still propagates.
            synchronized (this.actionLock) {
                if (this.pendingActions.isEmpty()) {
                    this.drainState = DrainState.IDLE;
                } else {
                    this.drainState = DrainState.POSTED;
                    postDrain = true;
                }
            }
            if (postDrain) {
                this.handler.post(this::startPostedDrain);
            }
        }
    }
}
