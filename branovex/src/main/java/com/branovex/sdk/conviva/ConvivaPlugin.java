/*
 * Plugs Conviva analytics into the player SDK. register adds a per-player controller plugin, and
 * init starts the Conviva library with the customer key plus any settings and device info set
 * earlier. onRemotePlay copies Conviva metadata into a remote playback configuration as JSON.
 * Per-playback data travels inside AnalyticsMetaData.extra under the EXTRA_* keys;
 * MetadataBuilder, or the deprecated createMetadata helpers that wrap it, writes it, and
 * getBitrateReporting and onRemotePlay read it back. setSettings and setDeviceInfo take effect
 * only if called before init, and setEnabled only before register.
 */
package com.branovex.sdk.conviva;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.AnalyticsMetaData;
import com.branovex.android.PlayerSDK;
import com.branovex.android.Plugin;
import com.branovex.android.utils.DataUtils;
import com.branovex.logutils.Log;
import com.conviva.sdk.ConvivaAnalytics;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This plugin reports playback analytics to Conviva.
 * To use Conviva the customer key of your account needs to be provided.
 */
public class ConvivaPlugin extends Plugin {

    private static final String TAG = "ConvivaPlugin";

    /**
     * The key actually stored in the extra bundle is this string value, not the constant's name,
     * and both MetadataBuilder and onRemotePlay look it up through the constant.
     */
    static final String EXTRA_CONVIVA_METADATA_BUNDLE = "EXTRA_CONVIVA_TOKEN";

    static final String EXTRA_CONVIVA_CUSTOM_TAGS = "EXTRA_CONVIVA_CUSTOM_TAGS";

    static final String EXTRA_CONVIVA_AD_TAGS = "EXTRA_CONVIVA_AD_TAGS";

    static final String EXTRA_CONVIVA_BITRATE_REPORTING = "EXTRA_CONVIVA_BITRATE_REPORTING";

    /**
     * Passed to ConvivaAnalytics.init when set, and onRemotePlay reads its "gatewayUrl" entry. The
     * caller's map is kept by reference, so later changes to it are seen here.
     */
    @Nullable
    private Map<String, Object> settings;

    /**
     * Applied to Conviva right after init, and onRemotePlay reads its "deviceType" and
     * "deviceBrand" entries.
     */
    @Nullable
    private Map<String, Object> deviceInfo;

    @NonNull
    private final String convivaCustomerKey;

    /**
     * Checked only in register, so changing it after registration leaves an already added
     * controller plugin in place.
     */
    private boolean enabled = true;

    public ConvivaPlugin(@NonNull String convivaCustomerKey) {
        this.convivaCustomerKey = convivaCustomerKey;
    }

    /**
     * Used to configure what bitrate is reported
     */
    public enum BitrateReporting {
        /**
         * Each constant selects which of the two bitrates combine adds. VIDEO_AUDIO is the default
         * whenever none is configured.
         */
        VIDEO_AUDIO(true, true),
        VIDEO_ONLY(true, false),
        AUDIO_ONLY(false, true),
        NOTHING(false, false);

        final boolean includeVideo;
        final boolean includeAudio;

        BitrateReporting(boolean includeVideo, boolean includeAudio) {
            this.includeVideo = includeVideo;
            this.includeAudio = includeAudio;
        }

        /**
         * A bitrate of -1 is treated as 0 before summing. For example, VIDEO_ONLY with audio
         * 128000 and video -1 gives 0, and VIDEO_AUDIO with audio 128000 and video 2000000 gives
         * 2128000. NOTHING always returns 0. The argument order is audio first, then video.
         */
        int combine(int audioBitrate, int videoBitrate) {
            if (audioBitrate == -1) {
                audioBitrate = 0;
            }
            if (videoBitrate == -1) {
                videoBitrate = 0;
            }
            int result = 0;
            if (includeAudio) {
                result += audioBitrate;
            }
            if (includeVideo) {
                result += videoBitrate;
            }
            return result;
        }

    }

    @Override
    protected void register() {
        // When disabled, no controller plugin is registered, so playback is not reported.
        if (!enabled) {
            return;
        }
        Log.d(TAG, "Registered ConvivaPlugin");
        PlayerSDK.register(new ConvivaControllerPlugin());
    }


    @Override
    public void init(Context context) {
        // Settings and device info must already be set when init runs, and device info is applied
        // only after the library is initialised.
        if (settings != null) {
            ConvivaAnalytics.init(context, convivaCustomerKey, settings);
        } else {
            ConvivaAnalytics.init(context, convivaCustomerKey);
        }
        if (deviceInfo != null) {
            ConvivaAnalytics.setDeviceInfo(deviceInfo);
        }
    }


    @NonNull
    @Override
    public String getId() {
        return "conviva";
    }

    /**
     * Set the Conviva settings.
     *
     * @param settings Map in the key=>value form
     */
    public void setSettings(@NonNull Map<String, Object> settings) {
        this.settings = settings;
    }


    /**
     * Set the Conviva device information.
     *
     * @param deviceInfo Map in the key=>value form
     */
    public void setDeviceInfo(@NonNull Map<String, Object> deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * Can be used to enable/disable plugin.
     * <br>
     * Setting should happen before registering plugin.
     * When set to false, plugin's sub-plugin components will not be added to plugins array and
     * will not do anything at all.
     * <br>
     * Default is true (enabled)
     *
     * @param enabled whether the plugin is enabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Builds an AnalyticsMetaData with Conviva entries in its extra bundle. Every setter writes
     * straight into the wrapped object, so a builder made from an existing AnalyticsMetaData
     * changes that object in place.
     */
    public static final class MetadataBuilder {


        @NonNull
        private final AnalyticsMetaData analyticsMetaData;

        /**
         * Constructs a MetaDataBuilder from values
         *
         * @param live    true if streaming content is live
         * @param assetId the asset id of the stream
         */
        public MetadataBuilder(boolean live, @NonNull String assetId) {
            this(new AnalyticsMetaData(live, assetId));
        }

        /**
         * Creates a MetaDataBuilder from an existing AnalyticsMetaData object
         *
         * @param analyticsMetaData the base metaData object
         */
        public MetadataBuilder(@NonNull AnalyticsMetaData analyticsMetaData) {
            this.analyticsMetaData = analyticsMetaData;
            // Should do null check just to make sure we don't create a new instance / or override an existing one
            if (analyticsMetaData.extra.getBundle(EXTRA_CONVIVA_METADATA_BUNDLE) == null) {
                analyticsMetaData.extra.putBundle(EXTRA_CONVIVA_METADATA_BUNDLE, new Bundle());
            }
        }

        /**
         * Adds a viewer id to the meta data.
         *
         * @param viewerId The viewer id to be set.
         * @return this builder
         */
        @NonNull
        public MetadataBuilder viewerId(@Nullable String viewerId) {
            // The id reaches the content metadata bundle only when get is called.
            analyticsMetaData.viewerId = viewerId;
            return this;
        }

        /**
         * Copies the content meta data bundle.
         *
         * @param contentMetadata the content meta data to copy
         * @return this builder
         */
        @NonNull
        public MetadataBuilder contentMetadata(@NonNull Bundle contentMetadata) {
            // Replaces any existing content metadata with a copy, so later changes to the caller's
            // bundle are not seen. A viewer id synced earlier is dropped until get runs again.
            analyticsMetaData.extra.putBundle(EXTRA_CONVIVA_METADATA_BUNDLE, new Bundle(contentMetadata));
            return this;
        }

        /**
         * Adds a bundle with custom tags.
         *
         * @param customTags A bundle with key value pairs for the custom tags
         * @return this builder
         */
        @NonNull
        public MetadataBuilder customTags(@Nullable Bundle customTags) {
            // Passing null removes custom tags set earlier instead of storing null.
            putOrRemoveBundle(EXTRA_CONVIVA_CUSTOM_TAGS, customTags);
            return this;
        }

        /**
         * Adds a bundle with ad tags.
         *
         * @param adTags A bundle with key value pairs for ad tags
         * @return this builder
         */
        @NonNull
        public MetadataBuilder adTags(@Nullable Bundle adTags) {
            putOrRemoveBundle(EXTRA_CONVIVA_AD_TAGS, adTags);
            return this;
        }

        /**
         * Adds a bitrate reporting settings. By default {@link BitrateReporting#VIDEO_AUDIO} is used.
         *
         * @param reporting The reporting configuration
         * @return this builder
         */
        @NonNull
        public MetadataBuilder bitrateReporting(@NonNull BitrateReporting reporting) {
            // Stored as the constant's name and read back by getBitrateReporting through valueOf.
            analyticsMetaData.extra.putString(EXTRA_CONVIVA_BITRATE_REPORTING, reporting.name());
            return this;
        }

        /**
         * Returns the {@link AnalyticsMetaData}
         *
         * @return the built meta data
         */
        @NonNull
        public AnalyticsMetaData get() {
            // Call this last, because the viewer id is synced into the content metadata only here.
            synchronizeContentMetadata();
            return analyticsMetaData;
        }

        /**
         * Synchronizes the conviva viewer id to the content metadata bundle
         */
        private void synchronizeContentMetadata() {
            // Falls back to a new bundle if the entry is missing. A null viewer id leaves any
            // earlier "Conviva.viewerId" entry in place rather than removing it.
            Bundle ctMetaData = analyticsMetaData.extra.getBundle(EXTRA_CONVIVA_METADATA_BUNDLE);
            if (ctMetaData == null) {
                ctMetaData = new Bundle();
            }
            if (analyticsMetaData.viewerId != null) {
                ctMetaData.putString("Conviva.viewerId", analyticsMetaData.viewerId);
            }
            analyticsMetaData.extra.putBundle(EXTRA_CONVIVA_METADATA_BUNDLE, ctMetaData);
        }

        /**
         * A copy is stored, so later changes to the caller's bundle do not reach the metadata.
         */
        private void putOrRemoveBundle(@NonNull String key, @Nullable Bundle bundle) {
            if (bundle != null) {
                analyticsMetaData.extra.putBundle(key, new Bundle(bundle));
            } else {
                analyticsMetaData.extra.remove(key);
            }
        }
    }


    /**
     * Used to create the Conviva specific metadata tag.
     * The meta data values from the Conviva official Docs should be used.
     *
     * @param isLive    true if streaming content is live
     * @param assetId   the assetId/channel id of the stream
     * @param viewerId  the user id. Will be used as the Conviva viewerId
     * @param metaData  the metaData tags
     * @param customTags custom tags which will be reported as Conviva's custom tags
     */
    @Deprecated
    @NonNull
    public static AnalyticsMetaData createMetadata(boolean isLive, @NonNull String assetId, @Nullable String viewerId, @Nullable Bundle metaData, @Nullable Bundle customTags) {
        // Delegates with no ad tags.
        return createMetadata(isLive, assetId, viewerId, metaData, customTags, null);
    }

    /**
     * Used to create the Conviva specific metadata tag.
     * The meta data values from the Conviva official Docs should be used.
     *
     * @param isLive    true if streaming content is live
     * @param assetId   the assetId/channel id of the stream
     * @param viewerId  the user id. Will be used as the Conviva viewerId
     * @param metaData  the metaData tags
     * @param customTags custom tags which will be reported as Conviva's custom tags
     * @param adTags    ad tags that will be included in the conviva ad tags
     * @deprecated {@link MetadataBuilder} class can help to create meta data
     */
    @Deprecated
    @NonNull
    public static AnalyticsMetaData createMetadata(boolean isLive, @NonNull String assetId, @Nullable String viewerId, @Nullable Bundle metaData, @Nullable Bundle customTags, @Nullable Bundle adTags) {
        // A null metadata bundle becomes an empty one, so the content metadata entry is always
        // set.
        if (metaData == null) {
            metaData = new Bundle();
        }
        MetadataBuilder builder = new MetadataBuilder(isLive, assetId)
                .viewerId(viewerId)
                .contentMetadata(metaData);
        if (customTags != null) {
            builder.customTags(customTags);
        }
        if (adTags != null) {
            builder.adTags(adTags);
        }
        return builder.get();
    }


    /**
     * Used to create the Conviva specific metadata tag.
     * It uses the base {@link AnalyticsMetaData} which has additional Analytics info.
     * The meta data values from the Conviva official Docs should be used.
     *
     * @param metaData           the metaData tags
     * @param baseAnalyticsMetaData the base {@link AnalyticsMetaData} which contains additional analytics information
     * @param customTags         custom tags which will be reported as Conviva's custom tags
     * @deprecated {@link MetadataBuilder} class can help to create meta data
     */
    @Deprecated
    @NonNull
    public static AnalyticsMetaData createMetadata(@NonNull Bundle metaData, @NonNull AnalyticsMetaData baseAnalyticsMetaData, @Nullable Bundle customTags) {
        return createMetadata(metaData, baseAnalyticsMetaData, customTags, null);
    }


    /**
     * Used to create the Conviva specific metadata tag.
     * It uses the base {@link AnalyticsMetaData} which has additional Analytics info.
     * The meta data values from the Conviva official Docs should be used.
     *
     * @param metaData           the metaData tags
     * @param baseAnalyticsMetaData the base {@link AnalyticsMetaData} which contains additional analytics information
     * @param customTags         custom tags which will be reported as Conviva's custom tags
     * @param adTags             ad tags that will be included in the conviva ad tags
     * @deprecated {@link MetadataBuilder} class can help to create meta data
     */
    @Deprecated
    @NonNull
    public static AnalyticsMetaData createMetadata(@NonNull Bundle metaData, @NonNull AnalyticsMetaData baseAnalyticsMetaData, @Nullable Bundle customTags, @Nullable Bundle adTags) {
        // Wraps and changes baseAnalyticsMetaData itself, so the returned object is that same
        // instance.
        MetadataBuilder builder = new MetadataBuilder(baseAnalyticsMetaData)
                .contentMetadata(metaData);
        // Null tags are skipped rather than passed on, so tags already in the base metadata stay,
        // whereas the builder setters would remove them.
        if (customTags != null) {
            builder.customTags(customTags);
        }
        if (adTags != null) {
            builder.adTags(adTags);
        }
        return builder.get();
    }


    /**
     * Returns the configured bitrate reporting settings
     *
     * @return the configured setting, {@link BitrateReporting#VIDEO_AUDIO} if none is set
     */
    @NonNull
    static BitrateReporting getBitrateReporting(@NonNull AnalyticsMetaData metaData) {
        // A missing value yields VIDEO_AUDIO. valueOf throws IllegalArgumentException if the
        // stored string is not a constant name.
        String value = metaData.extra.getString(EXTRA_CONVIVA_BITRATE_REPORTING);
        if (value != null) {
            return BitrateReporting.valueOf(value);
        } else {
            return BitrateReporting.VIDEO_AUDIO;
        }
    }

    @Override
    public void onRemotePlay(@NonNull Bundle analyticsConfiguration, @NonNull JSONObject remotePlayConfig) {
        // Without this metadata or its Conviva content bundle, remotePlayConfig is left unchanged.
        AnalyticsMetaData metaData = analyticsConfiguration.getParcelable("INTENT_ANALYTICS_DATA");
        if (metaData != null) {
            Bundle tokenBundle = metaData.extra.getParcelable(EXTRA_CONVIVA_METADATA_BUNDLE);
            // Works on a copy so the keys added below do not alter the metadata used for local
            // playback.
            Bundle tokenCopy = tokenBundle != null ? new Bundle(tokenBundle) : null;
            if (tokenCopy != null) {
                Bundle customTags = metaData.extra.getBundle(EXTRA_CONVIVA_CUSTOM_TAGS);
                if (customTags != null) {
                    tokenCopy.putBundle("customTags", customTags);
                }
                // With a null target the source bundle is also the target, so each call copies a
                // value to a second key in tokenCopy. For example, "Conviva.viewerId" = "u1" also
                // produces "viewerId" = "u1", and the original key stays.
                mapConvivaMetadata(tokenCopy, null, "Conviva.viewerId", "viewerId");
                mapConvivaMetadata(tokenCopy, null, "Conviva.defaultResource", "defaultResource");
                mapConvivaMetadata(tokenCopy, null, "Conviva.playerName", "playerName");
                // The customer key and the gateway and device fields come from the registered
                // plugin instance. If none is registered they are left out.
                ConvivaPlugin plugin = PlayerSDK.getPlugin(ConvivaPlugin.class);
                if (plugin != null) {
                    tokenCopy.putString("customerKey", plugin.convivaCustomerKey);
                    if (plugin.settings != null) {
                        // Only String values are copied, and entries of other types are skipped.
                        mapConvivaMetadata(plugin.settings, tokenCopy, "gatewayUrl", "serviceUrl");
                    }
                    if (plugin.deviceInfo != null) {
                        mapConvivaMetadata(plugin.deviceInfo, tokenCopy, "deviceType", "deviceType");
                        mapConvivaMetadata(plugin.deviceInfo, tokenCopy, "deviceBrand", "deviceBrand");
                    }
                }
                try {
                    // The copied bundle is converted to JSON under "conviva". A JSONException is
                    // only logged, leaving remotePlayConfig without that entry.
                    remotePlayConfig.put("conviva", DataUtils.bundleToJSON(tokenCopy));
                } catch (JSONException e) {
                    Log.e(TAG, "Couldn't map info for remote session: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Copies a String entry from a settings map into the bundle under a new name. Missing keys and
     * non-String values are ignored.
     */
    private static void mapConvivaMetadata(@NonNull Map<String, Object> source, @NonNull Bundle target, @NonNull String sourceName, @NonNull String targetName) {
        Object obj = source.get(sourceName);
        if (obj instanceof String) {
            target.putString(targetName, (String) obj);
        }
    }

    private static void mapConvivaMetadata(@NonNull Bundle source, @Nullable Bundle target, @NonNull String sourceName, @NonNull String targetName) {
        if (target == null) {
            target = source;
        }
        // getString yields null for a missing key, and nothing is written in that case.
        String val = source.getString(sourceName);
        if (val != null) {
            target.putString(targetName, val);
        }
    }

}
