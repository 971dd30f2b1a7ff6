/*
 * Adapts one playback to a Broadpeak SmartLib streaming session. The constructor builds session
 * options and the StreamingSession from PlayerConfig metadata, then attaches this object as the
 * session's player, so SmartLib queries position, duration and bitrate through it. Those queries
 * are forwarded to PlayerInfoApi only while the API is active; otherwise they read 0. startSession
 * resolves the content URL into a session URL with retries and records its token, and
 * stopStreamingSession ends the session once. Precaching ends only after both activate and a
 * successful start, whichever comes last, and the advertising flag controls the ad-tracking
 * capability reported to SmartLib.
 */
package com.branovex.sdk.broadpeak;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.PlayerConfig;
import com.branovex.logutils.Log;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import tv.broadpeak.smartlib.SmartLib;
import tv.broadpeak.smartlib.ad.AdBreakData;
import tv.broadpeak.smartlib.ad.AdManager;
import tv.broadpeak.smartlib.player.GenericPlayerApi;
import tv.broadpeak.smartlib.session.SessionReport;
import tv.broadpeak.smartlib.session.streaming.StreamingSession;
import tv.broadpeak.smartlib.session.streaming.StreamingSessionOptions;
import tv.broadpeak.smartlib.session.streaming.StreamingSessionResult;

final class SessionApi extends GenericPlayerApi {
    /**
     * A constructor reference, so DEFAULT_FACTORY.create(config, infoApi) is new
     * SessionApi(config, infoApi).
     */
    static final Factory DEFAULT_FACTORY = SessionApi::new;
    private static final String TAG = "BpkSessionApi";
    /**
     * Set once by activateAdvertising and cleared by a stop of a started session; getCapabilities
     * reads it.
     */
    private final AtomicBoolean advertisingActivated = new AtomicBoolean(false);
    /**
     * Becomes true on the first stopStreamingSession and is never reset, so a stopped instance
     * never starts.
     */
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    private final PlayerConfig config;
    @Nullable
    private final PlayerInfoApi infoApi;
    /**
     * Gates the player-info getters and is one of the two conditions for ending precaching.
     */
    private boolean active;
    @Nullable
    private String sessionUrl;
    @Nullable
    private String token;
    /**
     * Also the lock for maybeStopPrecaching. It stays true until precacheEnded is sent, or is
     * false from the start when precaching is off.
     */
    private final AtomicBoolean precaching;

    @NonNull
    private final StreamingSession session;

    @Nullable
    public PlayerInfoApi getInfoApi() {
        return infoApi;
    }

    SessionApi(@NonNull PlayerConfig config, @Nullable PlayerInfoApi infoApi) {
        super();
        this.config = config;
        this.infoApi = infoApi;
        this.sessionUrl = null;
        this.token = null;
        StreamingSessionOptions sessionOptions = StreamingSessionOptions.create();
        // Order matters: setupPrecaching writes the precache option into sessionOptions, and that
        // must happen before createSession hands them to SmartLib.
        precaching = setupPrecaching(config, sessionOptions);
        this.session = createSession(config, sessionOptions);
        session.attachPlayer(this);
    }

    @Override
    @NonNull
    public String getPlayerName() {
        return "BranovexPlayer";
    }

    @Override
    @NonNull
    public String getVersion() {
        return "5.0.2";
    }

    @Nullable
    @Override
    public HashMap<String, Object> getCapabilities() {
        // Reports ad tracking only after activateAdvertising; before that, or after a stop, the
        // default capabilities apply.
        if (advertisingActivated.get()) {
            final HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("adTracking", true);
            return hashMap;
        } else {
            return super.getCapabilities();
        }
    }

    @Override
    public long getCurrentPosition() {
        // Returns 0 while inactive or without an info source, so SmartLib sees no position before
        // activate or after deactivate.
        if (active && infoApi != null) {
            return infoApi.getCurrentPosition();
        } else {
            return 0;
        }
    }

    @Override
    public long getTotalDuration() {
        if (active && infoApi != null) {
            return infoApi.getTotalDuration();
        } else {
            return 0;
        }
    }

    @Override
    public int getCurrentBitrate() {
        if (active && infoApi != null) {
            return infoApi.getCurrentBitrate();
        } else {
            return 0;
        }
    }

    /**
     * Activates the API for usage.
     */
    public void activate() {
        if (!active) {
            Log.d(TAG, "Activating session: " + this);
            active = true;
            // Activation can complete a pending precache end if startSession has already produced
            // a URL.
            maybeStopPrecaching();
        }
    }

    /**
     * Maybe stops the precaching.
     */
    private void maybeStopPrecaching() {
        synchronized (precaching) {
            // Requires both an active API and a non-empty session URL. Because activate and
            // startSession both call this, precacheEnded goes out after the later of the two, and
            // clearing the flag inside the lock limits it to one call.
            if (active && precaching.get() && sessionUrl != null && !sessionUrl.isEmpty()) {
                Log.d(TAG, "precacheEnded: " + this);
                this.precaching.set(false);
                session.precacheEnded();
            }
        }
    }

    /**
     * Deactivates the API for usage.
     */
    public void deactivate() {
        if (active) {
            Log.d(TAG, "Deactivating session: " + this);
            this.active = false;
        }
    }

    /**
     * @return the player config of this session.
     */
    public PlayerConfig getConfig() {
        return config;
    }

    /**
     * Starts a broadpeak session.
     */
    public synchronized StreamingSessionResult startSession() {
        // A started instance cannot be restarted, while a stopped one returns null instead of
        // throwing.
        if (isStarted()) {
            throw new IllegalStateException("Cannot start already started session: " + sessionUrl);
        }
        if (stopped.get()) {
            Log.d(TAG, "Not starting stopped session: " + this);
            return null;
        }
        StreamingSessionResult ssResult = null;
        boolean succeeded = false;
        int tries = 0;
        // Repeats while getURL returns no result or a missing or empty URL, so with
        // SESSION_START_RETRIES at 3 there are at most 4 calls.
        while (!succeeded && tries < BroadpeakPlugin.SESSION_START_RETRIES + 1) {
            tries++;
            Log.i(TAG, "Opening session, attempt: " + tries + " session creation for: " + getConfig().contentUrl);
            ssResult = this.session.getURL(this.config.contentUrl);
            succeeded = ssResult != null && ssResult.getURL() != null && !ssResult.getURL().isEmpty();
            if (!succeeded) {
                // A missing or empty URL stops the SmartLib session with exit code 3005 before the
                // next try or the return.
                this.session.stopStreamingSession(3005);
            }
        }
        // The URL and token are recorded only for a non-null result, which also lets a pending
        // precache end go out if the API is already active.
        if (ssResult != null) {
            this.sessionUrl = ssResult.getURL();
            this.token = SessionManager.extractBroadpeakToken(this.sessionUrl);
            maybeStopPrecaching();
        }
        return ssResult;
    }

    /**
     * @return {@code true} if the session was started.
     */
    public boolean isStarted() {
        return this.sessionUrl != null;
    }

    /**
     * If the session is started, the Broadpeak session url will be returned, null otherwise.
     */
    @Nullable
    public String getSessionUrl() {
        return this.sessionUrl;
    }

    void setAdEventsListener(@Nullable final AdManager.AdEventsListener adEventsListener) {
        this.session.setAdEventsListener(adEventsListener);
    }

    void setAdDataListener(@Nullable final AdManager.AdDataListener adDataListener) {
        this.session.setAdDataListener(adDataListener);
    }

    void activateAdvertising() {
        // compareAndSet makes repeated calls activate advertising at SmartLib only once, until a
        // stop resets the flag.
        if (advertisingActivated.compareAndSet(false, true)) {
            this.session.activateAdvertising();
        }
    }

    void setAdParameter(@NonNull String key, @NonNull String value) {
        // Only warns; the parameter is passed to the session even when advertising is not
        // activated.
        if (!advertisingActivated.get()) {
            Log.w(TAG, "Setting ad parameter without advertising enabled.");
        }
        this.session.setAdParameter(key, value);
    }

    void adUserInteraction(@NonNull String action) {
        this.session.adUserInteraction(action);
    }

    @NonNull
    List<AdBreakData> getAdList() {
        List<AdBreakData> adBreakDataList = this.session.getAdList();
        // A null list from SmartLib becomes an empty immutable list, so callers need no null
        // check.
        return adBreakDataList == null ? Collections.emptyList() : adBreakDataList;
    }

    /**
     * Returns the timestamp that should be used for the bookmark.
     */
    long getPositionForBookmark() {
        return session.getPositionForBookmark();
    }

    /**
     * Returns the playback position for the given bookmark position.
     */
    long getPositionForPlayback(long timeMs) {
        return session.getPositionForPlayback(timeMs);
    }

    /**
     * @return the session token.
     */
    @Nullable
    public String getToken() {
        return this.token;
    }

    /**
     * Stops the session.
     */
    @Nullable
    public synchronized SessionReport stopStreamingSession(@Nullable Integer exitCode) {
        // getAndSet makes only the first call stop the session; later calls just deactivate and
        // return null.
        if (this.stopped.getAndSet(true)) {
            Log.d(TAG, "Session already stopped: " + this);
            deactivate();
            return null;
        }
        Log.d(TAG, "Stopping session: " + this);
        SessionReport report = null;
        // An unstarted session has nothing to stop at SmartLib, so the report stays null. After a
        // real stop, the listeners are detached and the advertising flag is reset.
        if (isStarted()) {
            // A null exitCode selects the SmartLib overload that takes no code.
            if (exitCode == null) {
                report = this.session.stopStreamingSession();
            } else {
                report = this.session.stopStreamingSession(exitCode);
            }
            this.session.setAdEventsListener(null);
            this.session.setAdDataListener(null);
            this.advertisingActivated.set(false);
        }
        // Runs on every first stop, so the info getters read 0 afterwards.
        deactivate();
        return report;
    }

    @NonNull
    private static AtomicBoolean setupPrecaching(
            @NonNull PlayerConfig config,
            @NonNull StreamingSessionOptions sessionOptions) {
        boolean precache = BroadpeakPlugin.DEFAULT_PRECACHE;
        // The metadata value replaces DEFAULT_PRECACHE only when the key is present.
        if (config.analyticsMetaData != null && config.analyticsMetaData.extra.containsKey(BroadpeakPlugin.EXTRA_BROADPEAK_PRECACHE_ENABLED)) {
            precache = config.analyticsMetaData.extra.getBoolean(BroadpeakPlugin.EXTRA_BROADPEAK_PRECACHE_ENABLED);
        }
        // Precache asset request option
        sessionOptions.option(204, precache);
        return new AtomicBoolean(precache);
    }

    @NonNull
    private static StreamingSession createSession(@NonNull PlayerConfig config,
                                                  StreamingSessionOptions bpkSessionOpts) {
        Log.d(TAG, "Creating session for " + config.contentUrl);
        final StreamingSession session = SmartLib.getInstance().createStreamingSession(bpkSessionOpts);
        if (config.analyticsMetaData != null) {
            // Adding custom parameters if available
            final Bundle customParams = config.analyticsMetaData.extra.getBundle(BroadpeakPlugin.EXTRA_BROADPEAK_CUSTOM_PARAMETERS);
            if (customParams != null) {
                // Custom parameters are passed as getString returns them, while ad parameters
                // below are added only when BroadpeakPlugin.adTracking is set at creation, and
                // their null values are skipped.
                for (final String key : customParams.keySet()) {
                    session.setCustomParameter(key, customParams.getString(key));
                }
            }
            if (BroadpeakPlugin.adTracking) {
                final Bundle adParameters = config.analyticsMetaData.extra.getBundle(BroadpeakPlugin.EXTRA_BROADPEAK_AD_PARAMETERS);
                if (adParameters != null) {
                    for (final String key : adParameters.keySet()) {
                        final String value = adParameters.getString(key);
                        if (value != null) {
                            session.setAdParameter(key, value);
                        }
                    }
                }
            }

            // Adding options if available
            final Serializable serializableHashMap = config.analyticsMetaData.extra.getSerializable(BroadpeakPlugin.EXTRA_BROADPEAK_OPTIONS);
            // Only a HashMap, as MetadataBuilder.options writes, is used; anything else under this
            // key is ignored.
            if (serializableHashMap instanceof HashMap) {
                //noinspection unchecked
                final HashMap<Integer, Object> options = (HashMap<Integer, Object>) serializableHashMap;
                for (Map.Entry<Integer, Object> entry : options.entrySet()) {
                    final Integer optionId = entry.getKey();
                    final Object value = entry.getValue();
                    // Each value goes to the setOption overload matching its type, and other types
                    // are logged and skipped: {5=true, 7="x", 9=1.5} sets 5 and 7 and warns for 9.
                    if (value instanceof Integer) {
                        session.setOption(optionId, (Integer) value);
                    } else if (value instanceof Boolean) {
                        session.setOption(optionId, (Boolean) value);
                    } else if (value instanceof String) {
                        session.setOption(optionId, (String) value);
                    } else {
                        Log.w(TAG, "Can't set option " + optionId + " with value " + value);
                    }
                }
            }
        }
        return session;
    }


    /**
     * Has the same shape as the constructor, which is why SessionApi::new satisfies it.
     */
    interface Factory {
        @NonNull
        SessionApi create(@NonNull PlayerConfig config, @Nullable PlayerInfoApi infoApi);
    }
}
