/*
 * One entry of the video track dialog: a video track with one of its qualities, or with no
 * quality for automatic selection within the track. No track means video off.
 */
package com.branovex.sdk.playerui.dialogs;

import androidx.annotation.Nullable;

import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;

public class VideoTrackAndQuality {
    @Nullable
    private final VideoTrack track;
    @Nullable
    private final VideoTrackQuality quality;

    VideoTrackAndQuality(@Nullable VideoTrack track, @Nullable VideoTrackQuality quality) {
        this.track = track;
        this.quality = quality;
    }

    @Nullable
    public VideoTrack getTrack() {
        return track;
    }

    @Nullable
    public VideoTrackQuality getQuality() {
        return quality;
    }
}
