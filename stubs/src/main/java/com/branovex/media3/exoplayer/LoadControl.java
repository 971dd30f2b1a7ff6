/* Stand-in for the media3 fork's LoadControl (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer;

import com.branovex.media3.common.Timeline;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.media3.exoplayer.source.TrackGroupArray;
import com.branovex.media3.exoplayer.trackselection.ExoTrackSelection;
import com.branovex.media3.exoplayer.upstream.Allocator;

/**
 * Decides when to load and when playback may start. The player calls it on its looper: onPrepared
 * when it prepares, onTracksSelected after every selection, shouldContinueLoading before asking
 * the period to load more, shouldStartPlayback before leaving the buffering state, and
 * onStopped/onReleased at the end.
 */
public interface LoadControl {

    Allocator getAllocator();

    default void onPrepared() {
    }

    default void onTracksSelected(Timeline timeline, MediaSource.MediaPeriodId mediaPeriodId, Renderer[] renderers,
            TrackGroupArray trackGroups, ExoTrackSelection[] trackSelections) {
    }

    default void onStopped() {
    }

    default void onReleased() {
    }

    default long getBackBufferDurationUs() {
        return 0;
    }

    default boolean retainBackBufferFromKeyframe() {
        return false;
    }

    default boolean shouldContinueLoading(long playbackPositionUs, long bufferedDurationUs, float playbackSpeed) {
        return true;
    }

    default boolean shouldStartPlayback(Timeline timeline, MediaSource.MediaPeriodId mediaPeriodId,
            long bufferedDurationUs, float playbackSpeed, boolean rebuffering, long targetLiveOffsetUs) {
        return true;
    }
}
