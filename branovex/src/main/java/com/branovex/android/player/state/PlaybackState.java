package com.branovex.android.player.state;

/**
 * An enum wrapping player states.
 */
public enum PlaybackState {
    /**
     * The player was stopped previously, an error occurred or it is new. The player can be
     * reused with a new content url.
     */
    Idle,

    /**
     * The player is stopping the current stream.
     */
    Stopping,

    /**
     * The player has a content URL, but isn't playing yet. The player
     * starts loading the content.
     */
    Opening,

    /**
     * An error occurred.
     */
    Error,

    /**
     * The player is ready.
     */
    Ready,

    /**
     * A seek operation of the player is in progress.
     */
    Seeking,


    /**
     * The player is buffering data.
     */
    Buffering,


    /**
     * Playback was requested.
     */
    Play,

    /**
     * The player is playing.
     */
    Playing,


    /**
     * The player is applying a pause.
     */
    Pausing,


    /**
     * The player was paused.
     */
    Paused,

    /**
     * The player has ended the playback.
     */
    Ended,
}
