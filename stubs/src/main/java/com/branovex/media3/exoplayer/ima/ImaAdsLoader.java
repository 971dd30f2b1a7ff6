/* Stand-in for the media3 fork's ImaAdsLoader (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.ima;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.branovex.media3.common.AdPlaybackState;
import com.branovex.media3.common.AdViewProvider;
import com.branovex.media3.common.Player;
import com.branovex.media3.common.util.Log;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.exoplayer.source.ads.AdsLoader;
import com.branovex.media3.exoplayer.source.ads.AdsMediaSource;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The IMA ads loader. This engine plays no ads: start() records the ad tag request (see
 * {@link #getRequestedAdTags()}) and reports an ad playback state without ad groups, so the
 * content plays on. Its settings are kept as given.
 */
public final class ImaAdsLoader implements AdsLoader {

    private static final String TAG = "ImaAdsLoader";

    /** Builds loaders. */
    public static final class Builder {
        private final Context context;
        @Nullable private ImaSdkSettings imaSdkSettings;
        @Nullable private AdEvent.AdEventListener adEventListener;
        @Nullable private AdErrorEvent.AdErrorListener adErrorListener;
        private long manualScheduleAdDelayMs = -9223372036854775807L;
        private boolean adUiDisabled;
        private int stallAdTimeoutMs = -1;
        private long adPreloadTimeoutMs = 10_000;
        private int vastLoadTimeoutMs = -1;
        private int mediaLoadTimeoutMs = -1;
        private int maxMediaBitrate = -1;
        private boolean playAdBeforeStartPosition = true;
        @Nullable private Double playAdsAfterTimeSec;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder setImaSdkSettings(ImaSdkSettings imaSdkSettings) {
            this.imaSdkSettings = imaSdkSettings;
            return this;
        }

        public Builder setAdEventListener(@Nullable AdEvent.AdEventListener adEventListener) {
            this.adEventListener = adEventListener;
            return this;
        }

        public Builder setAdErrorListener(@Nullable AdErrorEvent.AdErrorListener adErrorListener) {
            this.adErrorListener = adErrorListener;
            return this;
        }

        public Builder setManualScheduleAdDelayMs(long manualScheduleAdDelayMs) {
            this.manualScheduleAdDelayMs = manualScheduleAdDelayMs;
            return this;
        }

        public Builder setAdUiDisable(boolean adUiDisabled) {
            this.adUiDisabled = adUiDisabled;
            return this;
        }

        public Builder setStallAdTimeoutMs(int stallAdTimeoutMs) {
            this.stallAdTimeoutMs = stallAdTimeoutMs;
            return this;
        }

        public Builder setAdPreloadTimeoutMs(long adPreloadTimeoutMs) {
            this.adPreloadTimeoutMs = adPreloadTimeoutMs;
            return this;
        }

        public Builder setVastLoadTimeoutMs(int vastLoadTimeoutMs) {
            this.vastLoadTimeoutMs = vastLoadTimeoutMs;
            return this;
        }

        public Builder setMediaLoadTimeoutMs(int mediaLoadTimeoutMs) {
            this.mediaLoadTimeoutMs = mediaLoadTimeoutMs;
            return this;
        }

        public Builder setMaxMediaBitrate(int maxMediaBitrate) {
            this.maxMediaBitrate = maxMediaBitrate;
            return this;
        }

        public Builder setPlayAdBeforeStartPosition(boolean playAdBeforeStartPosition) {
            this.playAdBeforeStartPosition = playAdBeforeStartPosition;
            return this;
        }

        public Builder setPlayAdsAfterTimeSec(@Nullable Double playAdsAfterTimeSec) {
            this.playAdsAfterTimeSec = playAdsAfterTimeSec;
            return this;
        }

        public ImaAdsLoader build() {
            return new ImaAdsLoader(this);
        }
    }

    private final Builder settings;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Uri> requestedAdTags = Collections.synchronizedList(new ArrayList<>());
    @Nullable private Player player;
    private int[] supportedContentTypes = new int[0];

    private ImaAdsLoader(Builder builder) {
        this.settings = builder;
    }

    /** The ad tags start() was asked to load, in order. */
    public List<Uri> getRequestedAdTags() {
        return new ArrayList<>(requestedAdTags);
    }

    @Override
    public void setPlayer(@Nullable Player player) {
        this.player = player;
    }

    @Override
    public void release() {
        player = null;
    }

    @Override
    public void setSupportedContentTypes(int... contentTypes) {
        this.supportedContentTypes = contentTypes.clone();
    }

    @Override
    public void start(AdsMediaSource adsMediaSource, DataSpec adTagDataSpec, Object adsId,
            AdViewProvider adViewProvider, EventListener eventListener) {
        requestedAdTags.add(adTagDataSpec.uri);
        Log.i(TAG, "Ad request (no ads are played by this engine): " + adTagDataSpec.uri);
        AdPlaybackState state = new AdPlaybackState(adsId);
        mainHandler.post(() -> eventListener.onAdPlaybackState(state));
    }

    @Override
    public void stop(AdsMediaSource adsMediaSource, EventListener eventListener) {
    }

    @Override
    public void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup) {
    }

    @Override
    public void handlePrepareError(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup,
            IOException exception) {
    }

    /** The ad playing now, or null. */
    @Nullable
    public Ad getCurrentAd() {
        return null;
    }

    /** The URI of the ad media being loaded, or null. */
    @Nullable
    public Uri getLoadingAdAssetUri() {
        return null;
    }

    public void skipAd() {
    }

    public void clicked() {
    }
}
