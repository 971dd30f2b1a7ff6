/*
 * Receives timeline refreshes, along with an opaque manifest object, and current-period changes
 * for the prepared source.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.media3.common.Timeline;

/**
 * The manifest argument may be null and is not typed, so implementations must check its class
 * before using it.
 */
public interface TimelineListener {

    /**
     * Called when the timeline has been refreshed.
     *
     * @param timeline The {@link Timeline} describing the currently prepared source.
     * @param manifest An opaque object specific to the current source and timeline.
     */
    void onTimelineChanged(@NonNull Timeline timeline, @Nullable Object manifest);

    /**
     * Called when the current period has changed.
     *
     * @param period The current period
     */
    void onPeriodChanged(@Nullable Timeline.Period period);

}
