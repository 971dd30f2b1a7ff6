/* Stand-in for the media3 fork's MediaClock (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer;

import com.branovex.media3.common.PlaybackParameters;

/** A clock a renderer drives the playback position with. */
public interface MediaClock {

    long getPositionUs();

    void setPlaybackParameters(PlaybackParameters playbackParameters);

    PlaybackParameters getPlaybackParameters();
}
