/*
 * A video track of the player model: the qualities (renditions) of one track group, in group
 * order. A trick-play track holds renditions flagged for trick play and names, through its trick
 * mode ids, the group indices of the main tracks it serves. Output is allowed while at least one
 * quality's key does not forbid output on the current display.
 */
package com.branovex.android.player.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.drm.KeyStatus;
import com.branovex.media3.common.C;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A video track with its qualities.
 */
public class VideoTrack extends Track {

    /**
     * Qualities in the order they were added.
     */
    @NonNull
    final List<VideoTrackQuality> qualities = new ArrayList<>();
    /**
     * Group indices of the main tracks a trick-play track refers to; null when none.
     */
    @Nullable
    Integer[] trickModeIds;
    private final long durationUs;

    public VideoTrack() {
        this(C.TIME_UNSET);
    }

    protected VideoTrack(long durationUs) {
        this.durationUs = durationUs;
    }

    /**
     * Duration of the period this track belongs to, or C.TIME_UNSET when unknown.
     */
    public long getDurationUs() {
        return durationUs;
    }

    /**
     * Adds a quality at the end. A quality whose track index is unset gets its position in this
     * track.
     */
    public void addQuality(@NonNull VideoTrackQuality quality) {
        if (quality.getTrackIndex() == INDEX_UNSET) {
            quality.setTrackIndex(qualities.size());
        }
        qualities.add(quality);
    }

    /**
     * A read-only view of the qualities, in the order they were added.
     */
    @NonNull
    public List<VideoTrackQuality> getQualities() {
        return Collections.unmodifiableList(qualities);
    }

    /**
     * True when this track carries trick-play renditions: either it refers to main tracks
     * through trick mode ids, or its qualities are flagged for trick play.
     */
    public boolean isTrickModeTrack() {
        if (trickModeIds != null && trickModeIds.length > 0) {
            return true;
        }
        if (qualities.isEmpty()) {
            return false;
        }
        for (VideoTrackQuality quality : qualities) {
            if ((quality.getFormat().roleFlags & C.ROLE_FLAG_TRICK_PLAY) == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether this (trick-play) track refers to the main track with the given original group
     * index.
     */
    public boolean hasTrickModeId(int originalGroupIndex) {
        if (trickModeIds == null) {
            return false;
        }
        for (Integer id : trickModeIds) {
            if (id != null && id == originalGroupIndex) {
                return true;
            }
        }
        return false;
    }

    /**
     * False only when every quality's key status is OutputNotAllowed, that is when the current
     * output (for example an HDMI display without sufficient HDCP) must not show this track. A
     * track without qualities is allowed.
     */
    public boolean isOutputAllowed() {
        if (qualities.isEmpty()) {
            return true;
        }
        for (VideoTrackQuality quality : qualities) {
            if (quality.getDrmKeyStatus() != KeyStatus.OutputNotAllowed) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    @Override
    public String toString() {
        return "VideoTrack{id=" + getId() + ", group=" + getOriginalGroupIndex() + ", qualities=" + qualities.size()
                + ", trickMode=" + isTrickModeTrack() + "}";
    }
}
