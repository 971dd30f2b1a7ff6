/*
 * Lists the causes that can accompany a playback state change, each bound to a fixed string that
 * getValue exposes. PlaybackStateMachine uses the data reasons for buffering steps and lets an ad
 * reason stand in for the generic ones.
 */
package com.branovex.android.player.state;

import androidx.annotation.NonNull;

/**
 * Known causes of a playback state change.
 *
 * <p>There is no guarantee that each of them is emitted on each state change scenario.
 * {@link #PlayedToEnd} and {@link #SeekedToEnd} accompany the terminal
 * {@link PlaybackState#Ended} state.
 */
public enum PlaybackStateTransitionReason {
    /**
     * Buffered media could not sustain playback.
     */
    Underrun("underrun"),

    /**
     * Not enough media was available yet for playback.
     */
    NoData("no_data"),

    /**
     * Enough media is buffered to continue playback.
     */
    EnoughDataToPlay("enough_data_to_play"),

    /**
     * Enough media is buffered to move from buffering to a paused position.
     */
    EnoughDataToPause("enough_data_to_pause"),

    /**
     * The application asked the player to begin or continue playback.
     */
    PlaybackRequested("playback_requested"),

    /**
     * An ad boundary started.
     */
    AdStarted("ad_started"),

    /**
     * An ad boundary ended.
     */
    AdStopped("ad_stopped"),

    /**
     * The application asked playback to pause.
     */
    PauseRequested("pause_requested"),

    /**
     * Autoplay was stopped and automatic resumption is not allowed.
     */
    AutoplayNotPermitted("autoplay_not_permitted"),

    /**
     * The seek target was already buffered.
     */
    SeekedInBuffer("seeked_in_buffer"),

    /**
     * The seek target requires loading media outside the buffered range.
     */
    SeekedOutOfBuffer("seeked_out_of_buffer"),

    /**
     * Playback reached the end of content.
     */
    PlayedToEnd("played_to_end"),

    /**
     * A seek reached the end of content.
     */
    SeekedToEnd("seeked_to_end");

    /**
     * Set once per constant from a literal and never null.
     */
    @NonNull
    private final String value;

    PlaybackStateTransitionReason(@NonNull String value) {
        this.value = value;
    }

    /**
     * Returns the string bound to this constant rather than its Java name; the two differ in
     * spelling, so code that needs the string form uses this method.
     */
    @NonNull
    public String getValue() {
        return value;
    }
}
