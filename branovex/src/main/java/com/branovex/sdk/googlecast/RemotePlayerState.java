/*
 * Holds a snapshot, built by GoogleCastManager.getCurrentPlayerState, of the receiver's tracks and
 * current selections. The select methods read it to rebuild the active-id array. The list getters
 * delegate to the wrapped PlayerModel, while the selections are fixed when the snapshot is built.
 */
package com.branovex.sdk.googlecast;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.PlayerModel;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;

import java.util.Collections;
import java.util.List;

public final class RemotePlayerState {
    private final AudioTrack audioTrack;
    private final SubtitleTrack subtitleTrack;
    private final VideoTrack videoTrack;
    private final VideoTrackQuality quality;
    private final PlayerModel playerModel;

    /**
     * Package-private, so snapshots can only be created within this package. Any selection may be
     * null when the receiver reports none.
     */
    RemotePlayerState(PlayerModel model, AudioTrack currentAudiotrack, SubtitleTrack currentSubtitleTrack, VideoTrack currentVideoTrack, VideoTrackQuality currentQuality) {
        playerModel = model;
        audioTrack = currentAudiotrack;
        subtitleTrack = currentSubtitleTrack;
        videoTrack = currentVideoTrack;
        quality = currentQuality;
    }

    @NonNull
    public List<AudioTrack> getAudioTracks() {
        return playerModel.getAudioTracks();
    }

    @Nullable
    public AudioTrack getAudioTrack() {
        return audioTrack;
    }

    @NonNull
    public List<VideoTrack> getVideoTracks() {
        return playerModel.getVideoTracks();
    }

    @Nullable
    public VideoTrack getVideoTrack() {
        return videoTrack;
    }

    @NonNull
    public List<VideoTrackQuality> getVideoQualities() {
        // Lists only the first video track's qualities, matching getCurrentPlayerState, which puts
        // every quality into one track. With no video track, an empty list is returned.
        VideoTrack videoTrack = playerModel.getVideoTrack(0);
        if(videoTrack == null) {
            return Collections.emptyList();
        }
        return videoTrack.getQualities();
    }

    @Nullable
    public VideoTrackQuality getVideoQuality() {
        return quality;
    }


    @NonNull
    public List<SubtitleTrack> getSubtitleTracks() {
        return playerModel.getSubtitleTracks();
    }

    @Nullable
    public SubtitleTrack getSubtitleTrack() {
        return subtitleTrack;
    }
}
