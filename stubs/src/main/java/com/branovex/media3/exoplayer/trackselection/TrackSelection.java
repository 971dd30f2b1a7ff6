/* Stand-in for the media3 fork's TrackSelection (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.trackselection;

import com.branovex.media3.common.Format;
import com.branovex.media3.common.TrackGroup;

/** Some tracks of one track group chosen for playback. */
public interface TrackSelection {

    int TYPE_UNSET = 0;
    int TYPE_CUSTOM_BASE = 10000;

    int getType();

    TrackGroup getTrackGroup();

    int length();

    Format getFormat(int index);

    int getIndexInTrackGroup(int index);

    int indexOf(Format format);

    int indexOf(int indexInTrackGroup);
}
