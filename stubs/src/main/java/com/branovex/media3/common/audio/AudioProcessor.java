/* Stand-in for the media3 fork's AudioProcessor (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.common.audio;

/**
 * Processes PCM audio on its way to the audio sink. The project only passes empty arrays of
 * them, so the stand-in declares no operations.
 */
public interface AudioProcessor {
}
