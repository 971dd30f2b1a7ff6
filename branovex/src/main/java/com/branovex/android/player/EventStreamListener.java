/*
 * Receives the start and the end of in-band DASH event messages as playback passes them.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;

import com.branovex.android.player.models.mpd.EventMessage;

/**
 * Listener for cue events of event streams.
 */
public interface EventStreamListener {

    /**
     * Playback reached the start of the event.
     */
    void onCueStart(@NonNull EventMessage eventMessage);

    /**
     * Playback reached the end of the event.
     */
    void onCueEnd(@NonNull EventMessage eventMessage);
}
