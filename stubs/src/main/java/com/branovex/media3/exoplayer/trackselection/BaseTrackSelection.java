/* Stand-in for the media3 fork's BaseTrackSelection (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.trackselection;

import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.TrackGroup;
import com.branovex.media3.exoplayer.source.chunk.MediaChunk;

import java.util.Arrays;
import java.util.List;

/**
 * Common part of selections: the group, the selected track indices (sorted by decreasing
 * bitrate, as the formats are) and per-track exclusions with their (fork) reasons.
 */
public abstract class BaseTrackSelection implements ExoTrackSelection {

    protected final TrackGroup group;
    protected final int length;
    protected final int[] tracks;
    private final int type;
    private final Format[] formats;
    private final long[] excludeUntilTimes;
    private final int[] excludeReasons;

    public BaseTrackSelection(TrackGroup group, int... tracks) {
        this(group, tracks, TYPE_UNSET);
    }

    public BaseTrackSelection(TrackGroup group, int[] tracks, int type) {
        if (tracks.length == 0) {
            throw new IllegalStateException("No tracks");
        }
        this.group = group;
        this.type = type;
        this.length = tracks.length;
        Format[] unsorted = new Format[length];
        for (int i = 0; i < length; i++) {
            unsorted[i] = group.getFormat(tracks[i]);
        }
        Integer[] order = new Integer[length];
        for (int i = 0; i < length; i++) {
            order[i] = i;
        }
        Arrays.sort(order, (a, b) -> Integer.compare(unsorted[b].bitrate, unsorted[a].bitrate));
        this.formats = new Format[length];
        this.tracks = new int[length];
        for (int i = 0; i < length; i++) {
            formats[i] = unsorted[order[i]];
            this.tracks[i] = group.indexOf(formats[i]);
        }
        excludeUntilTimes = new long[length];
        excludeReasons = new int[length];
    }

    @Override
    public void enable() {
    }

    @Override
    public void disable() {
    }

    @Override
    public final int getType() {
        return type;
    }

    @Override
    public final TrackGroup getTrackGroup() {
        return group;
    }

    @Override
    public final int length() {
        return tracks.length;
    }

    @Override
    public final Format getFormat(int index) {
        return formats[index];
    }

    @Override
    public final int getIndexInTrackGroup(int index) {
        return tracks[index];
    }

    @Override
    public final int indexOf(Format format) {
        for (int i = 0; i < length; i++) {
            if (formats[i] == format) {
                return i;
            }
        }
        return C.INDEX_UNSET;
    }

    @Override
    public final int indexOf(int indexInTrackGroup) {
        for (int i = 0; i < length; i++) {
            if (tracks[i] == indexInTrackGroup) {
                return i;
            }
        }
        return C.INDEX_UNSET;
    }

    @Override
    public final Format getSelectedFormat() {
        int index = getSelectedIndex();
        // An out-of-range selected index falls back to the first track here, whereas media3
        // indexes the array directly and throws.
        return formats[index < 0 || index >= length ? 0 : index];
    }

    @Override
    public final int getSelectedIndexInTrackGroup() {
        int index = getSelectedIndex();
        // This has the same fallback to the first track as getSelectedFormat, which media3 does
        // not have.
        return tracks[index < 0 || index >= length ? 0 : index];
    }

    @Override
    public void onPlaybackSpeed(float playbackSpeed) {
    }

    /**
     * This stub leaves the body empty, so subclasses need not override it, whereas in media3
     * BaseTrackSelection leaves the method abstract.
     */
    @Override
    public void updateSelectedTrack(long playbackPositionUs, long bufferedDurationUs, long availableDurationUs,
            List<? extends MediaChunk> queue, com.branovex.media3.exoplayer.source.chunk.MediaChunkIterator[] mediaChunkIterators) {
    }

    @Override
    public int evaluateQueueSize(long playbackPositionUs, List<? extends MediaChunk> queue) {
        return queue.size();
    }

    @Override
    public boolean excludeTrack(int index, long exclusionDurationMs) {
        return excludeTrack(index, exclusionDurationMs, C.SELECTION_REASON_UNKNOWN);
    }

    /** Fork addition: excludes a track and records why; false if it would exclude all tracks. */
    public boolean excludeTrack(int index, long exclusionDurationMs, int reason) {
        long nowMs = SystemClock.elapsedRealtime();
        boolean canExclude = isTrackExcluded(index, nowMs);
        for (int i = 0; i < length && !canExclude; i++) {
            canExclude = i != index && !isTrackExcluded(i, nowMs);
        }
        if (!canExclude) {
            return false;
        }
        long until = exclusionDurationMs == Long.MAX_VALUE || nowMs + exclusionDurationMs < 0
                ? Long.MAX_VALUE : nowMs + exclusionDurationMs;
        excludeUntilTimes[index] = Math.max(excludeUntilTimes[index], until);
        excludeReasons[index] = reason;
        return true;
    }

    @Override
    public boolean isTrackExcluded(int index, long nowMs) {
        return excludeUntilTimes[index] > nowMs;
    }

    /** Fork addition: the reason the track was excluded with (C.SELECTION_REASON_UNKNOWN if none). */
    public int blacklistReason(int index) {
        return excludeReasons[index];
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        BaseTrackSelection other = (BaseTrackSelection) obj;
        return group.equals(other.group) && Arrays.equals(tracks, other.tracks);
    }

    @Override
    public int hashCode() {
        return 31 * System.identityHashCode(group) + Arrays.hashCode(tracks);
    }
}
