/*
 * A filter that sees the model tracks the track selector built for each selection, before one is
 * chosen, and may remove tracks (or, for video, qualities) from the collections it is handed.
 * Each method does nothing unless overridden.
 */
package com.branovex.android.player.filter;

import androidx.annotation.NonNull;

import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.MutableVideoTrack;
import com.branovex.android.player.models.SubtitleTrack;

import java.util.List;
import java.util.Set;

/**
 * Filters the tracks of the player model.
 */
public interface PlayerModelFilter {

    /**
     * @param videoTracks the video tracks; remove tracks, or qualities through getQualities().
     */
    default void onVideoTracks(@NonNull Set<MutableVideoTrack> videoTracks) {
    }

    default void onAudioTracks(@NonNull List<AudioTrack> audioTracks) {
    }

    default void onSubtitleTracks(@NonNull List<SubtitleTrack> subtitleTracks) {
    }
}
