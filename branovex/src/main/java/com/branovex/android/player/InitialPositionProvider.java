/*
 * Lets an application choose where playback starts, from the SDK's timeline of the prepared
 * content. When one is set on a PlayerController, the config's start position is ignored.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;

import com.branovex.android.player.models.Timeline;

/**
 * Provides the initial playback position.
 */
public interface InitialPositionProvider {

    /**
     * @return the start position in the first window in microseconds, or C.TIME_UNSET for the
     * source's default position.
     */
    long getInitialPositionUs(@NonNull Timeline timeline);

    /**
     * Whether a live start position snaps to the start of its segment. Defaults to false.
     */
    default boolean snapToSegmentStart() {
        return false;
    }
}
