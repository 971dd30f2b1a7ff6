/*
 * Converts media-source interstitial callbacks into SDK model objects for application subclasses.
 * The private ExoListener is created once per instance and handed out by getExoListener. For each
 * resolved interstitial it copies every asset's uri and duration into an HlsInterstitial.Asset and
 * converts the interstitial with exoToSdkInterstitial. It then calls the abstract
 * onInterstitialResolved on the outer object.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;

import com.branovex.android.player.models.hls.HlsInterstitial;
import com.branovex.media3.exoplayer.hls.Interstitial;
import com.branovex.media3.exoplayer.hls.playlist.InterstitialAsset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A listener to receive information about HLS interstitials.
 */
public abstract class HlsInterstitialListener {

    private final com.branovex.media3.exoplayer.hls.playlist.HlsInterstitialListener exoListener = new ExoListener();

    com.branovex.media3.exoplayer.hls.playlist.HlsInterstitialListener getExoListener() {
        return exoListener;
    }

    /**
     * This is called whenever an interstitial has been resolved to a list of {@link HlsInterstitial.Asset}s.
     *
     * @param interstitial the interstitial that can be inspected to match the assets back.
     * @param assets       the assets for the given interstitial.
     */
    public abstract void onInterstitialResolved(HlsInterstitial interstitial, Collection<HlsInterstitial.Asset> assets);

    private class ExoListener implements com.branovex.media3.exoplayer.hls.playlist.HlsInterstitialListener {
        @Override
        public void onInterstitialResolved(@NonNull Interstitial exoInterstitial, @NonNull Collection<InterstitialAsset> expInterstitialAsset) {
            // The list is presized to the asset count. An empty collection still produces a
            // callback, with an empty list.
            final List<HlsInterstitial.Asset> assets = new ArrayList<>(expInterstitialAsset.size());
            for (InterstitialAsset exoAsset : expInterstitialAsset) {
                assets.add(new HlsInterstitial.Asset(exoAsset.uri, exoAsset.duration));
            }
            // Outer-class call, so the subclass implementation receives SDK types only.
            HlsInterstitialListener.this.onInterstitialResolved(exoToSdkInterstitial(exoInterstitial), assets);
        }
    }

    private static HlsInterstitial exoToSdkInterstitial(@NonNull Interstitial exoInterstitial) {
        // Arguments are passed by position, so their order must match the HlsInterstitial
        // constructor's parameter order.
        return new HlsInterstitial(exoInterstitial.assetListUrl, exoInterstitial.assetUrl, exoInterstitial.id, exoInterstitial.cue, exoInterstitial.duration, exoInterstitial.resumeOffsetUs, exoInterstitial.startOffsetUs);
    }

}
