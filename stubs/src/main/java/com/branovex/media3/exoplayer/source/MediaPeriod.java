/* Stand-in for the media3 fork's MediaPeriod (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.source;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.exoplayer.SeekParameters;
import com.branovex.media3.exoplayer.trackselection.ExoTrackSelection;

import java.io.IOException;

/**
 * One period of media as the player plays it: it prepares (learns its track groups), gets track
 * selections and hands out one {@link SampleStream} per selected renderer.
 */
public interface MediaPeriod {

    /** Told when the period is prepared and when it wants to load more. */
    interface Callback {
        void onPrepared(MediaPeriod mediaPeriod);

        void onContinueLoadingRequested(MediaPeriod mediaPeriod);
    }

    void prepare(Callback callback, long positionUs);

    void maybeThrowPrepareError() throws IOException;

    TrackGroupArray getTrackGroups();

    /**
     * Applies selections: a null selection clears its stream, a new one gets a stream (and its
     * reset flag). Returns the position from which playback goes on.
     */
    long selectTracks(ExoTrackSelection[] selections, boolean[] mayRetainStreamFlags, SampleStream[] streams,
            boolean[] streamResetFlags, long positionUs);

    void discardBuffer(long positionUs, boolean toKeyframe);

    /** A position to jump to, or C.TIME_UNSET. */
    long readDiscontinuity();

    long seekToUs(long positionUs);

    long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters);

    /** Buffered position, or C.TIME_END_OF_SOURCE when all is buffered. */
    long getBufferedPositionUs();

    long getNextLoadPositionUs();

    boolean continueLoading(long positionUs);

    boolean isLoading();

    void reevaluateBuffer(long positionUs);

    /** Fork addition: the start of the back buffer, or C.TIME_UNSET. */
    default long getBackBufferedPositionUs() {
        return C.TIME_UNSET;
    }

    /** Fork addition: the manifest this period comes from, or null. */
    @Nullable
    default Object getManifest() {
        return null;
    }
}
