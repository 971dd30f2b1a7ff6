/* Stand-in for the media3 fork's ExoTrackSelection (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.trackselection;

import androidx.annotation.Nullable;

import com.branovex.media3.common.Format;
import com.branovex.media3.common.Timeline;
import com.branovex.media3.common.TrackGroup;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.media3.exoplayer.source.chunk.MediaChunk;
import com.branovex.media3.exoplayer.source.chunk.MediaChunkIterator;
import com.branovex.media3.exoplayer.upstream.BandwidthMeter;

import java.util.List;

/** A track selection the player uses while playing: one track of it is the selected one. */
public interface ExoTrackSelection extends TrackSelection {

    /** A group and the indices of its tracks to select from. */
    final class Definition {
        public final TrackGroup group;
        public final int[] tracks;
        public final int type;

        public Definition(TrackGroup group, int... tracks) {
            this(group, tracks, TYPE_UNSET);
        }

        public Definition(TrackGroup group, int[] tracks, int type) {
            this.group = group;
            this.tracks = tracks;
            this.type = type;
        }
    }

    /** Builds selections from definitions (null definitions give null selections). */
    interface Factory {
        ExoTrackSelection[] createTrackSelections(Definition[] definitions, BandwidthMeter bandwidthMeter,
                MediaSource.MediaPeriodId mediaPeriodId, Timeline timeline);
    }

    void enable();

    void disable();

    Format getSelectedFormat();

    int getSelectedIndexInTrackGroup();

    int getSelectedIndex();

    int getSelectionReason();

    @Nullable
    Object getSelectionData();

    void onPlaybackSpeed(float playbackSpeed);

    default void onDiscontinuity() {
    }

    /** Called before each chunk load: updates the selected track. */
    void updateSelectedTrack(long playbackPositionUs, long bufferedDurationUs, long availableDurationUs,
            List<? extends MediaChunk> queue, MediaChunkIterator[] mediaChunkIterators);

    int evaluateQueueSize(long playbackPositionUs, List<? extends MediaChunk> queue);

    boolean excludeTrack(int index, long exclusionDurationMs);

    boolean isTrackExcluded(int index, long nowMs);
}
