/*
 * What a Broadpeak session reads from the player: SessionApi hands these values to SmartLib when
 * it asks for the playback duration, position and bitrate. The controller extension serves them
 * from the values its listeners last saw.
 */
package com.branovex.sdk.broadpeak;

/**
 * Playback values for a Broadpeak session.
 */
interface PlayerInfoApi {

    /**
     * The content duration in milliseconds, 0 for live.
     */
    long getTotalDuration();

    /**
     * The playback position in milliseconds.
     */
    long getCurrentPosition();

    /**
     * The current bitrate in kbit/s, 0 when unknown.
     */
    int getCurrentBitrate();
}
