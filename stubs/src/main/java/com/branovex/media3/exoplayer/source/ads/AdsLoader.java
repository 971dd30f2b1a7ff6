/* Stand-in for the media3 fork's AdsLoader (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.source.ads;

import androidx.annotation.Nullable;

import com.branovex.media3.common.AdPlaybackState;
import com.branovex.media3.common.AdViewProvider;
import com.branovex.media3.common.Player;
import com.branovex.media3.datasource.DataSpec;

import java.io.IOException;

/** Loads the ads of an {@link AdsMediaSource} and tells it their playback state. */
public interface AdsLoader {

    /** Told by the loader about the ads (on the main thread). */
    interface EventListener {
        default void onAdPlaybackState(AdPlaybackState adPlaybackState) {
        }

        default void onAdLoadError(IOException error, DataSpec dataSpec) {
        }

        default void onAdClicked() {
        }

        default void onAdTapped() {
        }
    }

    void setPlayer(@Nullable Player player);

    void release();

    void setSupportedContentTypes(int... contentTypes);

    void start(AdsMediaSource adsMediaSource, DataSpec adTagDataSpec, Object adsId, AdViewProvider adViewProvider,
            EventListener eventListener);

    void stop(AdsMediaSource adsMediaSource, EventListener eventListener);

    void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup);

    void handlePrepareError(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup, IOException exception);
}
