/* Stand-in for the media3 fork's AudioMismatchListener (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.audio;

/**
 * Fork addition: told when the audio track's reported position disagrees with the expected one
 * (nothing is played here, so it is never called).
 */
public interface AudioMismatchListener {

    void onPositionFramesMismatch(long audioTimestampPositionFrames, long audioTimestampSystemTimeUs,
            long systemTimeUs, long playbackPositionUs);

    void onSystemTimeUsMismatch(long audioTimestampPositionFrames, long audioTimestampSystemTimeUs,
            long systemTimeUs, long playbackPositionUs);
}
