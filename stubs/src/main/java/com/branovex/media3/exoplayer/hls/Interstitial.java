/* Stand-in for the media3 fork's Interstitial (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.hls;

import android.net.Uri;

import androidx.annotation.Nullable;

/**
 * An HLS interstitial: an EXT-X-DATERANGE of CLASS "com.apple.hls.interstitial" with its asset
 * (X-ASSET-URI) or asset list (X-ASSET-LIST).
 */
public final class Interstitial {

    @Nullable
    public final Uri assetListUrl;
    @Nullable
    public final Uri assetUrl;
    public final String id;
    /** The CUE attribute as written (e.g. "PRE", "POST,ONCE"), or null. */
    @Nullable
    public final String cue;
    /** DURATION (or PLANNED-DURATION) in milliseconds, -1 when the tag gives neither. */
    public final int duration;
    /** X-RESUME-OFFSET in microseconds, C.TIME_UNSET when not given. */
    public final long resumeOffsetUs;
    /**
     * Start of the interstitial in microseconds from the start of the media playlist, C.TIME_UNSET
     * when the playlist has no EXT-X-PROGRAM-DATE-TIME to place it.
     */
    public final long startOffsetUs;

    public Interstitial(@Nullable Uri assetListUrl, @Nullable Uri assetUrl, String id,
            @Nullable String cue, int duration, long resumeOffsetUs, long startOffsetUs) {
        this.assetListUrl = assetListUrl;
        this.assetUrl = assetUrl;
        this.id = id;
        this.cue = cue;
        this.duration = duration;
        this.resumeOffsetUs = resumeOffsetUs;
        this.startOffsetUs = startOffsetUs;
    }
}
