/*
 * Holds an immutable set of IMA ad request options and converts it to and from the player core's
 * Bundle-backed AdRequest. Instances are made only by the nested Builder, either directly or
 * through the two convenience constructors, which start from the Builder's defaults. toAdRequest
 * writes every field under a private key, and fromAdRequest reads the same keys back, using
 * Builder defaults for any key that is absent, so the two methods must stay in step. equals and
 * hashCode cover every field, so a request that makes a round trip through AdRequest is equal to
 * the one it came from.
 */
package com.branovex.sdk.ima;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;

import com.branovex.android.adverts.AdRequest;
import com.branovex.media3.common.util.UnstableApi;
import com.branovex.media3.common.util.Util;

/**
 * This class holds the parameters for the IMA ad request.
 */
@OptIn(markerClass = UnstableApi.class)
public final class ImaAdRequest {
    /**
     * The default maximum scheduling of ads in the future
     */
    public static final long SCHEDULE_DELAY_MAXIMUM_MS = 5000;
    /**
     * The default timeout in ms to show an ad after a buffering state
     */
    public static final int DEFAULT_STALL_AD_TIMEOUT_MS = 3000;
    /**
     * The default ad schedule delay in ms.
     */
    public static final long SCHEDULE_DELAY_DEFAULT_MS = 1500;
    /**
     * Default for playing ads only after the specified amount of seconds of play time. Not set by default.
     */
    @Nullable
    public static final Double DEFAULT_PLAY_ADS_AFTER_TIME_SEC = null;
    /**
     * Set this to hide the default Ima UI
     */
    public static final boolean DISABLE_IMA_AD_UI = false;


    /**
     * Default timeout in ms for VAST loading.
     */
    public static final int DEFAULT_VAST_LOAD_TIMEOUT_MS = 4000;
    /**
     * Default timeout in ms for ad media loading.
     */
    public static final int DEFAULT_AD_LOAD_TIMEOUT_MS = 6000;

    /**
     * Bundle key for the ad tag URI.
     */
    private static final String TAG_URL_KEY = "TAG_URL_KEY";

    /**
     * Bundle key for the stall timeout. 3000ms by default.
     */
    private static final String TAG_STALL_TIMEOUT_KEY = "TAG_STALL_TIMEOUT_KEY";

    /**
     * Bundle key for a tag delay given to the ad schedule
     */
    private static final String SCHEDULE_DELAY_MS_KEY = "SCHEDULE_DELAY_MS_KEY";

    /**
     * Bundle key to activate hiding the IMA UI
     */
    private static final String TAG_DISABLE_DEFAULT_UI = "TAG_DISABLE_DEFAULT_UI";

    /**
     * Bundle key to activate playing ads after a certain time of content
     */
    private static final String TAG_PLAY_ADS_AFTER_TIME_SEC = "TAG_PLAY_ADS_AFTER_TIME_SEC";
    /**
     * Bundle key for the ad preloading timeout.
     */
    private static final String TAG_AD_PRELOAD_TIMEOUT_KEY = "TAG_AD_PRELOAD_TIMEOUT_KEY";
    /**
     * Loading timeout for the VAST document. 4000ms by default.
     */
    private static final String TAG_VAST_LOAD_TIMEOUT_KEY = "TAG_VAST_LOAD_TIMEOUT_KEY";
    /**
     * Ad media loading timeout. 6000 (6s) milliseconds by default.
     */
    private static final String TAG_MEDIA_LOAD_TIMEOUT_KEY = "TAG_MEDIA_LOAD_TIMEOUT_KEY";
    /**
     * Sets the maximum media bitrate at which the ad pod should be played. -1 by default.
     */
    private static final String TAG_MAX_MEDIA_BITRATE_KEY = "TAG_MAX_MEDIA_BITRATE_KEY";
    /**
     * Whether ads are played before the start position. Default is true.
     */
    private static final String TAG_PLAY_AD_BEFORE_START_POSITION_KEY = "TAG_PLAY_AD_BEFORE_START_POSITION_KEY";


    /**
     * Null when no tag was set; toAdRequest still writes the key with a null value, and
     * fromAdRequest reads it back as null.
     */
    @Nullable
    public final String tagUrl;
    /**
     * Defaults to 10000 in the Builder constructor; unlike the other timeouts, it has no public
     * default constant.
     */
    public final long adPreloadTimeoutMs;
    public final int vastLoadTimeoutMs;
    /**
     * Defaults to DEFAULT_STALL_AD_TIMEOUT_MS (3000) unless the two-argument constructor or the
     * Builder sets it.
     */
    public final int stallAdTimeoutMs;
    /**
     * Defaults to SCHEDULE_DELAY_DEFAULT_MS (1500) and is stored in the Bundle as a long.
     */
    public final long scheduleDelayMs;
    public final boolean disableDefaultAdUi;
    /**
     * Null means unset, and in that case the value is left out of the Bundle entirely rather than
     * stored as a number.
     */
    @Nullable
    public final Double playAdsAfterTimeSec;
    public final int mediaLoadTimeoutMs;
    /**
     * Defaults to -1 in the Builder, and any int, including a negative one, is stored as given.
     */
    public final int maxMediaBitrate;
    /**
     * Defaults to true, the only boolean option whose default is true.
     */
    public final boolean playAdBeforeStartPosition;

    /**
     * Creates an ad request for a given VMAP/VAST ad tag with default options.
     */
    public ImaAdRequest(@Nullable final String tagUrl) {
        // Every option other than the tag keeps its Builder default, for example stallAdTimeoutMs
        // 3000 and scheduleDelayMs 1500.
        this(new Builder().tagUrl(tagUrl));
    }

    /**
     * Creates an ad request with a given tag and stall timeout.
     *
     * @param tagUrl          see {@link #tagUrl} .
     * @param stallAdTimeoutMs see {@link #stallAdTimeoutMs} .
     */
    public ImaAdRequest(@Nullable final String tagUrl, final int stallAdTimeoutMs) {
        // Like the one-argument form, but it also overrides the stall timeout: (tag, 5000) gives
        // stallAdTimeoutMs 5000 with everything else at its default.
        this(new Builder().tagUrl(tagUrl).stallAdTimeoutMs(stallAdTimeoutMs));
    }

    /**
     * Copies each Builder field once. A new option must be added here and also in toAdRequest,
     * fromAdRequest, equals and hashCode, or it is lost on a round trip or ignored in comparisons.
     */
    private ImaAdRequest(@NonNull final Builder builder) {
        this.tagUrl = builder.tagUrl;
        this.stallAdTimeoutMs = builder.stallAdTimeoutMs;
        this.scheduleDelayMs = builder.scheduleDelayMs;
        this.disableDefaultAdUi = builder.disableDefaultAdUi;
        this.playAdsAfterTimeSec = builder.playAdsAfterTimeSec;
        this.adPreloadTimeoutMs = builder.adPreloadTimeoutMs;
        this.vastLoadTimeoutMs = builder.vastLoadTimeoutMs;
        this.mediaLoadTimeoutMs = builder.mediaLoadTimeoutMs;
        this.maxMediaBitrate = builder.maxMediaBitrate;
        this.playAdBeforeStartPosition = builder.playAdBeforeStartPosition;
    }

    /**
     * Returns the request in a format parsable by the player core.
     */
    @NonNull
    public AdRequest toAdRequest() {
        // A new Bundle is filled on each call, so the returned AdRequest shares no state with
        // earlier ones. Each value is stored with a typed put that matches the typed getter
        // fromAdRequest uses, because Bundle returns the default when the stored type differs.
        final Bundle bundle = new Bundle();
        bundle.putString(TAG_URL_KEY, tagUrl);
        bundle.putInt(TAG_STALL_TIMEOUT_KEY, stallAdTimeoutMs);
        bundle.putLong(SCHEDULE_DELAY_MS_KEY, scheduleDelayMs);
        bundle.putBoolean(TAG_DISABLE_DEFAULT_UI, disableDefaultAdUi);
        // Written only when set, so an absent key in the Bundle is what marks the value as unset.
        if (playAdsAfterTimeSec != null) {
            bundle.putDouble(ImaAdRequest.TAG_PLAY_ADS_AFTER_TIME_SEC, playAdsAfterTimeSec);
        }
        bundle.putLong(TAG_AD_PRELOAD_TIMEOUT_KEY, adPreloadTimeoutMs);
        bundle.putInt(TAG_VAST_LOAD_TIMEOUT_KEY, vastLoadTimeoutMs);
        bundle.putInt(TAG_MEDIA_LOAD_TIMEOUT_KEY, mediaLoadTimeoutMs);
        bundle.putInt(TAG_MAX_MEDIA_BITRATE_KEY, maxMediaBitrate);
        bundle.putBoolean(TAG_PLAY_AD_BEFORE_START_POSITION_KEY, playAdBeforeStartPosition);
        return new AdRequest(bundle);
    }

    @NonNull
    static ImaAdRequest fromAdRequest(@Nullable final AdRequest request) {
        // Starts from Builder defaults, so a null request, or a request whose Bundle is null,
        // yields a request equal to new Builder().get().
        final Builder builder = new ImaAdRequest.Builder();
        if (request != null && request.request != null) {
            final Bundle bundle = request.request;
            // Each read passes the Builder's current value as its default, so keys missing from
            // the Bundle keep the defaults. For example, a Bundle holding only the tag yields
            // stallAdTimeoutMs 3000 and maxMediaBitrate -1.
            builder.tagUrl(bundle.getString(TAG_URL_KEY, builder.tagUrl))
                    .stallAdTimeoutMs(bundle.getInt(TAG_STALL_TIMEOUT_KEY, builder.stallAdTimeoutMs))
                    .scheduleDelayMs(bundle.getLong(SCHEDULE_DELAY_MS_KEY, builder.scheduleDelayMs))
                    .disableDefaultAdUi(bundle.getBoolean(TAG_DISABLE_DEFAULT_UI, builder.disableDefaultAdUi))
                    .adPreloadTimeoutMs(bundle.getLong(TAG_AD_PRELOAD_TIMEOUT_KEY, builder.adPreloadTimeoutMs))
                    .vastLoadTimeoutMs(bundle.getInt(TAG_VAST_LOAD_TIMEOUT_KEY, builder.vastLoadTimeoutMs))
                    .mediaLoadTimeoutMs(bundle.getInt(TAG_MEDIA_LOAD_TIMEOUT_KEY, builder.mediaLoadTimeoutMs))
                    .maxMediaBitrate(bundle.getInt(TAG_MAX_MEDIA_BITRATE_KEY, builder.maxMediaBitrate))
                    .playAdBeforeStartPosition(bundle.getBoolean(TAG_PLAY_AD_BEFORE_START_POSITION_KEY, builder.playAdBeforeStartPosition));
            // Checked with containsKey because getDouble returns 0.0 for a missing key, which
            // would turn "unset" into a threshold of 0 seconds. The setter also takes a primitive,
            // so null cannot be passed through it.
            if (bundle.containsKey(TAG_PLAY_ADS_AFTER_TIME_SEC)) {
                builder.playAdsAfterTimeSec(bundle.getDouble(ImaAdRequest.TAG_PLAY_ADS_AFTER_TIME_SEC));
            }
        }
        return builder.get();
    }


    @Override
    public int hashCode() {
        // Folds in the same fields that equals compares, using the 31 multiplier, so equal
        // requests hash alike. The boxed hashCode calls give value-based hashes, and null members
        // add 0.
        int result = 0;
        result = 31 * result + (tagUrl != null ? tagUrl.hashCode() : 0);
        result = 31 * result + Integer.valueOf(stallAdTimeoutMs).hashCode();
        result = 31 * result + Long.valueOf(scheduleDelayMs).hashCode();
        result = 31 * result + Boolean.valueOf(disableDefaultAdUi).hashCode();
        result = 31 * result + (playAdsAfterTimeSec != null ? playAdsAfterTimeSec.hashCode() : 0);
        result = 31 * result + Long.valueOf(adPreloadTimeoutMs).hashCode();
        result = 31 * result + Integer.valueOf(vastLoadTimeoutMs).hashCode();
        result = 31 * result + Integer.valueOf(mediaLoadTimeoutMs).hashCode();
        result = 31 * result + Integer.valueOf(maxMediaBitrate).hashCode();
        result = 31 * result + Boolean.valueOf(playAdBeforeStartPosition).hashCode();
        return result;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        // Compares exact classes, so only another ImaAdRequest can be equal.
        if (obj == null || getClass() != obj.getClass()) return false;

        ImaAdRequest that = (ImaAdRequest) obj;
        // The nullable members are compared with Util.areEqual, so two nulls match and a null
        // never matches a set value.
        return Util.areEqual(tagUrl, that.tagUrl) &&
                stallAdTimeoutMs == that.stallAdTimeoutMs &&
                scheduleDelayMs == that.scheduleDelayMs &&
                disableDefaultAdUi == that.disableDefaultAdUi &&
                Util.areEqual(playAdsAfterTimeSec, that.playAdsAfterTimeSec) &&
                adPreloadTimeoutMs == that.adPreloadTimeoutMs &&
                vastLoadTimeoutMs == that.vastLoadTimeoutMs &&
                mediaLoadTimeoutMs == that.mediaLoadTimeoutMs &&
                maxMediaBitrate == that.maxMediaBitrate &&
                playAdBeforeStartPosition == that.playAdBeforeStartPosition;

    }

    /**
     * Holds mutable option values that start at the defaults. get() copies them into a new
     * ImaAdRequest, so the Builder can be changed and reused without affecting requests already
     * built.
     */
    public static final class Builder {
        @Nullable
        private String tagUrl = null;
        private int stallAdTimeoutMs = DEFAULT_STALL_AD_TIMEOUT_MS;
        private long scheduleDelayMs = SCHEDULE_DELAY_DEFAULT_MS;
        private boolean disableDefaultAdUi = false;
        private long adPreloadTimeoutMs;
        @Nullable
        private Double playAdsAfterTimeSec = DEFAULT_PLAY_ADS_AFTER_TIME_SEC;
        private int vastLoadTimeoutMs;
        private int mediaLoadTimeoutMs;
        private int maxMediaBitrate;
        private boolean playAdBeforeStartPosition;

        /**
         * Creates a builder with default request parameters
         */
        public Builder() {
            // Together with the field initialisers, a fresh Builder gives: stall 3000, schedule
            // delay 1500, UI disabled false, preload 10000, play-after null, VAST 4000, media
            // 6000, bitrate -1 and play-before-start true.
            adPreloadTimeoutMs = 10_000;
            vastLoadTimeoutMs = DEFAULT_VAST_LOAD_TIMEOUT_MS;
            mediaLoadTimeoutMs = DEFAULT_AD_LOAD_TIMEOUT_MS;
            maxMediaBitrate = -1;
            playAdBeforeStartPosition = true;
        }

        /**
         * Set the ad tag URL. Default is null.
         *
         * @see ImaAdRequest#tagUrl
         */
        @NonNull
        public Builder tagUrl(@Nullable final String tagUrl) {
            this.tagUrl = tagUrl;
            return this;
        }

        /**
         * Set the stall time-out for the ad. Default is 3000ms.
         *
         * @see ImaAdRequest#stallAdTimeoutMs
         */
        @NonNull
        public Builder stallAdTimeoutMs(final int stallAdTimeoutMs) {
            this.stallAdTimeoutMs = stallAdTimeoutMs;
            return this;
        }

        /**
         * Sets the schedule delay.
         *
         * @see ImaAdRequest#scheduleDelayMs
         */
        @NonNull
        public Builder scheduleDelayMs(final long scheduleDelayMs) {
            this.scheduleDelayMs = scheduleDelayMs;
            return this;
        }

        /**
         * See {@link ImaAdRequest#playAdsAfterTimeSec}.
         *
         * @see ImaAdRequest#playAdsAfterTimeSec
         */
        @NonNull
        public Builder playAdsAfterTimeSec(final double playAdsAfterTimeSec) {
            // The primitive is boxed into the nullable field. Once it is set, this Builder cannot
            // put it back to null, so use a new Builder to leave it unset.
            this.playAdsAfterTimeSec = playAdsAfterTimeSec;
            return this;
        }

        /**
         * See {@link ImaAdRequest#disableDefaultAdUi}
         */
        @NonNull
        public Builder disableDefaultAdUi(final boolean disableDefaultAdUi) {
            this.disableDefaultAdUi = disableDefaultAdUi;
            return this;
        }

        /**
         * See {@link ImaAdRequest#adPreloadTimeoutMs}
         */
        @NonNull
        public Builder adPreloadTimeoutMs(final long adPreloadTimeoutMs) {
            this.adPreloadTimeoutMs = adPreloadTimeoutMs;
            return this;
        }

        /**
         * See {@link ImaAdRequest#vastLoadTimeoutMs} for documentation.
         */
        @NonNull
        public Builder vastLoadTimeoutMs(final int vastLoadTimeoutMs) {
            this.vastLoadTimeoutMs = vastLoadTimeoutMs;
            return this;
        }

        /**
         * See {@link ImaAdRequest#mediaLoadTimeoutMs} for documentation.
         */
        @NonNull
        public Builder mediaLoadTimeoutMs(final int mediaLoadTimeoutMs) {
            this.mediaLoadTimeoutMs = mediaLoadTimeoutMs;
            return this;
        }

        /**
         * See {@link ImaAdRequest#maxMediaBitrate} for documentation.
         */
        @NonNull
        public Builder maxMediaBitrate(final int maxMediaBitrate) {
            this.maxMediaBitrate = maxMediaBitrate;
            return this;
        }

        @NonNull
        public Builder playAdBeforeStartPosition(boolean playAdBeforeStartPosition) {
            this.playAdBeforeStartPosition = playAdBeforeStartPosition;
            return this;
        }

        @NonNull
        public ImaAdRequest get() {
            return new ImaAdRequest(this);
        }
    }


}
