/* Stand-in for the media3 fork's DefaultPositionProvider (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer;

import com.branovex.media3.common.Timeline;

/** Fork addition: chooses where a source's window starts playing. */
public interface DefaultPositionProvider {

    /** The default position in the window in microseconds, or C.TIME_UNSET for the source's own. */
    long getDefaultPosition(Timeline timeline);

    /** Whether a live start position snaps to the start of its segment. */
    default boolean snapToSegmentStart() {
        return false;
    }
}
