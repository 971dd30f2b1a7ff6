/* Stand-in for the Google IMA SDK's VideoProgressUpdate: a position and a duration, readable back; only the members this project uses. */
package com.google.ads.interactivemedia.v3.api.player;

/** A playback position and duration, both as given. */
public class VideoProgressUpdate {
    /** Reported while the position or duration is not known yet. */
    public static final VideoProgressUpdate VIDEO_TIME_NOT_READY = new VideoProgressUpdate(-1, -1);

    private final long currentTimeMs;
    private final long durationMs;

    public VideoProgressUpdate(long currentTimeMs, long durationMs) {
        this.currentTimeMs = currentTimeMs;
        this.durationMs = durationMs;
    }

    public long getCurrentTimeMs() {
        return currentTimeMs;
    }

    public long getDurationMs() {
        return durationMs;
    }

    @Override
    public String toString() {
        return "VideoProgressUpdate{currentTimeMs=" + currentTimeMs + ", durationMs=" + durationMs + "}";
    }
}
