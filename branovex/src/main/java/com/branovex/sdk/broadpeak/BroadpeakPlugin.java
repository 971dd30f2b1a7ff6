/*
 * Registers Broadpeak SmartLib support with the player SDK and exposes it as a server-side ad
 * provider. register installs a controller plugin that gives each new PlayerController a
 * BroadpeakComponent while the plugin is enabled. It also adds this object as a server ad
 * provider, whose createAdLoader yields a BroadpeakAdLoader only when the static adTracking flag
 * is set. init starts the SmartLib singleton with the values checked in the constructor.
 * MetadataBuilder writes Broadpeak settings into the extra bundle of AnalyticsMetaData under the
 * keys defined here, and SessionApi reads them back when it creates a streaming session.
 */
package com.branovex.sdk.broadpeak;

import android.content.Context;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.AnalyticsMetaData;
import com.branovex.android.PlayerSDK;
import com.branovex.android.Plugin;
import com.branovex.android.adverts.Adverts;
import com.branovex.android.adverts.ServerAdLoader;
import com.branovex.android.adverts.ServerAdProvider;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerPlugin;
import com.branovex.logutils.Log;

import java.util.HashMap;

import tv.broadpeak.smartlib.SmartLib;

/**
 * Plugin for Broadpeak SmartLib, providing sessions and ad tracking.
 */
public class BroadpeakPlugin extends Plugin implements ServerAdProvider {
    private static final String TAG = "BroadpeakPlugin";

    /**
     * Default Broadpeak domain names, used when none are given.
     */
    private static final String BP_DOMAIN_NAMES_DEFAULT = "*";

    /**
     * Id for the extra of bundle in the {@link com.branovex.analytics.AnalyticsMetaData#extra}
     * containing Broadpeak custom parameters.
     */
    static final String EXTRA_BROADPEAK_CUSTOM_PARAMETERS = "EXTRA_BROADPEAK_CUSTOM_PARAMETERS";
    /**
     * Id for the extra of hashmap in the {@link com.branovex.analytics.AnalyticsMetaData#extra}
     * containing Broadpeak options.
     */
    static final String EXTRA_BROADPEAK_OPTIONS = "EXTRA_BROADPEAK_OPTIONS";
    /**
     * Boolean extra for precaching.
     */
    static final String EXTRA_BROADPEAK_PRECACHE_ENABLED = "EXTRA_BROADPEAK_PRECACHE_ENABLED";
    /**
     * Id for the ad parameters in the bundle of {@link com.branovex.analytics.AnalyticsMetaData#extra}
     */
    static final String EXTRA_BROADPEAK_AD_PARAMETERS = "EXTRA_BROADPEAK_AD_PARAMETERS";

    /**
     * The identifier of the Broadpeak ad provider
     */
    public static final String AD_PROVIDER_NAME = "BROADPEAK";

    /**
     * Number of session start retries after a failed session.
     */
    public static int SESSION_START_RETRIES = 3;

    /**
     * Default value for automatic precaching.
     */
    public static boolean DEFAULT_PRECACHE = true;

    /**
     * If ad tracking is enabled
     */
    public static boolean adTracking = false;

    /**
     * Enables or disables the Plugin
     */
    private boolean enabled;

    @NonNull
    private final String analyticsUrl;
    @Nullable
    private final String nanoCDNHost;
    /**
     * Never null after construction, because a missing value is replaced by the wildcard default
     * before assignment.
     */
    @NonNull
    private final String broadpeakDomainNames;

    /**
     * Creates the Broadpeak plugin that can be added to the {@link PlayerSDK} during start up of
     * your application. The analyticsUrl must not be null.
     *
     * @param analyticsUrl         The url for analytics
     * @param nanoCDNHost          An optional nanoCDN host
     * @param broadpeakDomainNames The Broadpeak domain names, {@code "*"} if null
     */
    public BroadpeakPlugin(@Nullable String analyticsUrl, @Nullable String nanoCDNHost, @Nullable String broadpeakDomainNames) {
        // Fails at construction, so init never hands SmartLib a null analytics URL.
        if (analyticsUrl == null) {
            throw new NullPointerException("Broadpeak's analyticsUrl must not be null.");
        }
        if (broadpeakDomainNames == null) {
            broadpeakDomainNames = BroadpeakPlugin.BP_DOMAIN_NAMES_DEFAULT;
        }
        this.analyticsUrl = analyticsUrl;
        this.nanoCDNHost = nanoCDNHost;
        this.broadpeakDomainNames = broadpeakDomainNames;
        this.enabled = true;
    }

    /**
     * Enables or disables the Broadpeak plugin
     *
     * @param enabled pass {@code false} to disable, {@code true} to enable
     */
    public void setEnabled(boolean enabled) {
        // Read by ControllerPlugin.create each time a controller is created, so the change affects
        // only controllers created afterwards; components that already exist are kept.
        this.enabled = enabled;
    }

    @Override
    protected void register() {
        // Both registrations are needed: the controller plugin supplies the per-player
        // BroadpeakComponent, and the provider registration makes createAdLoader reachable.
        PlayerSDK.register(new ControllerPlugin());
        Adverts.addServerProvider(this);
        Log.i(TAG, "Initialized Broadpeak Plugin");
    }

    /**
     * Inits the Broadpeak plugin.
     *
     * @param context An application context that will be used to init Broadpeak
     */
    @Override
    public void init(Context context) {
        Log.d(TAG, "SmartLib init");
        // The current thread policy is captured before SmartLib.init and restored right after, so
        // any policy change made during init does not outlive this call.
        final StrictMode.ThreadPolicy originalPolicy = StrictMode.getThreadPolicy();
        SmartLib.getInstance().init(context, analyticsUrl, nanoCDNHost, broadpeakDomainNames);
        StrictMode.setThreadPolicy(originalPolicy);
    }

    @Nullable
    @Override
    public ServerAdLoader createAdLoader(@NonNull final PlayerConfig config) {
        // adTracking is read on every call, so it must be set before a config reaches this method;
        // otherwise null means no Broadpeak ad loader for that config.
        if (adTracking) {
            return new BroadpeakAdLoader(config);
        } else {
            return null;
        }
    }

    @Override
    @NonNull
    public String getName() {
        return AD_PROVIDER_NAME;
    }

    @NonNull
    @Override
    public String getId() {
        return "broadpeak";
    }

    /**
     * Creates new AnalyticsMetaData for Broadpeak with the given custom parameters and options.
     *
     * @param live             If the content is a live
     * @param assetId          The asset id
     * @param customParameters Providing the broadpeak custom params. Can be null.
     * @param options          Adding additional options. Can be null.
     * @return the analytics meta data with the given options and custom params
     * @deprecated use {@link MetadataBuilder#MetadataBuilder(boolean, String)}
     */
    @NonNull
    @SuppressWarnings("unused")
    @Deprecated
    public static AnalyticsMetaData createMetadata(boolean live, @NonNull String assetId, @Nullable Bundle customParameters, @Nullable SparseArray<Object> options) {
        // Null arguments are skipped, so their extra keys stay absent and SessionApi skips those
        // settings.
        final MetadataBuilder mdb = new MetadataBuilder(live, assetId);
        if (customParameters != null) {
            mdb.customParameters(customParameters);
        }
        if (options != null) {
            mdb.options(options);
        }
        return mdb.get();
    }


    /**
     * Updates existing AnalyticsMetaData for Broadpeak with the given custom parameters and options.
     *
     * @param metaData         Will be modified with given options and custom params. Must not be null.
     * @param customParameters Providing the broadpeak custom params. Can be null.
     * @param options          Adding additional options. Can be null.
     * @return the analytics meta data with the given options and custom params
     * @deprecated use {@link MetadataBuilder} instead
     */
    @NonNull
    @SuppressWarnings("unused")
    @Deprecated
    public static AnalyticsMetaData createMetadata(@NonNull AnalyticsMetaData metaData, @Nullable Bundle customParameters, @Nullable SparseArray<Object> options) {
        // Modifies the given metaData in place; the returned object is that same instance.
        final MetadataBuilder mdb = new MetadataBuilder(metaData);
        if (customParameters != null) {
            mdb.customParameters(customParameters);
        }
        if (options != null) {
            mdb.options(options);
        }
        return mdb.get();
    }

    /**
     * Helper to build meta data for Broadpeak
     */
    @SuppressWarnings("unused")
    public static final class MetadataBuilder {
        @NonNull
        private final AnalyticsMetaData analyticsMetaData;

        /**
         * Creates the meta data builder.
         *
         * @param metaData The meta data that should be modified. Must not be {@code null}.
         */
        public MetadataBuilder(@NonNull final AnalyticsMetaData metaData) {
            // Keeps the reference, so every builder call changes the caller's metadata and get
            // returns that same object.
            this.analyticsMetaData = metaData;
        }

        /**
         * Creates the meta data builder.
         *
         * @param live    {@code true} if it's a live stream
         * @param assetId the asset id. Must not be {@code null}.
         */
        public MetadataBuilder(boolean live, @NonNull String assetId) {
            this.analyticsMetaData = new AnalyticsMetaData(live, assetId);
        }

        /**
         * Adds the Broadpeak custom parameters.
         *
         * @param customParameters A bundle of custom parameters.
         * @return the builder for further modifications
         */
        @NonNull
        public MetadataBuilder customParameters(@NonNull Bundle customParameters) {
            // SessionApi reads each entry of this bundle with getString and passes it to the
            // session as a custom parameter, so values should be strings.
            analyticsMetaData.extra.putBundle(BroadpeakPlugin.EXTRA_BROADPEAK_CUSTOM_PARAMETERS, customParameters);
            return this;
        }

        /**
         * Adds options to the broadpeak sessions.
         *
         * @param options A sparse array with options to set.
         * @return the builder for further modifications.
         */
        @NonNull
        @SuppressWarnings("WeakerAccess")
        public MetadataBuilder options(@NonNull SparseArray<Object> options) {
            // SparseArray is not Serializable, so entries are copied into a HashMap keyed by
            // option id. For example, {5 -> true, 7 -> "x"} becomes {5=true, 7="x"}. SessionApi
            // later applies only Integer, Boolean and String values from it.
            final HashMap<Integer, Object> hashMapOpts = new HashMap<>(options.size());
            for (int i = 0; i < options.size(); i++) {
                hashMapOpts.put(options.keyAt(i), options.valueAt(i));
            }
            // A later call replaces the earlier map under the same key rather than merging with
            // it.
            analyticsMetaData.extra.putSerializable(BroadpeakPlugin.EXTRA_BROADPEAK_OPTIONS, hashMapOpts);
            return this;
        }

        /**
         * Sets the ad parameters.
         *
         * @param adParameters The bundle with the ad parameters.
         * @return the builder for further modifications.
         */
        @NonNull
        public MetadataBuilder adParameters(@NonNull Bundle adParameters) {
            // Stores a new Bundle built from the given one, so the stored mappings are separate
            // from the caller's bundle; SessionApi skips entries whose getString value is null.
            analyticsMetaData.extra.putBundle(BroadpeakPlugin.EXTRA_BROADPEAK_AD_PARAMETERS, new Bundle(adParameters));
            return this;
        }

        /**
         * Modify the precache.
         *
         * @param enabled {@code true} if precache is enabled or {@code false} if not.
         * @return the builder for further modifications.
         */
        @NonNull
        public MetadataBuilder precache(boolean enabled) {
            // Overrides DEFAULT_PRECACHE for sessions built from this metadata; SessionApi uses
            // the default only when this key is absent.
            analyticsMetaData.extra.putBoolean(BroadpeakPlugin.EXTRA_BROADPEAK_PRECACHE_ENABLED, enabled);
            return this;
        }

        /**
         * @return the meta data for usage in a player configuration.
         */
        @NonNull
        public AnalyticsMetaData get() {
            return analyticsMetaData;
        }
    }


    private class ControllerPlugin implements PlayerControllerPlugin {
        @Nullable
        @Override
        @SuppressWarnings("unchecked")
        public Component create(final PlayerController playerController) {
            // Returning null leaves this controller without a BroadpeakComponent.
            if (!enabled) {
                return null;
            }

            // Each controller gets its own component instance.
            return new BroadpeakComponent(playerController);
        }
    }
}
