/*
 * Holds a pair of indices naming one track within a TrackGroupArray, fixed at construction, and
 * checks whether the pair points at an existing track.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;

import com.branovex.media3.common.TrackGroup;
import com.branovex.media3.exoplayer.source.TrackGroupArray;

public class TrackIndexOverride {
    public final int trackGroupIndex;
    public final int trackIndex;

    public TrackIndexOverride(int trackGroupIndex, int trackIndex) {
        this.trackGroupIndex = trackGroupIndex;
        this.trackIndex = trackIndex;
    }

    /**
     * Both indices must be in range: the group in [0, trackGroups.length) and the track in [0,
     * that group's length), and a null group fails. Example: with two groups, (2, 0) is invalid.
     */
    public boolean isValid(@NonNull TrackGroupArray trackGroups) {
        boolean trackGroupIsValid = this.trackGroupIndex >= 0
                && this.trackGroupIndex < trackGroups.length;

        boolean trackIndexIsValid = false;

        if (trackGroupIsValid) {
            TrackGroup trackGroup = trackGroups.get(this.trackGroupIndex);

            if (trackGroup != null) {
                trackIndexIsValid = this.trackIndex >= 0
                        && this.trackIndex < trackGroup.length;
            }
        }

        return trackGroupIsValid && trackIndexIsValid;
    }
}
