package com.branovex.android.player;

import androidx.annotation.NonNull;

import com.branovex.media3.common.Format;

/**
 * Classes implementing this will provide knowledge about the track type of a
 * {@link com.branovex.media3.common.Format}.
 */
public abstract class TrackTypeProvider {
    /**
     * An unknown track type.
     */
    public static final int TYPE_UNDEFINED = 0;

    /**
     * Should return the track type for the given {@link com.branovex.media3.common.Format}.
     *
     * @param format The format for which the track type should be determined.
     * @return {@link #TYPE_UNDEFINED} if the format could not be processed, otherwise a track type
     * such as {@link com.branovex.media3.common.C#TRACK_TYPE_AUDIO},
     * {@link com.branovex.media3.common.C#TRACK_TYPE_VIDEO} or
     * {@link com.branovex.media3.common.C#TRACK_TYPE_TEXT}.
     */
    public abstract int getTrackType(@NonNull Format format);

    /**
     * Returns the weight of a track type.
     */
    public abstract float getTrackTypeWeight(int trackType);

    /**
     * Returns the group type given by the tuple {@code (trackType, groupIndex)}.
     *
     * @param trackType    The type of the track group that should be categorized.
     */
    public abstract int getGroupType(int trackType, int groupIndex);


    /**
     * Returns whether the two track types overlap.
     */
    public abstract boolean typesOverlap(int trackTypeA, int trackTypeB);

}
