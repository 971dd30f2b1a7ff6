/* Stand-in for the media3 fork's HlsInterstitialListener (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.hls.playlist;

import com.branovex.media3.exoplayer.hls.Interstitial;

import java.util.Collection;

/** Told by the interstitial media source when an interstitial has been resolved to its assets. */
public interface HlsInterstitialListener {

    void onInterstitialResolved(Interstitial interstitial, Collection<InterstitialAsset> assets);
}
