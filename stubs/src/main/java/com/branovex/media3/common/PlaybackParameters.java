/* Stand-in for the media3 fork's PlaybackParameters (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.common;

import androidx.annotation.Nullable;

/**
 * Playback speed and pitch. The fork adds two ad switches: whether ads are sped up as well, and
 * whether the speed is restored after an ad that was sped up.
 */
public final class PlaybackParameters {

    public static final PlaybackParameters DEFAULT = new PlaybackParameters(1f);

    public final float speed;
    public final float pitch;
    public final boolean adSpeedUp;
    public final boolean restoreSpeed;

    public PlaybackParameters(float speed) {
        this(speed, 1f);
    }

    public PlaybackParameters(float speed, float pitch) {
        this(speed, pitch, false, false);
    }

    public PlaybackParameters(float speed, float pitch, boolean adSpeedUp, boolean restoreSpeed) {
        if (speed <= 0 || pitch <= 0) {
            throw new IllegalArgumentException("speed and pitch must be > 0");
        }
        this.speed = speed;
        this.pitch = pitch;
        this.adSpeedUp = adSpeedUp;
        this.restoreSpeed = restoreSpeed;
    }

    /** Media time advanced per playout time: microseconds times speed. */
    public long getMediaTimeUsForPlayoutTimeMs(long timeMs) {
        return Math.round(timeMs * 1000d * speed);
    }

    public PlaybackParameters withSpeed(float speed) {
        return new PlaybackParameters(speed, pitch, adSpeedUp, restoreSpeed);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof PlaybackParameters)) {
            return false;
        }
        PlaybackParameters o = (PlaybackParameters) obj;
        return speed == o.speed && pitch == o.pitch && adSpeedUp == o.adSpeedUp
                && restoreSpeed == o.restoreSpeed;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + Float.floatToRawIntBits(speed);
        result = 31 * result + Float.floatToRawIntBits(pitch);
        result = 31 * result + (adSpeedUp ? 1 : 0);
        return 31 * result + (restoreSpeed ? 1 : 0);
    }

    @Override
    public String toString() {
        return "PlaybackParameters(speed=" + speed + ", pitch=" + pitch + ")";
    }
}
