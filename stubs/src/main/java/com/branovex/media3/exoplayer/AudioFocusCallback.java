/* Stand-in for the media3 fork's AudioFocusCallback (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer;

/** Fork addition: told when the player lost audio focus (instead of pausing by itself). */
@FunctionalInterface
public interface AudioFocusCallback {

    void onAudioFocusLost();
}
