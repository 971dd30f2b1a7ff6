/*
 * Registers Youbora analytics with the player SDK and sends stored offline Youbora events when
 * initialised. Construct it with a system id and an optional Youbora plugin, then call
 * `reportWarnings` or `setEnabled` before `register`. `register` copies the current values into a
 * `YouboraControllerPlugin`, whose fields are final, so later setter calls do not reach it. Static
 * helpers merge Youbora `Options` into `AnalyticsMetaData` extras and format rendition strings.
 */
package com.branovex.sdk.youbora;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.AnalyticsMetaData;
import com.branovex.android.PlayerSDK;
import com.branovex.android.Plugin;
import com.branovex.logutils.Log;
import com.npaw.youbora.lib6.plugin.Options;

public class YouboraPlugin extends Plugin {

    private static final String TAG = "YouboraPlugin";

    @NonNull
    private final String systemId;

    @Nullable
    private final com.npaw.youbora.lib6.plugin.Plugin youboraPlugin;

    /**
     * This is a public, mutable, process-wide flag that `flushYouboraEvents` reads on every call;
     * setting it to false before `init` skips the flush.
     */
    public static boolean ENABLE_OFFLINE_ANALYTICS = true;

    /**
     * Read only in `register`, so it must be set before registration to have any effect.
     */
    private boolean enabled = true;
    private boolean reportWarnings = false;

    /**
     * Creates a new Youbora instance
     */
    public YouboraPlugin(@NonNull String systemId) {
        this.systemId = systemId;
        this.youboraPlugin = null;
    }

    /**
     * Creates a new Youbora instance
     */
    public YouboraPlugin(@NonNull String systemId,
                         @NonNull com.npaw.youbora.lib6.plugin.Plugin youboraPlugin) {
        this.systemId = systemId;
        this.youboraPlugin = youboraPlugin;
    }

    @Override
    public void init(Context context) {
        // The flush runs even when the plugin is disabled, because `enabled` is checked only in
        // `register`.
        flushYouboraEvents(context, systemId, youboraPlugin);
    }

    /**
     * If this option is set to true any warnings from youbora will be logged.
     *
     * @param reportWarnings true if warnings should be logged, false, otherwise
     */
    public void reportWarnings(boolean reportWarnings) {
        this.reportWarnings = reportWarnings;
    }

    @NonNull
    @Override
    public String getId() {
        return "youbora";
    }

    @Override
    protected void register() {
        // When disabled, nothing is registered with `PlayerSDK`, so no analytics sessions are
        // created.
        if (!enabled) return;
        Log.i(TAG, "Youbora Plugin registered");
        PlayerSDK.register(new YouboraControllerPlugin(systemId, youboraPlugin, reportWarnings));
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    public static AnalyticsMetaData createMetadata(boolean live,
                                        @NonNull String assetId,
                                        @Nullable Options youboraOptions) {
        AnalyticsMetaData analyticsMetaData = new AnalyticsMetaData(live, assetId);
        if (youboraOptions != null) {
            // Option entries are merged into the extras, and any key already present is replaced
            // by the option's value.
            analyticsMetaData.extra.putAll(youboraOptions.toBundle());
        }
        return analyticsMetaData;
    }

    /**
     * A helper method to add the youbora options to an existing {@link AnalyticsMetaData} object.
     * @param analyticsMetaData the metadata object that should be used
     * @param youboraOptions the youbora options
     * @return the given metadata object
     */
    public static AnalyticsMetaData createMetadata(@NonNull AnalyticsMetaData analyticsMetaData,
                                        @Nullable Options youboraOptions) {
        if (youboraOptions != null) {
            analyticsMetaData.extra.putAll(youboraOptions.toBundle());
        }
        return analyticsMetaData;
    }

    /**
     * The rendition as Youbora shows it, e.g. "1280x720@2500Kbps"; unknown (non-positive) parts
     * are left out.
     */
    @Nullable
    static String buildRenditionString(int width, int height, int bitrate) {
        StringBuilder rendition = new StringBuilder();
        // For example, (1280, 720, 2500000) gives "1280x720@2500Kbps", while (0, 720, 2500000)
        // gives "2500Kbps".
        if (width > 0 && height > 0) {
            rendition.append(width).append('x').append(height);
        }
        if (bitrate > 0) {
            if (rendition.length() > 0) {
                rendition.append('@');
            }
            // Integer division truncates, so 2500999 becomes 2500, and a bitrate from 1 to 999
            // yields "0Kbps".
            rendition.append(bitrate / 1000).append("Kbps");
        }
        // When every part is unknown, the result is null rather than an empty string.
        return rendition.length() > 0 ? rendition.toString() : null;
    }

    static void flushYouboraEvents(@NonNull Context context, @NonNull String systemId,
                                   @Nullable com.npaw.youbora.lib6.plugin.Plugin youboraPlugin) {
        if (!ENABLE_OFFLINE_ANALYTICS) {
            Log.i(TAG, "Preventing Youbora events flush, offline analytics disabled");
            return;
        }
        final com.npaw.youbora.lib6.plugin.Plugin plugin;
        // With no supplied plugin, a new one is built for the flush, using `systemId` as its
        // account code with offline mode off.
        if (youboraPlugin == null) {
            Options options = new Options();
            options.setAccountCode(systemId);
            options.setOffline(false);
            plugin = new com.npaw.youbora.lib6.plugin.Plugin(options, context);

        } else {
            plugin = youboraPlugin;
        }
        // The application context is set only when it is missing, so a context already on a
        // supplied plugin is kept.
        if (plugin.getApplicationContext() == null) {
            plugin.setApplicationContext(context);
        }
        plugin.fireOfflineEvents();
    }
}
