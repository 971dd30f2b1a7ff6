/*
 * Registers IMA as a client ad provider with Adverts and builds a loader for each ad request. A
 * request recognised as a stream request gets an ImaStreamLoader, and any other request gets an
 * ImaAdsLoader. The SDK settings and the default playAdsAfterTimeSec held here are read only when
 * a loader is created, so later changes affect only loaders created afterwards. The end-of-content
 * threshold is static and stored in the process-wide ExoConfiguration, shared by every plugin
 * instance.
 */
package com.branovex.sdk.ima;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;

import com.branovex.android.Plugin;
import com.branovex.android.adverts.AdLoader;
import com.branovex.android.adverts.AdRequest;
import com.branovex.android.adverts.Adverts;
import com.branovex.android.adverts.ClientAdProvider;
import com.branovex.logutils.Log;
import com.branovex.media3.common.util.Assertions;
import com.branovex.media3.common.util.UnstableApi;
import com.branovex.media3.exoplayer.ExoConfiguration;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;

@OptIn(markerClass = UnstableApi.class)
public class ImaPlugin extends Plugin implements ClientAdProvider {
    private static final String TAG = "ImaPlugin";

    /**
     * Value that disables the end of content threshold.
     */
    public static final long DISABLE_THRESHOLD_END_OF_CONTENT_MS = -9223372036854775807L;
    /**
     * Returned by the getter only while the shared configuration value is still null.
     */
    private static final long DEFAULT_THRESHOLD_END_OF_CONTENT_MS = 5_000;

    static final String PROVIDER_NAME = "IMA";

    // Plugin enabled state.
    private boolean enabled = true;

    @Nullable
    private ImaSdkSettings imaSdkSettings;

    /**
     * Plugin-wide default for {@code playAdsAfterTime} forwarded to the IMA ads loader.
     * Can be overridden per-request via {@link ImaAdRequest#playAdsAfterTimeSec}.
     */
    @Nullable
    private Double defaultPlayAdsAfterTimeSec;

    public ImaPlugin() {
        // Because the threshold is static, creating any ImaPlugin resets it to disabled and
        // overwrites a value set earlier.
        setThresholdEndOfContentMs(DISABLE_THRESHOLD_END_OF_CONTENT_MS);
    }

    @Override
    protected void register() {
        Log.i(TAG, "Plugin registered: " + PROVIDER_NAME);
        // Add this plugin to the Adverts list.
        Adverts.addProvider(this);
    }

    @NonNull
    @Override
    public String getId() {
        // Must be unique identifier
        return "ima";
    }

    /**
     * Create the AdLoader instance for Ad playback management.
     */
    @Nullable
    @Override
    public AdLoader createAdLoader(@Nullable AdRequest request) {
        if (!enabled) {
            return null;
        }
        if (request != null) {
            // A null conversion result means the request is not a stream request, so it falls back
            // to the regular ads loader.
            ImaStreamRequest streamRequest = ImaStreamRequest.fromAdRequest(request);
            if (streamRequest != null) {
                return new ImaStreamLoader(streamRequest, imaSdkSettings);
            }
        }
        ImaAdRequest adRequest = ImaAdRequest.fromAdRequest(request);
        // The current settings and default are captured here. Calling the setters later does not
        // change this loader.
        return new ImaAdsLoader(adRequest, imaSdkSettings, defaultPlayAdsAfterTimeSec);
    }

    @NonNull
    @Override
    public String getName() {
        return PROVIDER_NAME;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @param imaSdkSettings the {@link ImaSdkSettings} to use for ad playback.
     */
    public void setImaSdkSettings(@Nullable ImaSdkSettings imaSdkSettings) {
        this.imaSdkSettings = imaSdkSettings;
    }

    /**
     * @return the currently set {@link ImaSdkSettings}.
     */
    @Nullable
    public ImaSdkSettings getImaSdkSettings() {
        return imaSdkSettings;
    }

    /**
     * Sets the default {@code playAdsAfterTime} duration forwarded to the IMA ads loader.
     * <p>
     * Can be overridden per-request via {@link ImaAdRequest#playAdsAfterTimeSec}.
     * Pass {@code null} to not apply any override.
     *
     * @param seconds the allowance in seconds, or {@code null}
     */
    public void setDefaultPlayAdsAfterTimeSec(@Nullable Double seconds) {
        this.defaultPlayAdsAfterTimeSec = seconds;
    }

    /**
     * Returns the default {@code playAdsAfterTime} duration forwarded to the IMA ads loader.
     *
     * @return the allowance in seconds, or {@code null} if not set
     * @see #setDefaultPlayAdsAfterTimeSec
     */
    @Nullable
    public Double getDefaultPlayAdsAfterTimeSec() {
        return defaultPlayAdsAfterTimeSec;
    }

    /**
     * Sets the threshold time in milliseconds before the end of the content.
     * <p>
     * Use {@link ImaPlugin#DISABLE_THRESHOLD_END_OF_CONTENT_MS} constant to disable the threshold.
     *
     * @param thresholdEndOfContentMs threshold time in milliseconds. Value may not be negative
     *                                unless it is {@link ImaPlugin#DISABLE_THRESHOLD_END_OF_CONTENT_MS}.
     * @see ImaPlugin#DISABLE_THRESHOLD_END_OF_CONTENT_MS
     */
    public static void setThresholdEndOfContentMs(long thresholdEndOfContentMs) {
        // Accepts zero or any positive value, plus the disable constant. For example, -1 fails the
        // check and leaves the stored value unchanged.
        Assertions.checkArgument(thresholdEndOfContentMs >= 0
                || thresholdEndOfContentMs == DISABLE_THRESHOLD_END_OF_CONTENT_MS);

        ExoConfiguration.THRESHOLD_END_OF_CONTENT_MS = thresholdEndOfContentMs;
    }

    /**
     * See {@link #setThresholdEndOfContentMs(long)}
     */
    public static long getThresholdEndOfContentMs() {
        // Null means no value has been stored yet, so the 5000 ms default is reported. Any stored
        // value, including the disable constant, is returned as is.
        if (ExoConfiguration.THRESHOLD_END_OF_CONTENT_MS == null) {
            return DEFAULT_THRESHOLD_END_OF_CONTENT_MS;
        } else if (ExoConfiguration.THRESHOLD_END_OF_CONTENT_MS == DISABLE_THRESHOLD_END_OF_CONTENT_MS) {
            return DISABLE_THRESHOLD_END_OF_CONTENT_MS;
        } else {
            return ExoConfiguration.THRESHOLD_END_OF_CONTENT_MS;
        }
    }
}
