/* Stand-in for the media3 fork's ImaAdsLoader (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.ima;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import androidx.annotation.Nullable;

import com.branovex.media3.common.AdPlaybackState;
import com.branovex.media3.common.AdViewProvider;
import com.branovex.media3.common.Player;
import com.branovex.media3.common.util.Log;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.exoplayer.source.ads.AdsLoader;
import com.branovex.media3.exoplayer.source.ads.AdsMediaSource;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The IMA ads loader. This engine plays no ad media: start() records the ad tag (see
 * {@link #getRequestedAdTags()}), reports an ad playback state without ad groups so the content
 * plays on, and loads the tag over HTTP. A failed load, or a VAST answer without an ad, reaches the
 * registered error listener as a LOAD error. The first inline linear ad of a VAST answer is then
 * reported as a pre-roll to the registered event listener: STARTED, and COMPLETED once its
 * duration has passed on the main looper, or SKIPPED by {@link #skipAd()} when it has a skip
 * offset; {@link #clicked()} reports CLICKED. Every loader built is in {@link #created}.
 */
public final class ImaAdsLoader implements AdsLoader {

    private static final String TAG = "ImaAdsLoader";

    /** Builds loaders. What it is given stays readable through a loader's {@link #settings}. */
    public static final class Builder {
        public final Context context;
        @Nullable public ImaSdkSettings imaSdkSettings;
        @Nullable public AdEvent.AdEventListener adEventListener;
        @Nullable public AdErrorEvent.AdErrorListener adErrorListener;
        public long manualScheduleAdDelayMs = -9223372036854775807L;
        public boolean adUiDisabled;
        public int stallAdTimeoutMs = -1;
        public long adPreloadTimeoutMs = 10_000;
        public int vastLoadTimeoutMs = -1;
        public int mediaLoadTimeoutMs = -1;
        public int maxMediaBitrate = -1;
        public boolean playAdBeforeStartPosition = true;
        @Nullable public Double playAdsAfterTimeSec;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        /**
         * Null is stored here without any check, while media3's builder rejects a null
         * ImaSdkSettings.
         */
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

    /** Every loader built, in order. */
    public static final List<ImaAdsLoader> created = new CopyOnWriteArrayList<>();

    /** What the loader was built with. */
    public final Builder settings;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Uri> requestedAdTags = Collections.synchronizedList(new ArrayList<>());
    private final Runnable completion = () -> endAd(AdEvent.AdEventType.COMPLETED);
    @Nullable private Player player;
    private int[] supportedContentTypes = new int[0];
    @Nullable private Ad currentAd;
    @Nullable private Uri currentAdAsset;
    private boolean released;

    private ImaAdsLoader(Builder builder) {
        this.settings = builder;
        created.add(this);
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
        released = true;
        mainHandler.removeCallbacks(completion);
        currentAd = null;
    }

    @Override
    public void setSupportedContentTypes(int... contentTypes) {
        // The copied types are never read here, while media3 turns them into the MIME types it
        // offers IMA for ad media.
        this.supportedContentTypes = contentTypes.clone();
    }

    @Override
    public void start(AdsMediaSource adsMediaSource, DataSpec adTagDataSpec, Object adsId,
            AdViewProvider adViewProvider, EventListener eventListener) {
        requestedAdTags.add(adTagDataSpec.uri);
        Log.i(TAG, "Ad request (no ads are played by this engine): " + adTagDataSpec.uri);
        AdPlaybackState state = new AdPlaybackState(adsId);
        mainHandler.post(() -> eventListener.onAdPlaybackState(state));
        String tag = adTagDataSpec.uri.toString();
        new Thread(() -> {
            String vast = null;
            String failure = null;
            try {
                vast = load(tag);
            } catch (IOException e) {
                failure = e.toString();
            }
            String error = failure;
            String body = vast;
            mainHandler.post(() -> onTagLoaded(body, error));
        }, "ImaAdTagLoader").start();
    }

    private String load(String tag) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(tag).openConnection();
        // The stub's own HTTP load uses this timeout for both connecting and reading, while media3
        // hands it to the IMA ads request; 0 or below keeps the connection's defaults.
        if (settings.vastLoadTimeoutMs > 0) {
            connection.setConnectTimeout(settings.vastLoadTimeoutMs);
            connection.setReadTimeout(settings.vastLoadTimeoutMs);
        }
        try {
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("Ad tag answered HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    private void onTagLoaded(@Nullable String vast, @Nullable String failure) {
        if (released) {
            return;
        }
        if (failure != null) {
            reportError(1005, "Failed to request ads: " + failure);
            return;
        }
        Ad ad = firstLinearAd(vast);
        if (ad == null) {
            currentAdAsset = null;
            reportError(1009, "The VAST response holds no ad");
            return;
        }
        currentAd = ad;
        if (settings.adEventListener != null) {
            settings.adEventListener.onAdEvent(new AdEvent(AdEvent.AdEventType.STARTED, ad));
        }
        mainHandler.postDelayed(completion, (long) (ad.duration * 1000));
    }

    private void reportError(int code, String message) {
        Log.w(TAG, message);
        if (settings.adErrorListener != null) {
            settings.adErrorListener.onAdError(new AdErrorEvent(new AdError(AdError.AdErrorType.LOAD, code, message)));
        }
    }

    private void endAd(AdEvent.AdEventType type) {
        Ad ad = currentAd;
        if (ad == null) {
            return;
        }
        mainHandler.removeCallbacks(completion);
        currentAd = null;
        currentAdAsset = null;
        if (settings.adEventListener != null) {
            settings.adEventListener.onAdEvent(new AdEvent(type, ad));
        }
    }

    /** The first inline linear ad of a VAST document as a pre-roll, or null. */
    @Nullable
    private Ad firstLinearAd(String vast) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(vast));
            Ad ad = null;
            boolean linear = false;
            String text = "";
            // Only the first Ad element is read, and a VAST wrapper is not followed to the ad it
            // points to, unlike the IMA SDK, which resolves wrappers.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    text = "";
                    String name = parser.getName();
                    if ("Ad".equals(name) && ad == null) {
                        ad = new Ad();
                        ad.adId = parser.getAttributeValue(null, "id");
                    } else if ("Linear".equals(name) && ad != null) {
                        linear = true;
                        String skipOffset = parser.getAttributeValue(null, "skipoffset");
                        if (skipOffset != null) {
                            ad.skippable = true;
                            ad.skipTimeOffset = seconds(skipOffset);
                        }
                    }
                } else if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT) {
                    text += parser.getText();
                } else if (event == XmlPullParser.END_TAG && ad != null) {
                    String name = parser.getName();
                    String value = text.trim();
                    if ("AdTitle".equals(name)) {
                        ad.title = value;
                    } else if ("Duration".equals(name)) {
                        ad.duration = seconds(value);
                    } else if ("ClickThrough".equals(name)) {
                        ad.clickThroughUrl = value;
                    } else if ("MediaFile".equals(name) && currentAdAsset == null) {
                        currentAdAsset = Uri.parse(value);
                    } else if ("Ad".equals(name)) {
                        return linear ? ad : null;
                    }
                    text = "";
                }
            }
        } catch (XmlPullParserException | IOException | RuntimeException e) {
            Log.w(TAG, "Unreadable VAST response: " + e);
        }
        return null;
    }

    /** "hh:mm:ss[.mmm]" in seconds. */
    private static double seconds(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Double.parseDouble(parts[2]);
    }

    /**
     * Empty in this stub, unlike media3, which stops the ad tag loader for the source; here a tag
     * load already under way still reaches the builder's listeners unless release() was called.
     */
    @Override
    public void stop(AdsMediaSource adsMediaSource, EventListener eventListener) {
    }

    @Override
    public void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup) {
    }

    /**
     * Empty in this stub, while media3 marks the failed ad as errored in the ad playback state so
     * content can go on.
     */
    @Override
    public void handlePrepareError(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup,
            IOException exception) {
    }

    /** The ad playing now, or null. */
    @Nullable
    public Ad getCurrentAd() {
        return currentAd;
    }

    /** The media file URI of the current ad, or null. */
    @Nullable
    public Uri getLoadingAdAssetUri() {
        return currentAdAsset;
    }

    /** Skips the current ad if it is skippable. */
    public void skipAd() {
        Ad ad = currentAd;
        if (ad != null && ad.skippable) {
            endAd(AdEvent.AdEventType.SKIPPED);
        }
    }

    /** Reports a click on the current ad. */
    public void clicked() {
        Ad ad = currentAd;
        if (ad != null && settings.adEventListener != null) {
            settings.adEventListener.onAdEvent(new AdEvent(AdEvent.AdEventType.CLICKED, ad));
        }
    }
}
