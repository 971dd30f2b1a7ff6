/* Stand-in for the media3 fork's AudioCapabilities (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.audio;

import android.content.Context;

import androidx.annotation.Nullable;

import java.util.Arrays;

/** The encodings the audio output can take and its channel count (PCM stereo here). */
public final class AudioCapabilities {

    public static final AudioCapabilities DEFAULT_AUDIO_CAPABILITIES =
            new AudioCapabilities(new int[] {com.branovex.media3.common.C.ENCODING_PCM_16BIT}, 8);

    private final int[] supportedEncodings;
    private final int maxChannelCount;

    public AudioCapabilities(@Nullable int[] supportedEncodings, int maxChannelCount) {
        this.supportedEncodings = supportedEncodings == null ? new int[0] : supportedEncodings.clone();
        Arrays.sort(this.supportedEncodings);
        this.maxChannelCount = maxChannelCount;
    }

    /** The capabilities of the device's current output (the default ones here). */
    public static AudioCapabilities getCapabilities(Context context) {
        return DEFAULT_AUDIO_CAPABILITIES;
    }

    public boolean supportsEncoding(int encoding) {
        return Arrays.binarySearch(supportedEncodings, encoding) >= 0;
    }

    public int getMaxChannelCount() {
        return maxChannelCount;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        return obj instanceof AudioCapabilities
                && Arrays.equals(supportedEncodings, ((AudioCapabilities) obj).supportedEncodings)
                && maxChannelCount == ((AudioCapabilities) obj).maxChannelCount;
    }

    @Override
    public int hashCode() {
        return maxChannelCount + 31 * Arrays.hashCode(supportedEncodings);
    }
}
