/*
 * Callback contract for catch-up on live streams: the player starts playing faster to reach the
 * live edge, stops doing so, or seeks closer to it. See CatchupConfiguration.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;

/**
 * Receives catch-up events of a live stream.
 */
public interface CatchupListener {

    /**
     * Catch-up started; playback now runs at the given speed.
     */
    void onCatchupStarted(float speed);

    /**
     * Catch-up ended; playback is back to normal speed.
     */
    void onCatchupEnded();

    /**
     * The player seeks towards the live edge instead of speeding up.
     */
    void onCatchupSeek(@NonNull CatchupConfiguration.Type type);
}
