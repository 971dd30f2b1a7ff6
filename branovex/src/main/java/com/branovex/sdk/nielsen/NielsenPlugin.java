/*
 * Integrates the Nielsen AppSdk into the player SDK as a plugin. The constructor checks by
 * reflection that AppSdk is on the classpath and fails early if it is not. register() creates a
 * NielsenPlayerControllerPlugin bound to this plugin, copies the current enabled flag into it and
 * registers it with PlayerSDK. createAppSdk hands out an AppSdkWrapper backed by a real AppSdk
 * built from the stored configuration. MetadataBuilder stores channel, content and ad JSON as
 * strings in AnalyticsMetaData extras under the EXTRA_ keys.
 */
package com.branovex.sdk.nielsen;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.AnalyticsMetaData;
import com.branovex.android.PlayerSDK;
import com.branovex.android.Plugin;
import com.branovex.logutils.Log;
import com.nielsen.app.sdk.AppSdk;
import com.nielsen.app.sdk.IAppNotifier;

import org.json.JSONObject;

public class NielsenPlugin extends Plugin {

    private static final String TAG = "NielsenPlugin";

    /**
     * Package-private keys shared with the rest of the package; each value is the JSON object's
     * toString() form, written by MetadataBuilder.putOrRemove.
     */
    static final String EXTRA_NIELSEN_CHANNEL_INFO = "EXTRA_NIELSEN_CHANNEL_INFO";
    static final String EXTRA_NIELSEN_CONTENT_METADATA = "EXTRA_NIELSEN_CONTENT_METADATA";
    static final String EXTRA_NIELSEN_AD_METADATA = "EXTRA_NIELSEN_AD_METADATA";

    private static final String NIELSEN_APP_SDK_CLASS = "com.nielsen.app.sdk.AppSdk";
    private static final String MISSING_NIELSEN_SDK_MESSAGE = "Nielsen AppSdk not found." +
            " The Nielsen plugin does not bundle it, add one of its flavours" +
            " (ad, noad, noid) to your application, i.e. implementation 'com.nielsenappsdk.global:noad:<version>'";

    /**
     * Passed unchanged to every AppSdk that createAppSdk builds.
     */
    private final JSONObject configuration;
    /**
     * Kept here so a setEnabled call made before register() still takes effect, because register()
     * copies it into the new controller plugin.
     */
    private boolean enabled = true;
    /**
     * Null until register() runs, which is why setEnabled checks it before forwarding.
     */
    @Nullable
    private NielsenPlayerControllerPlugin nielsenPlayerControllerPlugin;

    /**
     * @param configuration JSON data for the plugin configuration
     */
    public NielsenPlugin(@NonNull JSONObject configuration) {
        // Checked before the AppSdk.getMeterVersion call below, so a missing dependency surfaces
        // as an IllegalStateException with an install hint rather than a class-loading error.
        if (!isNielsenSdkAvailable()) {
            throw new IllegalStateException(MISSING_NIELSEN_SDK_MESSAGE);
        }

        Log.i(TAG, "Created Nielsen Plugin with Nielsen AppSdk " + AppSdk.getMeterVersion());
        this.configuration = configuration;
    }

    @Override
    protected void register() {
        // Each register() call creates a fresh controller plugin and replaces the previous
        // reference.
        nielsenPlayerControllerPlugin = new NielsenPlayerControllerPlugin(NielsenPlugin.this);
        nielsenPlayerControllerPlugin.setEnabled(enabled);
        PlayerSDK.register(nielsenPlayerControllerPlugin);
    }

    @NonNull
    @Override
    public String getId() {
        return "nielsen";
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (nielsenPlayerControllerPlugin != null) {
            nielsenPlayerControllerPlugin.setEnabled(enabled);
        }
    }

    /**
     * Protected so a subclass can return a different AppSdkWrapper; the default always returns a
     * new AppSdkImpl, so each call creates a separate AppSdk instance.
     */
    @NonNull
    protected NielsenPlugin.AppSdkWrapper createAppSdk(@NonNull Context context) {
        // Repeats the constructor's check, so an override path that reaches here still reports the
        // missing SDK with the same message.
        if (!isNielsenSdkAvailable()) {
            throw new IllegalStateException(MISSING_NIELSEN_SDK_MESSAGE);
        }

        return new NielsenPlugin.AppSdkImpl(context, configuration);
    }

    private static boolean isNielsenSdkAvailable() {
        try {
            // Passing false only locates the class without running its static initializers; it is
            // resolved through this plugin's own class loader.
            Class.forName(NIELSEN_APP_SDK_CLASS, false, NielsenPlugin.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Every setter mutates the same AnalyticsMetaData, and get() returns that instance itself, so
     * setter calls made after get() also change the object already returned.
     */
    public final static class MetadataBuilder {

        @NonNull
        private final AnalyticsMetaData analyticsMetaData;

        public MetadataBuilder(boolean live, @NonNull String assetId) {
            // Creates the metadata from the live flag and asset id; the other constructor lets
            // callers add the Nielsen extras to existing metadata.
            this(new AnalyticsMetaData(live, assetId));
        }

        public MetadataBuilder(@NonNull AnalyticsMetaData analyticsMetaData) {
            this.analyticsMetaData = analyticsMetaData;
        }

        /**
         * The Channel Info associated with this video content and advertising
         *
         * <pre>
         * {
         *     "channelName": "AmericaNewsHQ",
         *     "mediaChannel": "MOBILE",
         *     "sfcode": "NA"
         * }
         * </pre>
         *
         * @return the builder instance
         */
        @NonNull
        public MetadataBuilder channelInfo(@Nullable JSONObject channelInfo) {
            putOrRemove(EXTRA_NIELSEN_CHANNEL_INFO, channelInfo);
            return this;
        }

        /**
         * The Content Metadata associated with this video content
         *
         * <pre>
         * {
         *     "assetid": "Ep 1",
         *     "type": "content",
         *     "title": "The content title",
         *     "airdate": "2008-12-10 00:00:00.0",
         *     "length": "3600",
         *     "title": "The content title",
         *     "genre": "News",
         *     "program": "Episode Name",
         *     "crossId1": "MGI",
         *     "isfullepisode": "y",
         *     "adloadtype": "1",
         *     "segB": "News Segment B",
         *     "segC": "News Segment C"
         * }
         * </pre>
         *
         * @return the builder instance
         */
        @NonNull
        public MetadataBuilder contentMetadata(@Nullable JSONObject contentMetadata) {
            putOrRemove(EXTRA_NIELSEN_CONTENT_METADATA, contentMetadata);
            return this;
        }

        /**
         * The Ad Metadata associated with the ads of this video content
         *
         * <pre>
         * {
         *     "assetid": "P 1234",
         *     "type": "preroll",
         *     "length": "3600",
         *     "title": "Coke commercial",
         *     "isLinear": 1
         * }
         * </pre>
         *
         * @return the builder instance
         */
        @NonNull
        public MetadataBuilder adMetadata(@Nullable JSONObject adMetadata) {
            putOrRemove(EXTRA_NIELSEN_AD_METADATA, adMetadata);
            return this;
        }

        /**
         * Build an {@link AnalyticsMetaData} instance
         *
         * @return the analytics data object
         */
        @NonNull
        public AnalyticsMetaData get() {
            return analyticsMetaData;
        }

        /**
         * Passing null clears the entry instead of storing anything; for example, channelInfo(obj)
         * followed by channelInfo(null) leaves no channel extra at all.
         */
        private void putOrRemove(@NonNull String key, @Nullable JSONObject value) {
            if (value != null) {
                analyticsMetaData.extra.putString(key, value.toString());
            } else {
                analyticsMetaData.extra.remove(key);
            }
        }
    }

    /**
     * Narrow facade over the AppSdk calls the plugin uses, so createAppSdk can return a
     * replacement; getAppSdk is nullable, so callers must handle implementations without a real
     * AppSdk.
     */
    protected interface AppSdkWrapper {

        void loadMetadata(@NonNull JSONObject data);

        void setPlayheadPosition(long position);

        void sendID3(@NonNull String data);

        void play(@NonNull JSONObject data);

        void stop();

        void end();

        void close();

        @Nullable
        AppSdk getAppSdk();
    }

    /**
     * Forwards each wrapper call directly to the AppSdk it owns, with no extra state or checks.
     */
    private static class AppSdkImpl implements NielsenPlugin.AppSdkWrapper {

        @NonNull
        private final AppSdk appSdk;

        private AppSdkImpl(@NonNull Context context, @NonNull JSONObject configuration) {
            // The notifier only logs AppSdk events with their timestamp, code and description;
            // nothing in the plugin reacts to them.
            appSdk = new AppSdk(context, configuration, new IAppNotifier() {
                @Override
                public void onAppSdkEvent(long timestamp, int eventCode, String description) {
                    Log.i(TAG, "Nielsen Application event at " + timestamp + ":  [" + eventCode+ "] " + description);
                }
            });
        }

        @Override
        public void loadMetadata(@NonNull JSONObject jsondata) {
            appSdk.loadMetadata(jsondata);
        }

        @Override
        public void setPlayheadPosition(long position) {
            appSdk.setPlayheadPosition(position);
        }

        @Override
        public void sendID3(@NonNull String data) {
            appSdk.sendID3(data);
        }

        @Override
        public void play(@NonNull JSONObject jsondata) {
            appSdk.play(jsondata);
        }

        @Override
        public void stop() {
            appSdk.stop();
        }

        @Override
        public void end() {
            appSdk.end();
        }

        @Override
        public void close() {
            appSdk.close();
        }

        /**
         * Never null here, because the AppSdk is created in the constructor and the field is
         * final.
         */
        @NonNull
        @Override
        public AppSdk getAppSdk() {
            return appSdk;
        }
    }
}
