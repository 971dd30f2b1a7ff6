/*
 * The video track the player builds while it selects tracks. Besides what a VideoTrack offers it
 * lets the builder set the id and the trick mode ids, and it hands model filters the live list of
 * qualities, so a filter may remove qualities before the model is published.
 */
package com.branovex.android.player.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * A {@link VideoTrack} whose content can still be changed.
 */
public class MutableVideoTrack extends VideoTrack {

    public MutableVideoTrack() {
        super();
    }

    /**
     * @param durationUs duration of the period the track belongs to.
     */
    public MutableVideoTrack(long durationUs) {
        super(durationUs);
    }

    /**
     * The live list of qualities: removing from it removes the quality from this track.
     */
    @NonNull
    @Override
    public List<VideoTrackQuality> getQualities() {
        return qualities;
    }

    /**
     * Sets the group indices of the main tracks this trick-play track refers to; null clears
     * them. The array is kept as given.
     */
    public void setTrickModeIds(@Nullable Integer[] trickModeIds) {
        this.trickModeIds = trickModeIds;
    }
}
