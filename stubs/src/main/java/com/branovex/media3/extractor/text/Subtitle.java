/* Stand-in for the media3 fork's Subtitle (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor.text;

import com.branovex.media3.common.text.Cue;

import java.util.List;

/** Decoded subtitles: the times at which the shown cues change, and the cues at a time. */
public interface Subtitle {

    /** Index of the first event time after {@code timeUs}, or C.INDEX_UNSET. */
    int getNextEventTimeIndex(long timeUs);

    int getEventTimeCount();

    long getEventTime(int index);

    /** The cues to show at {@code timeUs}. */
    List<Cue> getCues(long timeUs);
}
