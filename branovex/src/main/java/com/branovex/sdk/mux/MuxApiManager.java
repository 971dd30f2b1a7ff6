/*
 * Keeps count of the open Mux sessions of the process. MuxAnalyticsSession reports each session it
 * opens and closes, in pairs, from its worker thread; sessions of several controllers may be open
 * at once.
 */
package com.branovex.sdk.mux;

import androidx.annotation.NonNull;

import com.branovex.logutils.Log;

final class MuxApiManager {

    private static final String TAG = "MuxApiManager";
    private static final MuxApiManager INSTANCE = new MuxApiManager();

    private int openSessions;

    private MuxApiManager() {
    }

    @NonNull
    static MuxApiManager getInstance() {
        return INSTANCE;
    }

    synchronized void onSessionStarted() {
        openSessions++;
        Log.d(TAG, "Mux session started, open sessions: " + openSessions);
    }

    synchronized void onSessionStopped() {
        if (openSessions > 0) {
            openSessions--;
        }
        Log.d(TAG, "Mux session stopped, open sessions: " + openSessions);
    }
}
