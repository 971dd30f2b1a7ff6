/*
 * Holds the IMA ad settings as an immutable value and moves them into and out of the Bundle
 * carried by an AdRequest. Instances come from the public constructors or from Builder.get, and
 * every path goes through the private constructor that copies the builder's ten fields.
 * toAdRequest writes each field under its own key. fromAdRequest starts from builder defaults and
 * overwrites only the keys it finds, so a Bundle written by toAdRequest reads back to an equal
 * object. equals and hashCode cover the same ten fields.
 */
package com.branovex.sdk.ima;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.adverts.AdRequest;
import com.google.android.exoplayer2.util.Util;

/**
 * A {@code Bundle}-based value object for the IMA Ad requests.
 * Supported parameters:
 * <ul>
 *     <li>{@code tagUrl} - the IMA Ad tag url.</li>
 *     <li>All others. See the field descriptions for details.</li>
 * </ul>
 */
public final class ImaAdRequest {

    /**
     * Bundle keys. toAdRequest and fromAdRequest must use the same key and the same value type for
     * each field, because a Bundle typed getter returns its fallback when the stored value has
     * another type.
     */
    private static final String TAG_URL_KEY = "TAG_URL_KEY";
    private static final String TAG_STALL_TIMEOUT_KEY = "TAG_STALL_TIMEOUT_KEY";
    private static final String SCHEDULE_DELAY_MS_KEY = "SCHEDULE_DELAY_MS_KEY";
    private static final String TAG_DISABLE_DEFAULT_UI = "TAG_DISABLE_DEFAULT_UI";
    private static final String TAG_PLAY_ADS_AFTER_TIME_SEC = "TAG_PLAY_ADS_AFTER_TIME_SEC";
    private static final String TAG_AD_PRELOAD_TIMEOUT_KEY = "TAG_AD_PRELOAD_TIMEOUT_KEY";
    private static final String TAG_VAST_LOAD_TIMEOUT_KEY = "TAG_VAST_LOAD_TIMEOUT_KEY";
    private static final String TAG_MEDIA_LOAD_TIMEOUT_KEY = "TAG_MEDIA_LOAD_TIMEOUT_KEY";
    private static final String TAG_MAX_MEDIA_BITRATE_KEY = "TAG_MAX_MEDIA_BITRATE_KEY";
    private static final String TAG_PLAY_AD_BEFORE_START_POSITION_KEY = "TAG_PLAY_AD_BEFORE_START_POSITION_KEY";

    /**
     * The default timeout for stalled ad.
     */
    public static final int DEFAULT_STALL_AD_TIMEOUT_MS = 3000;

    /**
     * The default schedule delay in ms.
     */
    public static final long SCHEDULE_DELAY_DEFAULT_MS = 1_500;

    /** The maximum schedule delay in ms. */
    public static final long SCHEDULE_DELAY_MAXIMUM_MS = 5_000;

    /**
     * The default null for playing Ads after a given time.
     */
    public static final Double DEFAULT_PLAY_ADS_AFTER_TIME_SEC = null;

    /**
     * Ad UI is displayed by default.
     */
    public static final boolean DISABLE_IMA_AD_UI = false;

    /**
     * The default timeout for VAST responses requests.
     */
    public static final int DEFAULT_VAST_LOAD_TIMEOUT_MS = 4_000;

    /**
     * The default timeout for loading the ad media.
     */
    public static final int DEFAULT_AD_LOAD_TIMEOUT_MS = 6_000;

    /**
     * Stays null through a Bundle round trip: putString accepts null, and getString returns the
     * null builder default when the key maps to null.
     */
    @Nullable
    public final String tagUrl;
    public final int stallAdTimeoutMs;
    public final long scheduleDelayMs;
    public final boolean disableDefaultAdUi;
    /**
     * Null means no value is set. The Bundle then has no key for it, and the builder setter takes
     * a primitive double, so null can only come from the default.
     */
    @Nullable
    public final Double playAdsAfterTimeSec;
    /**
     * A long, unlike the other timeouts, so it goes through putLong and getLong; the Builder
     * default is 10000 ms.
     */
    public final long adPreloadTimeoutMs;
    public final int vastLoadTimeoutMs;
    public final int mediaLoadTimeoutMs;
    /**
     * The Builder default is -1, and no range check is applied anywhere in this class.
     */
    public final int maxMediaBitrate;
    public final boolean playAdBeforeStartPosition;

    /**
     * Convenience constructor for simplest use cases
     * @param tagUrl the tag URL
     */
    public ImaAdRequest(@Nullable String tagUrl) {
        // Every other field keeps its Builder default, for example stallAdTimeoutMs 3000 and
        // scheduleDelayMs 1500.
        this(new Builder().tagUrl(tagUrl));
    }

    /**
     * Convenience constructor for simpler use cases
     * @param tagUrl the tag URL
     * @param stallAdTimeoutMs the stall ad timeout in ms
     */
    public ImaAdRequest(@Nullable String tagUrl, int stallAdTimeoutMs) {
        this(new Builder().tagUrl(tagUrl).stallAdTimeoutMs(stallAdTimeoutMs));
    }

    /**
     * The only constructor that assigns fields. It copies the builder's current values, so later
     * builder changes do not reach an instance already built.
     */
    private ImaAdRequest(Builder builder) {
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

    @NonNull
    public AdRequest toAdRequest() {
        Bundle extras = new Bundle();
        extras.putString(TAG_URL_KEY, tagUrl);
        extras.putInt(TAG_STALL_TIMEOUT_KEY, stallAdTimeoutMs);
        extras.putLong(SCHEDULE_DELAY_MS_KEY, scheduleDelayMs);
        extras.putBoolean(TAG_DISABLE_DEFAULT_UI, disableDefaultAdUi);
        // Skipped when null because putDouble takes a primitive; fromAdRequest reads the missing
        // key back as null.
        if (playAdsAfterTimeSec != null) {
            extras.putDouble(TAG_PLAY_ADS_AFTER_TIME_SEC, playAdsAfterTimeSec);
        }
        extras.putLong(TAG_AD_PRELOAD_TIMEOUT_KEY, adPreloadTimeoutMs);
        extras.putInt(TAG_VAST_LOAD_TIMEOUT_KEY, vastLoadTimeoutMs);
        extras.putInt(TAG_MEDIA_LOAD_TIMEOUT_KEY, mediaLoadTimeoutMs);
        extras.putInt(TAG_MAX_MEDIA_BITRATE_KEY, maxMediaBitrate);
        extras.putBoolean(TAG_PLAY_AD_BEFORE_START_POSITION_KEY, playAdBeforeStartPosition);
        return new AdRequest(extras);
    }

    /**
     * Package-private inverse of toAdRequest. A null AdRequest or a null request Bundle gives an
     * all-default instance. Each getter falls back to the builder's current value, so a Bundle
     * holding only TAG_URL_KEY yields that URL with stallAdTimeoutMs 3000, scheduleDelayMs 1500,
     * adPreloadTimeoutMs 10000 and the other defaults.
     */
    @NonNull
    static ImaAdRequest fromAdRequest(@Nullable AdRequest adRequest) {
        final Builder builder = new Builder();
        if (adRequest != null && adRequest.request != null) {
            Bundle extras = adRequest.request;
            builder.tagUrl(extras.getString(TAG_URL_KEY, builder.tagUrl))
                    .stallAdTimeoutMs(extras.getInt(TAG_STALL_TIMEOUT_KEY, builder.stallAdTimeoutMs))
                    .scheduleDelayMs(extras.getLong(SCHEDULE_DELAY_MS_KEY, builder.scheduleDelayMs))
                    .disableDefaultAdUi(extras.getBoolean(TAG_DISABLE_DEFAULT_UI, builder.disableDefaultAdUi))
                    .adPreloadTimeoutMs(extras.getLong(TAG_AD_PRELOAD_TIMEOUT_KEY, builder.adPreloadTimeoutMs))
                    .vastLoadTimeoutMs(extras.getInt(TAG_VAST_LOAD_TIMEOUT_KEY, builder.vastLoadTimeoutMs))
                    .mediaLoadTimeoutMs(extras.getInt(TAG_MEDIA_LOAD_TIMEOUT_KEY, builder.mediaLoadTimeoutMs))
                    .maxMediaBitrate(extras.getInt(TAG_MAX_MEDIA_BITRATE_KEY, builder.maxMediaBitrate))
                    .playAdBeforeStartPosition(extras.getBoolean(TAG_PLAY_AD_BEFORE_START_POSITION_KEY, builder.playAdBeforeStartPosition));
            // getDouble would return 0.0 for a missing key, turning "not set" into a zero offset;
            // checking the key first keeps the field null.
            if (extras.containsKey(TAG_PLAY_ADS_AFTER_TIME_SEC)) {
                // only if key exists
                builder.playAdsAfterTimeSec(extras.getDouble(TAG_PLAY_ADS_AFTER_TIME_SEC));
            }
        }
        return builder.get();
    }

    /**
     * Combines the same ten fields as equals, in a fixed order with multiplier 31, counting null
     * fields as 0, so equal objects give equal hashes. A field added to one method must also be
     * added to the other.
     */
    @Override
    public int hashCode() {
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

    /**
     * Requires an exact class match. Util.areEqual compares the two nullable fields null-aware,
     * with Double.equals for playAdsAfterTimeSec; the rest use ==.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        final ImaAdRequest that = (ImaAdRequest) obj;
        return Util.areEqual(this.tagUrl, that.tagUrl)
                && this.stallAdTimeoutMs == that.stallAdTimeoutMs
                && this.scheduleDelayMs == that.scheduleDelayMs
                && this.disableDefaultAdUi == that.disableDefaultAdUi
                && Util.areEqual(this.playAdsAfterTimeSec, that.playAdsAfterTimeSec)
                && this.adPreloadTimeoutMs == that.adPreloadTimeoutMs
                && this.vastLoadTimeoutMs == that.vastLoadTimeoutMs
                && this.mediaLoadTimeoutMs == that.mediaLoadTimeoutMs
                && this.maxMediaBitrate == that.maxMediaBitrate
                && this.playAdBeforeStartPosition == that.playAdBeforeStartPosition;
    }

    /**
     * Setters return this for chaining. get can be called more than once, and each call copies the
     * current values into a new ImaAdRequest.
     */
    public static final class Builder {

        @Nullable
        private String tagUrl;
        private int stallAdTimeoutMs;
        private long scheduleDelayMs;
        private boolean disableDefaultAdUi;
        @Nullable
        private Double playAdsAfterTimeSec;
        private long adPreloadTimeoutMs;
        private int vastLoadTimeoutMs;
        private int mediaLoadTimeoutMs;
        private int maxMediaBitrate;
        private boolean playAdBeforeStartPosition;

        /**
         * Most defaults come from the public constants. adPreloadTimeoutMs, maxMediaBitrate and
         * playAdBeforeStartPosition are set from literals here. fromAdRequest uses these values as
         * fallbacks for missing keys.
         */
        public Builder() {
            this.tagUrl = null;
            this.stallAdTimeoutMs = DEFAULT_STALL_AD_TIMEOUT_MS;
            this.scheduleDelayMs = SCHEDULE_DELAY_DEFAULT_MS;
            this.disableDefaultAdUi = DISABLE_IMA_AD_UI;
            this.playAdsAfterTimeSec = DEFAULT_PLAY_ADS_AFTER_TIME_SEC;
            this.adPreloadTimeoutMs = 10_000L;
            this.vastLoadTimeoutMs = DEFAULT_VAST_LOAD_TIMEOUT_MS;
            this.mediaLoadTimeoutMs = DEFAULT_AD_LOAD_TIMEOUT_MS;
            this.maxMediaBitrate = -1;
            this.playAdBeforeStartPosition = true;
        }

        @NonNull
        public Builder tagUrl(@Nullable String tagUrl) {
            this.tagUrl = tagUrl;
            return this;
        }

        @NonNull
        public Builder stallAdTimeoutMs(int stallAdTimeoutMs) {
            this.stallAdTimeoutMs = stallAdTimeoutMs;
            return this;
        }

        /**
         * Stores the value as given; SCHEDULE_DELAY_MAXIMUM_MS is not applied here.
         */
        @NonNull
        public Builder scheduleDelayMs(long scheduleDelayMs) {
            this.scheduleDelayMs = scheduleDelayMs;
            return this;
        }

        /**
         * The parameter is a primitive, so this can set a value but never clear it back to null; a
         * new Builder is needed for that.
         */
        @NonNull
        public Builder playAdsAfterTimeSec(double playAdsAfterTimeSec) {
            this.playAdsAfterTimeSec = playAdsAfterTimeSec;
            return this;
        }

        @NonNull
        public Builder disableDefaultAdUi(boolean disableDefaultAdUi) {
            this.disableDefaultAdUi = disableDefaultAdUi;
            return this;
        }

        @NonNull
        public Builder adPreloadTimeoutMs(long adPreloadTimeoutMs) {
            this.adPreloadTimeoutMs = adPreloadTimeoutMs;
            return this;
        }

        @NonNull
        public Builder vastLoadTimeoutMs(int vastLoadTimeoutMs) {
            this.vastLoadTimeoutMs = vastLoadTimeoutMs;
            return this;
        }

        @NonNull
        public Builder mediaLoadTimeoutMs(int mediaLoadTimeoutMs) {
            this.mediaLoadTimeoutMs = mediaLoadTimeoutMs;
            return this;
        }

        @NonNull
        public Builder maxMediaBitrate(int maxMediaBitrate) {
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
