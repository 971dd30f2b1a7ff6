/* Stand-in for the media3 fork's TrackGroup (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.common;

import androidx.annotation.Nullable;

import java.util.Arrays;

/**
 * A group of tracks carrying the same content (e.g. the bitrate variants of one video). The fork
 * adds {@link #trickModeIds} (for a trick-play group, the indices of the groups it is a trick-play
 * variant of) and
 * {@link #embeddedTrackGroupIndex}.
 */
public final class TrackGroup {

    public final int length;
    public final String id;
    public final int type;
    public Integer[] trickModeIds;
    /**
     * For a text group carried inside another group (e.g. captions in a video stream), the index
     * of that group; C.INDEX_UNSET otherwise.
     */
    public int embeddedTrackGroupIndex = C.INDEX_UNSET;

    private final Format[] formats;

    public TrackGroup(Format... formats) {
        this("", formats);
    }

    public TrackGroup(String id, Format... formats) {
        this(id, new Integer[0], formats);
    }

    public TrackGroup(String id, Integer[] trickModeIds, Format... formats) {
        this.id = id;
        this.formats = formats;
        this.length = formats.length;
        this.trickModeIds = trickModeIds;
        int trackType = formats.length > 0 ? MimeTypes.getTrackType(formats[0].sampleMimeType)
                : C.TRACK_TYPE_UNKNOWN;
        if (trackType == C.TRACK_TYPE_UNKNOWN && formats.length > 0) {
            trackType = MimeTypes.getTrackType(formats[0].containerMimeType);
        }
        this.type = trackType;
    }

    public Format getFormat(int index) {
        return formats[index];
    }

    /** Index of the format (by identity), or C.INDEX_UNSET. */
    public int indexOf(Format format) {
        for (int i = 0; i < formats.length; i++) {
            if (format == formats[i]) {
                return i;
            }
        }
        return C.INDEX_UNSET;
    }

    public TrackGroup copyWithId(String id) {
        return new TrackGroup(id, trickModeIds, formats);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        TrackGroup other = (TrackGroup) obj;
        return id.equals(other.id) && Arrays.equals(formats, other.formats);
    }

    @Override
    public int hashCode() {
        return 31 * id.hashCode() + Arrays.hashCode(formats);
    }
}
