/*
 * The playback notices a Broadpeak session gets from the player: first image, layer switches,
 * pause and resume, stalls and seeks. SessionWrapper passes each one on to the SmartLib session it
 * currently wraps.
 */
package com.branovex.sdk.broadpeak;

/**
 * Playback events reported to a Broadpeak session.
 */
interface BroadpeakEventApi {

    void notifyLayerSwitch(int bitrate);

    void notifyStallStart();

    void notifyFirstImage();

    void notifyResume();

    void notifyPause();

    void notifySeek(long fromPositionMs, long toPositionMs);

    void notifyStallEnd(boolean playbackDiscontinuityDetected);
}
