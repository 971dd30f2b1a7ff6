/*
 * Callback contract for track selection: the video quality the adaptive selection switched to
 * (with reason, data, buffer size and bandwidth estimate) and the video, audio and subtitle
 * tracks selected; a null track means that type is off.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;

/**
 * Listener for track selection changes.
 */
public interface TrackSelectionListener {

    /**
     * @param quality              the quality now selected.
     * @param trackSelectionReason why it was selected (C.SELECTION_REASON_*).
     * @param trackSelectionData   data the selection attached, if any.
     * @param bufferSize           the buffered duration when the selection was made.
     * @param bitrateEstimate      the bandwidth estimate when the selection was made.
     */
    void onVideoQualitySelectionChanged(@NonNull VideoTrackQuality quality, int trackSelectionReason,
                                        @Nullable String trackSelectionData, long bufferSize, long bitrateEstimate);

    void onVideoTrackChanged(@Nullable VideoTrack videoTrack);

    void onAudioTrackChanged(@Nullable AudioTrack audioTrack);

    void onSubtitleTrackChanged(@Nullable SubtitleTrack subtitleTrack);
}
