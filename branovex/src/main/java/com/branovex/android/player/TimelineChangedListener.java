/*
 * Receives the SDK's timeline model each time the player's timeline changes.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;

import com.branovex.android.player.models.Timeline;

/**
 * Listener for changes of the timeline.
 */
public interface TimelineChangedListener {

    void onTimelineChanged(@NonNull Timeline timeline);
}
