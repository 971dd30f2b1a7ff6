/*
 * Registers a player controller plugin and registers itself as the server ad provider named
 * YOSPACE. While enabled it creates a YospaceAdLoader for each config and a YospaceComponent for
 * each controller, and returns null for both when disabled. Per-playback settings travel in the
 * AnalyticsMetaData extra Bundle under the yospace.* keys: MetadataBuilder writes them, and
 * sessionProperties reads them back into Yospace session properties. noAnalyticsBehavior and
 * timeoutBehavior fall back to the defaults given to the constructor. newPlaybackPolicyHandler
 * supplies the policy handler, either a shared one that was set or a fresh default.
 */
package com.branovex.sdk.yospace;

import android.content.Context;
import android.os.Bundle;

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
import com.yospace.admanagement.Session;
import com.yospace.yospacefeatures.PlaybackPolicyHandler;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Plugin with support for ad playback and analytics as specified by YOSPACE.
 */
public final class YospacePlugin extends Plugin implements ServerAdProvider {

    private static final String TAG = "YospacePlugin";

    /**
     * Name of this ad provider.
     */
    public static final String AD_PROVIDER_NAME = "YOSPACE";

    /**
     * Time in ms to wait for a Yospace session to resolve.
     */
    public static int SESSION_START_TIMEOUT_MS = 10000;

    /**
     * {@link Bundle} key under which the Yospace result code of a failed playback is reported.
     */
    public static final String ERROR_DATA_RESULT_CODE = "yospace.resultCode";

    /**
     * Yospace {@link java.util.UUID} token for the current session.
     * <p>
     * This is used to map a session to a content item at Yospace and might be used for debugging
     * purposes. A random token is used when none is set.
     */
    static final String EXTRA_TOKEN = "yospace.token";

    /**
     * Custom user agent for the current session.
     */
    static final String EXTRA_USER_AGENT = "yospace.userAgent";

    /**
     * Custom HTTP headers for the current session.
     */
    static final String EXTRA_HTTP_HEADERS = "yospace.httpHeaders";

    /**
     * Custom timeout for HTTP requests of this session.
     */
    static final String EXTRA_REQUEST_TIMEOUT = "yospace.requestTimeout";

    /**
     * Behavior to apply if no analytics have been retrieved by Yospace.
     *
     * <p>This can be {@link NoAnalyticsBehavior#CONTINUE_PLAYBACK} or {@link NoAnalyticsBehavior#FAIL}.
     */
    static final String EXTRA_NO_ANALYTICS = "yospace.noAnalytics";

    /**
     * Behavior to apply if YOSPACE does not respond in time.
     *
     * <p>This can be {@link TimeoutBehavior#KEEP_PLAYING} or {@link TimeoutBehavior#STOP_PLAYBACK}.
     */
    static final String EXTRA_TIMEOUT = "yospace.timeout";

    /**
     * Chosen per playback through EXTRA_NO_ANALYTICS, otherwise the constructor default; the
     * session manager consults it when a session ends as NO_ANALYTICS.
     */
    public enum NoAnalyticsBehavior {
        /**
         * Start playback without inserting ads in case analytics failed to load.
         */
        CONTINUE_PLAYBACK,
        /**
         * Fail playback in case analytics failed to load.
         */
        FAIL
    }

    /**
     * Chosen per playback through EXTRA_TIMEOUT, otherwise the constructor default.
     */
    public enum TimeoutBehavior {
        /**
         * Keep playback, but do not insert ads in case analytics loading timed out.
         */
        KEEP_PLAYING,
        /**
         * Stop playback in case analytics loading timed out.
         */
        STOP_PLAYBACK
    }

    /**
     * Used whenever the metadata bundle holds no value of the matching enum type.
     */
    @NonNull
    private final NoAnalyticsBehavior defaultNoAnalyticsBehavior;
    @NonNull
    private final TimeoutBehavior defaultTimeoutBehavior;

    /**
     * When null, newPlaybackPolicyHandler builds a new YospacePlaybackPolicy on every call.
     */
    @Nullable
    private PlaybackPolicyHandler defaultPlaybackPolicyHandler;
    /**
     * Read only when a loader or component is created, so changing it affects only those created
     * afterwards.
     */
    private boolean enabled = true;

    public YospacePlugin() {
        // These defaults match the ones the MetadataBuilder setters describe.
        this(NoAnalyticsBehavior.CONTINUE_PLAYBACK, TimeoutBehavior.KEEP_PLAYING);
    }

    public YospacePlugin(@NonNull NoAnalyticsBehavior noAnalyticsBehavior, @NonNull TimeoutBehavior timeoutBehavior) {
        this.defaultNoAnalyticsBehavior = noAnalyticsBehavior;
        this.defaultTimeoutBehavior = timeoutBehavior;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    @SuppressWarnings("unused")
    public void setDefaultPlaybackPolicyHandler(@Nullable PlaybackPolicyHandler value) {
        // When set, this one instance is returned for every session rather than a new handler per
        // session.
        this.defaultPlaybackPolicyHandler = value;
    }

    @SuppressWarnings("unused")
    public static void setDebugFlags(int flags) {
        // Static and applied to Session.SessionProperties as a whole, not to one plugin instance.
        Session.SessionProperties.setDebugFlags(flags);
    }

    /**
     * Nothing to set up here; all wiring happens in register.
     */
    @Override
    public void init(@NonNull Context context) {
    }

    @Override
    protected void register() {
        // Both registrations are needed: the controller plugin supplies per-player components, and
        // the server provider list supplies ad loaders.
        PlayerSDK.register(new ControllerPlugin());
        Adverts.addServerProvider(this);
        Log.i(TAG, "Initialized Yospace plugin");
    }

    @NonNull
    @Override
    public String getId() {
        // The lowercase id differs from the display name that getName returns.
        return "yospace";
    }

    @NonNull
    @Override
    public String getName() {
        return AD_PROVIDER_NAME;
    }

    @Nullable
    @Override
    public ServerAdLoader createAdLoader(@NonNull PlayerConfig config) {
        return enabled ? new YospaceAdLoader(config) : null;
    }

    @NonNull
    NoAnalyticsBehavior noAnalyticsBehavior(@NonNull AnalyticsMetaData metaData) {
        // A missing key, or a value of another type, fails the instanceof check and falls back to
        // the default.
        Object behavior = metaData.extra.getSerializable(EXTRA_NO_ANALYTICS);
        return behavior instanceof NoAnalyticsBehavior ? (NoAnalyticsBehavior) behavior : defaultNoAnalyticsBehavior;
    }

    @NonNull
    TimeoutBehavior timeoutBehavior(@NonNull AnalyticsMetaData metaData) {
        Object behavior = metaData.extra.getSerializable(EXTRA_TIMEOUT);
        return behavior instanceof TimeoutBehavior ? (TimeoutBehavior) behavior : defaultTimeoutBehavior;
    }

    /**
     * Returns the default playback policy handler, or a new {@link YospacePlaybackPolicy} when
     * none is set.
     */
    @NonNull
    PlaybackPolicyHandler newPlaybackPolicyHandler() {
        // Returns the same shared handler on each call when one was set.
        return defaultPlaybackPolicyHandler == null ? new YospacePlaybackPolicy() :
                defaultPlaybackPolicyHandler;
    }

    /**
     * Mutable metadata builder to set YOSPACE specific metadata to be used for {@link
     * AnalyticsMetaData#extra} where needed by {@link PlayerConfig#analyticsMetaData}.
     */
    public static final class MetadataBuilder {
        /**
         * Every setter writes straight into this object's extra Bundle, so get returns the very
         * instance the builder was given.
         */
        @NonNull
        private final AnalyticsMetaData metaData;

        /**
         * Instantiates a {@link AnalyticsMetaData} to be used by {@link PlayerConfig#analyticsMetaData}.
         */
        public MetadataBuilder(boolean isLive, @NonNull String assetId) {
            // Wraps a fresh AnalyticsMetaData, so the YOSPACE values start from an empty extra
            // bundle.
            this(new AnalyticsMetaData(isLive, assetId));
        }

        /**
         * Constructor to provide the metadata object where the YOSPACE specific values are set. The object
         * should already provide enough details on if the asset is live and the asset id. The object will
         * not be verified nor validated, please see fields to be set in the documentation of the setter
         * methods.
         */
        public MetadataBuilder(@NonNull AnalyticsMetaData metaData) {
            this.metaData = metaData;
        }

        /**
         * The custom {@link UUID} token for the current session.
         * <p>
         * This is used to map a session to a content item at Yospace and might be used for debugging
         * purposes. A random token is used when none is set.
         */
        @NonNull
        public MetadataBuilder token(@NonNull UUID token) {
            // Stored as text; sessionProperties parses it back with UUID.fromString.
            metaData.extra.putString(EXTRA_TOKEN, token.toString());
            return this;
        }

        /**
         * Optional custom user agent for this session.
         */
        @NonNull
        public MetadataBuilder userAgent(@NonNull String userAgent) {
            metaData.extra.putString(EXTRA_USER_AGENT, userAgent);
            return this;
        }

        /**
         * Optional custom HTTP headers for this session. Will be sent with all request for this session.
         */
        @NonNull
        public MetadataBuilder customHttpHeaders(@NonNull Map<String, String> headers) {
            // Copied into a HashMap so that a Serializable map is stored and later changes to the
            // caller's map are not seen.
            metaData.extra.putSerializable(EXTRA_HTTP_HEADERS, new HashMap<>(headers));
            return this;
        }

        /**
         * Optional override of default request timeout in ms for this session. This affects all HTTP
         * requests generated by the Yospace plugin for this session.
         */
        @NonNull
        public MetadataBuilder requestTimeoutMs(int timeoutMs) {
            // sessionProperties checks containsKey, so an explicit 0 is still applied, not treated
            // as unset.
            metaData.extra.putInt(EXTRA_REQUEST_TIMEOUT, timeoutMs);
            return this;
        }

        /**
         * Sets the behavior to apply if no analytics have been retrieved by Yospace.
         *
         * <p>Either {@link NoAnalyticsBehavior#CONTINUE_PLAYBACK} to start playback without inserting
         * ads, which is the default, or {@link NoAnalyticsBehavior#FAIL} to fail playback.
         */
        @NonNull
        public MetadataBuilder noAnalyticsBehavior(@NonNull NoAnalyticsBehavior value) {
            // Stored as the enum itself; noAnalyticsBehavior recognises it by type.
            metaData.extra.putSerializable(EXTRA_NO_ANALYTICS, value);
            return this;
        }

        /**
         * Sets the behavior to apply if YOSPACE does not respond in time.
         *
         * <p>Either {@link TimeoutBehavior#KEEP_PLAYING} to keep playback without inserting ads, which is
         * the default, or {@link TimeoutBehavior#STOP_PLAYBACK} to fail playback.
         */
        @NonNull
        public MetadataBuilder timeoutBehavior(@NonNull TimeoutBehavior value) {
            // Read back by timeoutBehavior with the same type check.
            metaData.extra.putSerializable(EXTRA_TIMEOUT, value);
            return this;
        }

        @NonNull
        public AnalyticsMetaData get() {
            return metaData;
        }
    }

    @NonNull
    static Session.SessionProperties sessionProperties(@NonNull AnalyticsMetaData metaData) {
        // Reads only keys written by MetadataBuilder; absent keys leave the Yospace defaults in
        // place.
        Bundle extra = metaData.extra;
        Session.SessionProperties sessionProperties = new Session.SessionProperties();
        String token = extra.getString(EXTRA_TOKEN);
        // Without a token, each call produces a new random UUID; UUID.fromString throws
        // IllegalArgumentException for text that is not a UUID.
        sessionProperties.setToken(token == null ? UUID.randomUUID() : UUID.fromString(token));
        String userAgent = extra.getString(EXTRA_USER_AGENT);
        if (userAgent != null) {
            sessionProperties.setUserAgent(userAgent);
        }
        Serializable headers = extra.getSerializable(EXTRA_HTTP_HEADERS);
        // The unchecked cast relies on the map holding String keys and values, as
        // customHttpHeaders stores them.
        if (headers instanceof Map) {
            //noinspection unchecked
            sessionProperties.setCustomHttpHeaders((Map<String, String>) headers);
        }
        // containsKey separates an unset timeout from one set to 0, since getInt returns 0 for a
        // missing key.
        if (extra.containsKey(EXTRA_REQUEST_TIMEOUT)) {
            sessionProperties.setRequestTimeout(extra.getInt(EXTRA_REQUEST_TIMEOUT));
        }
        return sessionProperties;
    }

    private final class ControllerPlugin implements PlayerControllerPlugin {
        @Nullable
        @Override
        public Component create(@NonNull PlayerController controller) {
            // Called per controller; the enabled flag is read at creation time, and the component
            // shares this plugin's settings.
            return enabled ? new YospaceComponent(controller, YospacePlugin.this) : null;
        }
    }
}
