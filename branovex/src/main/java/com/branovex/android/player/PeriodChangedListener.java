/*
 * Receives the model period the player moved into; null when there is none (after release).
 */
package com.branovex.android.player;

import androidx.annotation.Nullable;

import com.branovex.android.player.models.Timeline;

/**
 * Listener for changes of the current period.
 */
public interface PeriodChangedListener {

    void onPeriodChanged(@Nullable Timeline.Period period);
}
