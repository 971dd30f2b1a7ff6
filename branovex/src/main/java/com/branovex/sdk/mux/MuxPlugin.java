/*
 * Carries Mux configuration through a player's AnalyticsMetaData by flattening Mux CustomerData
 * and CustomOptions into Bundles inside its extra field. MetadataBuilder and the deprecated
 * createMetadata helpers write those entries. MuxAnalyticsSession reads them back with
 * customerDataFromBundle, customOptionsFromBundle and keepSessionInBackground when a session
 * starts. Every Mux value crosses as a String through the BaseQueryData key set, so only string
 * fields survive the round trip. Registering the plugin hands its environment key and background
 * default to a MuxControllerPlugin, which builds the sessions.
 */
package com.branovex.sdk.mux;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.AnalyticsMetaData;
import com.branovex.android.PlayerSDK;
import com.branovex.android.Plugin;
import com.branovex.logutils.Log;
import com.mux.stats.sdk.core.CustomOptions;
import com.mux.stats.sdk.core.model.BaseQueryData;
import com.mux.stats.sdk.core.model.CustomData;
import com.mux.stats.sdk.core.model.CustomerData;
import com.mux.stats.sdk.core.model.CustomerPlayerData;
import com.mux.stats.sdk.core.model.CustomerVideoData;
import com.mux.stats.sdk.core.model.CustomerViewData;

import java.util.Objects;

import org.json.JSONArray;

/**
 * Since Mux uses a CustomerData object for collecting metadata, we're simply
 * taking over these fields into the {@link AnalyticsMetaData#extra} field.
 *
 *
 * MetaData is represented by Android Bundles in a single bundle.
 */
public class MuxPlugin extends Plugin {

    private static final String TAG = "MuxPlugin";

    /**
     * The bundle contains the {@link com.mux.stats.sdk.core.model.CustomerData}
     */
    static final String EXTRA_MUX_CUSTOMER_DATA = "EXTRA_MUX_CUSTOMER_DATA";

    /**
     * Key of the nested Bundle that holds serialized CustomOptions, read at session start.
     */
    static final String EXTRA_MUX_CUSTOM_OPTIONS = "EXTRA_MUX_CUSTOM_OPTIONS";

    /**
     * Key of a boolean that overrides the plugin's background default for one stream.
     */
    static final String EXTRA_MUX_KEEP_SESSION_IN_BACKGROUND = "EXTRA_MUX_KEEP_SESSION_IN_BACKGROUND";


    /**
     * First of four keys for the nested Bundles inside the customer data Bundle, one per
     * sub-object of CustomerData.
     */
    private static final String EXTRA_MUX_CUSTOMER_VIDEO_DATA = "EXTRA_MUX_CUSTOMER_VIDEO_DATA";

    private static final String EXTRA_MUX_CUSTOMER_PLAYER_DATA = "EXTRA_MUX_CUSTOMER_PLAYER_DATA";

    private static final String EXTRA_MUX_CUSTOMER_VIEW_DATA = "EXTRA_MUX_CUSTOMER_VIEW_DATA";

    private static final String EXTRA_MUX_CUSTOM_DATA = "EXTRA_MUX_CUSTOM_DATA";


    /**
     * The only CustomOptions field carried across; any other option is lost in the bundle form.
     */
    private static final String CUSTOM_OPTIONS_BEACON_DOMAIN = "CustomOptions_beaconDomain";


    /**
     * May be null; each stream's metadata must then supply the environment key.
     */
    private final String environmentKey;
    private final boolean keepSessionInBackground;


    /**
     * Same as MuxPlugin(null): no environment key, and sessions end when stopped.
     */
    public MuxPlugin() {
        this(null);
    }

    /**
     * Creates a MuxPlugin that registers a MuxControllerPlugin to create analytics sessions.
     *
     * @param environmentKey The video env key
     */
    public MuxPlugin(@Nullable final String environmentKey) {
        this.environmentKey = environmentKey;
        // Background keeping is off unless the deprecated constructor or per-stream metadata turns
        // it on.
        this.keepSessionInBackground = false;
    }

    /**
     * Creates a MuxPlugin that registers a MuxControllerPlugin to create analytics sessions.
     *
     * @param environmentKey            The video env key
     * @param keepSessionInBackground   If set to true, the Mux session will not be ended when the app goes to the
     *                                  background but will simply be paused. The session will automatically resume when
     *                                  the user comes back to the app.
     *
     * @deprecated use constructor {@link #MuxPlugin(String)} for most use cases.
     */
    @Deprecated
    public MuxPlugin(@Nullable final String environmentKey, final boolean keepSessionInBackground) {
        this.environmentKey = environmentKey;
        this.keepSessionInBackground = keepSessionInBackground;
    }

    /**
     * Each session made by the registered controller plugin receives these two values as its
     * defaults.
     */
    protected void register() {
        Log.i(TAG, "Mux Plugin registered");
        PlayerSDK.register(new MuxControllerPlugin(
                environmentKey,
                keepSessionInBackground
        ));
    }

    @NonNull
    @Override
    public String getId() {
        return "mux";
    }


    /**
     * Creates an {@link AnalyticsMetaData} object to be used with this plugin instance
     * to attach meta data to a stream.
     *
     * @param isLiveStream         If this is a live stream
     * @param assetId              the assets media id
     * @param customerData         the Mux customer data
     * @param customOptions        the Mux custom options
     * @param analyticsMetaData    optional AnalyticsMetaData that is filled and returned instead of a new object.
     *                             This also allows to add extra and durationSeconds values.
     * @return the metadata object to attach to a stream
     * @deprecated Use {@link MetadataBuilder} for most implementations.
     * This method exists only to preserve backwards compatibility. For a description of these values see {@link MetadataBuilder}.
     */
    @Deprecated
    public static AnalyticsMetaData createMetadata(boolean isLiveStream,
                                                   @NonNull String assetId,
                                                   @NonNull CustomerData customerData,
                                                   @Nullable CustomOptions customOptions,
                                                   @Nullable AnalyticsMetaData analyticsMetaData) {

        // When analyticsMetaData is given, it is filled in place and returned; its existing extra
        // entries are kept and isLiveStream and assetId are ignored. A null customOptions leaves
        // any stored options untouched, unlike MetadataBuilder.customOptions(null), which removes
        // them.
        final MetadataBuilder metadataBuilder = analyticsMetaData == null ? new MetadataBuilder(isLiveStream, assetId)
                : new MetadataBuilder(analyticsMetaData);

        metadataBuilder.customerData(customerData);
        if (customOptions != null) {
            metadataBuilder.customOptions(customOptions);
        }
        return metadataBuilder.get();
    }

    /**
     * Creates a new {@link AnalyticsMetaData} object to be used with this plugin instance
     * to attach meta data to a stream.
     *
     * @param live    if this is a live stream
     * @param videoId the assets media id
     * @return a new metadata object to attach to a stream
     * @deprecated Use {@link MetadataBuilder} for most implementations.
     * This method exists only to preserve backwards compatibility.
     */
    @Deprecated
    public static AnalyticsMetaData createMetadata(boolean live,
                                                   @NonNull String videoId,
                                                   @Nullable CustomerVideoData customerVideoData,
                                                   @Nullable CustomerPlayerData customerPlayerData,
                                                   @Nullable CustomerViewData customerViewData) {
        // Null sub-objects are allowed; customerDataToBundle then stores empty nested Bundles for
        // them.
        CustomerData customerData = new CustomerData();
        customerData.setCustomerVideoData(customerVideoData);
        customerData.setCustomerPlayerData(customerPlayerData);
        customerData.setCustomerViewData(customerViewData);
        return new MetadataBuilder(live, videoId)
                .customerData(customerData)
                .get();
    }

    /**
     * Allows to create a new {@link AnalyticsMetaData} object with
     * custom Mux data.
     */
    public final static class MetadataBuilder {


        /**
         * The object being filled. get returns this same instance, so builder calls made after get
         * still change it.
         */
        @NonNull
        private final AnalyticsMetaData analyticsMetaData;

        public MetadataBuilder(boolean live, @NonNull String videoId) {
            this(new AnalyticsMetaData(live, videoId));
        }

        public MetadataBuilder(@NonNull AnalyticsMetaData analyticsMetaData) {
            // Fails fast with a NullPointerException on null, rather than at the first write.
            this.analyticsMetaData = Objects.requireNonNull(analyticsMetaData, "AnalyticsMetaData must not be null");
        }

        /**
         * Serializes right away, so later changes to the passed CustomerData are not seen. A
         * second call replaces the earlier entry.
         */
        @NonNull
        public MetadataBuilder customerData(@NonNull CustomerData customerData) {
            Objects.requireNonNull(customerData, "CustomerData must not be null");
            this.analyticsMetaData.extra.putBundle(EXTRA_MUX_CUSTOMER_DATA, customerDataToBundle(customerData));
            return this;
        }

        /**
         * A null argument clears options set earlier, so the session falls back to a freshly
         * constructed CustomOptions.
         */
        @NonNull
        public MetadataBuilder customOptions(@Nullable CustomOptions customOptions) {
            if (customOptions != null) {
                 this.analyticsMetaData.extra.putBundle(EXTRA_MUX_CUSTOM_OPTIONS, customOptionsToBundle(customOptions));
            } else {
                analyticsMetaData.extra.remove(EXTRA_MUX_CUSTOM_OPTIONS);
            }
            return this;
        }

        /**
         * If set to true, the Mux session will not be ended when the app goes to the background but will
         * simply be paused. The session will automatically resume when the user comes back to the app.
         *
         * @param value whether the session is kept in background
         * @return This builder
         */
        @NonNull
        public MetadataBuilder keepSessionInBackground(boolean value) {
            // Stored even when false, so an explicit false overrides a plugin default of true.
            this.analyticsMetaData.extra.putBoolean(EXTRA_MUX_KEEP_SESSION_IN_BACKGROUND, value);
            return this;
        }

        @NonNull
        public AnalyticsMetaData get() {
            return this.analyticsMetaData;
        }
    }

    /**
     * Example: with a plugin default of true, no entry in extra gives true, while an entry of
     * false gives false. Whether the key is present, not its value, decides if the default
     * applies.
     */
    static boolean keepSessionInBackground(@NonNull AnalyticsMetaData analyticsMetaData, boolean defaultValue) {
        if (!analyticsMetaData.extra.containsKey(EXTRA_MUX_KEEP_SESSION_IN_BACKGROUND)) {
            return defaultValue;
        } else {
            return analyticsMetaData.extra.getBoolean(EXTRA_MUX_KEEP_SESSION_IN_BACKGROUND);
        }
    }

    /**
     * Copies every key of the query data as a String via data.get, and null keys are skipped. A
     * null data yields an empty Bundle, never null.
     */
    @NonNull
    static Bundle toBundle(@Nullable BaseQueryData data) {
        final Bundle bundle = new Bundle();

        if (data != null) {
            final JSONArray keys = data.keys();
            final int keyCount = keys.length();
            for (int i = 0; i < keyCount; i++) {
                final String key = (String) keys.opt(i);
                if (key != null) {
                    bundle.putString(key, data.get(key));
                }
            }
        }
        return bundle;
    }

    /**
     * Only String values are copied, so nested Bundle entries in the same Bundle are skipped. A
     * null Bundle leaves queryData unchanged.
     */
    private static void fillQueryDataWithBundle(@NonNull BaseQueryData queryData, @Nullable Bundle bundle) {
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                final Object value = bundle.get(key);
                if (value instanceof String) {
                    queryData.put(key, (String) value);
                }
            }
        }
    }

    /*
     * Every key in the CustomerData is stored into 1st level as String
     * Additionally the String values of the nested data objects are stored inside their own Bundle:
     * CustomerViewData, CustomerPlayerData, CustomerVideoData, CustomData
     *
     * Example:
     *
     *   CustomerData {
     *      CustomerViewData viewData {
     *          viewData_key : "viewDataValue"
     *      },
     *      String data {
     *          key: "value"
     *      }
     *   }
     *
     *   Bundle {
     *       Bundle EXTRA_MUX_CUSTOMER_VIEW_DATA {
     *          viewData_key: "viewDataValue"
     *       },
     *       String key: "value",
     *   }
     *
     */

    @Nullable
    static Bundle customerDataToBundle(@Nullable CustomerData customerData) {
        // Null nested objects become empty Bundles because toBundle never returns null. All four
        // nested keys are therefore always present in the result.
        if (customerData == null) {
            return null;
        }
        final Bundle bundle = toBundle(customerData);
        // Each sub-object gets its own key so its fields stay apart from the top-level String
        // keys, which may share names.
        bundle.putBundle(EXTRA_MUX_CUSTOMER_VIEW_DATA, toBundle(customerData.getCustomerViewData()));
        bundle.putBundle(EXTRA_MUX_CUSTOMER_PLAYER_DATA, toBundle(customerData.getCustomerPlayerData()));
        bundle.putBundle(EXTRA_MUX_CUSTOMER_VIDEO_DATA, toBundle(customerData.getCustomerVideoData()));
        bundle.putBundle(EXTRA_MUX_CUSTOM_DATA, toBundle(customerData.getCustomData()));
        return bundle;
    }

    /**
     * Always returns a CustomerData, which is empty when bundle is null. A sub-object is created
     * only when its nested key is present; in a Bundle made by customerDataToBundle all four keys
     * are present, even for empty sub-objects.
     */
    @NonNull
    static CustomerData customerDataFromBundle(@Nullable Bundle bundle) {
        final CustomerData customerData = new CustomerData();

        if (bundle != null) {
            if (bundle.containsKey(EXTRA_MUX_CUSTOMER_VIEW_DATA)) {
                final CustomerViewData viewData = new CustomerViewData();
                fillQueryDataWithBundle(viewData, bundle.getBundle(EXTRA_MUX_CUSTOMER_VIEW_DATA));
                customerData.setCustomerViewData(viewData);
            }
            if (bundle.containsKey(EXTRA_MUX_CUSTOMER_PLAYER_DATA)) {
                final CustomerPlayerData playerData = new CustomerPlayerData();
                fillQueryDataWithBundle(playerData, bundle.getBundle(EXTRA_MUX_CUSTOMER_PLAYER_DATA));
                customerData.setCustomerPlayerData(playerData);
            }
            if (bundle.containsKey(EXTRA_MUX_CUSTOMER_VIDEO_DATA)) {
                final CustomerVideoData videoData = new CustomerVideoData();
                fillQueryDataWithBundle(videoData, bundle.getBundle(EXTRA_MUX_CUSTOMER_VIDEO_DATA));
                customerData.setCustomerVideoData(videoData);
            }
            if (bundle.containsKey(EXTRA_MUX_CUSTOM_DATA)) {
                final CustomData customData = new CustomData();
                fillQueryDataWithBundle(customData, bundle.getBundle(EXTRA_MUX_CUSTOM_DATA));
                customerData.setCustomData(customData);
            }
            // Reads the top-level String entries; the four nested Bundles are not Strings and are
            // skipped here.
            fillQueryDataWithBundle(customerData, bundle);
        }
        return customerData;
    }

    /**
     * Returns null for null options, otherwise a Bundle holding only the beacon collection domain,
     * which may itself be a null String.
     */
    @Nullable
    static Bundle customOptionsToBundle(@Nullable CustomOptions customOptions) {
        if (customOptions == null) {
            return null;
        }
        final Bundle bundle = new Bundle();
        bundle.putString(CUSTOM_OPTIONS_BEACON_DOMAIN, customOptions.getBeaconCollectionDomain());
        return bundle;
    }

    /**
     * Always returns a CustomOptions. The domain is set only when its key exists, so a missing key
     * leaves the freshly constructed object unchanged.
     */
    @NonNull
    static CustomOptions customOptionsFromBundle(@Nullable Bundle bundle) {
        final CustomOptions customOptions = new CustomOptions();
        if (bundle != null) {
            if (bundle.containsKey(CUSTOM_OPTIONS_BEACON_DOMAIN)) {
                customOptions.setBeaconCollectionDomain(bundle.getString(CUSTOM_OPTIONS_BEACON_DOMAIN));
            }
        }

        return customOptions;
    }


}
