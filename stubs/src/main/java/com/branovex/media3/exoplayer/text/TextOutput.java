/* Stand-in for the media3 fork's TextOutput (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.text;

import com.branovex.media3.common.text.CueGroup;

/** Receives the cues a text renderer outputs. */
public interface TextOutput {

    void onCues(CueGroup cueGroup);
}
