/*
 * Packs a track's group index and its index within the group into one int, for storage in a
 * single field of the downloads database, and unpacks it again. Packed values have the top bit
 * set; a value without it is an older entry that stored only a plain index, for which both
 * unpack methods return -1. The group takes 15 bits and the track 16; -1 (unset) survives the
 * round trip.
 */
package com.branovex.android.downloader;

public final class TrackIndexConverter {

    private static final int COMPOSITE_FLAG = 0x80000000;
    private static final int GROUP_MASK = 0x7FFF;
    private static final int TRACK_MASK = 0xFFFF;

    private TrackIndexConverter() {
    }

    public static int toCompositeIndex(int trackGroupIndex, int trackIndex) {
        return COMPOSITE_FLAG | ((trackGroupIndex & GROUP_MASK) << 16) | (trackIndex & TRACK_MASK);
    }

    /**
     * @return The group index, or -1 if the value is not a packed one.
     */
    public static int toTrackGroupFromCompositeIndex(int compositeIndex) {
        if ((compositeIndex & COMPOSITE_FLAG) == 0) {
            return -1;
        }
        int group = (compositeIndex >>> 16) & GROUP_MASK;
        return group == GROUP_MASK ? -1 : group;
    }

    /**
     * @return The track index within its group, or -1 if the value is not a packed one.
     */
    public static int toTrackFromCompositeIndex(int compositeIndex) {
        if ((compositeIndex & COMPOSITE_FLAG) == 0) {
            return -1;
        }
        int track = compositeIndex & TRACK_MASK;
        return track == TRACK_MASK ? -1 : track;
    }
}
