/* Stand-in for the media3 fork's ServiceDescriptionElement (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.dash.manifest;

/**
 * The Latency and PlaybackRate targets of a DASH ServiceDescription element. Unknown values are
 * C.TIME_UNSET and C.RATE_UNSET.
 */
public final class ServiceDescriptionElement {

    public final long targetOffsetMs;
    public final long minOffsetMs;
    public final long maxOffsetMs;
    public final float minPlaybackSpeed;
    public final float maxPlaybackSpeed;

    public ServiceDescriptionElement(long targetOffsetMs, long minOffsetMs, long maxOffsetMs,
            float minPlaybackSpeed, float maxPlaybackSpeed) {
        this.targetOffsetMs = targetOffsetMs;
        this.minOffsetMs = minOffsetMs;
        this.maxOffsetMs = maxOffsetMs;
        this.minPlaybackSpeed = minPlaybackSpeed;
        this.maxPlaybackSpeed = maxPlaybackSpeed;
    }

}
