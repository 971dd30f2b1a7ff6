/* Stand-in for the media3 fork's InterstitialAsset (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.hls.playlist;

import android.net.Uri;

/** One asset an HLS interstitial resolved to: its URI and duration in milliseconds. */
public final class InterstitialAsset {

    public final Uri uri;
    /** Duration in milliseconds, -1 when unknown. */
    public final int duration;

    public InterstitialAsset(Uri uri, int duration) {
        this.uri = uri;
        this.duration = duration;
    }
}
