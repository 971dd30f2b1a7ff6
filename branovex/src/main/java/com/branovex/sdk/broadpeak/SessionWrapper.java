/*
 * Wraps a session object that can be started only once and replaces it with a fresh one from the
 * factory on each renewal, so callers keep one stable handle. The state moves from IDLE to
 * STARTING to READY and back to IDLE, always changed under stateLock, which also wakes threads
 * blocked in waitForState. Start, renew and stop make their library calls on a handler passed in.
 * A stop counter lets already-posted work notice a stop that happened meanwhile and abandon
 * itself. Ad listeners are reached through fixed proxy objects, so a renewed session can be given
 * the same listeners and advertising setting again.
 */
package com.branovex.sdk.broadpeak;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.PlayerConfig;
import com.branovex.logutils.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tv.broadpeak.smartlib.ad.AdBreakData;
import tv.broadpeak.smartlib.ad.AdData;
import tv.broadpeak.smartlib.ad.AdManager;
import tv.broadpeak.smartlib.session.streaming.StreamingSessionResult;

/**
 * The basic States for a SessionApi: IDLE -&gt; STARTING -&gt; READY -&gt; IDLE
 *
 * <p>The purpose of the SessionWrapper is to wrap around a SessionApi, as a SessionApi can't
 * switch from states.
 */
@SuppressWarnings("WeakerAccess")
public class SessionWrapper implements BroadpeakEventApi {
    private static final String TAG = "BpkSessionWrapper";
    /**
     * The current session is idle and ready for start
     */
    @SuppressWarnings("WeakerAccess")
    public static final int STATE_IDLE = 0;
    /**
     * The session is currently starting
     */
    @SuppressWarnings("WeakerAccess")
    public static final int STATE_STARTING = 1;
    /**
     * The session is ready
     */
    @SuppressWarnings("WeakerAccess")

    public static final int STATE_READY = 2;
    /**
     * One of STATE_IDLE, STATE_STARTING or STATE_READY; it is written only through setState, so
     * waiters are always notified.
     */
    private int state;
    private final Object stateLock = new Object();
    /**
     * Incremented on each effective stop. Posted tasks capture its value and give up if it has
     * changed; for example, a start posted at 0 that later sees 1 leaves the state IDLE.
     */
    private int stopCounter;
    @NonNull
    private volatile SessionApi sessionApi;
    @NonNull
    private final SessionApi.Factory sessionApiFactory;
    @Nullable
    private StreamingSessionResult streamingSessionResult;
    @Nullable
    private volatile AdManager.AdEventsListener adEventsListener;
    @Nullable
    private volatile AdManager.AdDataListener adDataListener;
    /**
     * advertisingActive and adProxiesInstalled are remembered so applyAdConfiguration can repeat
     * them on the session that renew creates.
     */
    private boolean advertisingActive;
    private boolean adProxiesInstalled;
    @NonNull
    private final AdManager.AdEventsListener adEventsProxy = new AdEventsProxy();
    @NonNull
    private final AdManager.AdDataListener adDataProxy = new AdDataProxy();

    /**
     * Static, so library start and stop calls are serialized across all wrappers in the process,
     * not just within one wrapper.
     */
    private static final Object SMARTLIB_LOCK = new Object();

    SessionWrapper(@NonNull SessionApi sessionApi) {
        this(sessionApi, SessionApi.DEFAULT_FACTORY);
    }

    SessionWrapper(@NonNull SessionApi sessionApi, @NonNull SessionApi.Factory sessionApiFactory) {
        // The wrapper begins in STATE_IDLE, so an already-started session would be misreported.
        if (sessionApi.isStarted()) {
            throw new IllegalArgumentException("SessionApi can't already be started!");
        }
        this.sessionApi = sessionApi;
        this.sessionApiFactory = sessionApiFactory;
        synchronized (stateLock) {
            setState(STATE_IDLE);
        }
    }

    /**
     * The current state of this session
     */
    @SuppressWarnings("WeakerAccess")
    public int getState() {
        synchronized (stateLock) {
            return state;
        }
    }

    /**
     * Sets STARTING at once, so waitForState callers block from this point, then runs the blocking
     * start on the handler. Afterwards the state becomes READY only if the session reports itself
     * started, otherwise IDLE, and a waiter on READY then simply times out.
     */
    void startSession(@NonNull Handler handler) {
        synchronized (stateLock) {
            // Captured now so that a later renew swapping sessionApi cannot change which session
            // this task starts.
            SessionApi sessionApi = this.sessionApi;
            int oldStopCounter = stopCounter;
            setState(STATE_STARTING);

            // Start on a background thread
            handler.post(() -> {
                synchronized (stateLock) {
                    if (oldStopCounter != stopCounter) {
                        Log.d(TAG, "Not starting session stopped meanwhile: " + sessionApi);
                        return;
                    }
                }

                StreamingSessionResult result;
                synchronized (SMARTLIB_LOCK) {
                    result = sessionApi.startSession();
                }

                synchronized (stateLock) {
                    // Keep the result, might be null
                    if (oldStopCounter != stopCounter) {
                        Log.d(TAG, "Session stopped while starting: " + sessionApi);
                        return;
                    }
                    streamingSessionResult = result;
                    setState(sessionApi.isStarted() ? STATE_READY : STATE_IDLE);
                }
            });

        }
    }

    /**
     * Allowed only from READY; otherwise it throws IllegalStateException. The state goes to
     * STARTING before posting, so request threads waiting in maybeUpdateUrl block until the
     * replacement is ready. The task stops the old session with status 200, creates a replacement
     * from the factory with the same config and info API, reapplies the ad settings and starts it
     * through startSession, which posts a further task.
     */
    void renew(@NonNull Handler handler) {
        synchronized (stateLock) {
            if (state != STATE_READY) {
                throw new IllegalStateException("Can't renew while on state " + state);
            }
            int oldStopCounter = stopCounter;
            setState(STATE_STARTING);
            // Perform changes in background
            handler.post(() -> {
                SessionApi oldSession;
                synchronized (stateLock) {
                    if (oldStopCounter != stopCounter) {
                        Log.d(TAG, "Not renewing session stopped meanwhile: " + sessionApi);
                        return;
                    }
                    oldSession = sessionApi;
                }
                // Close old session
                synchronized (SMARTLIB_LOCK) {
                    oldSession.stopStreamingSession(200);
                }
                synchronized (stateLock) {
                    // A stop during the old session's close means no replacement is created and
                    // the state stays IDLE.
                    if (oldStopCounter != stopCounter) {
                        Log.d(TAG, "Not renewing session stopped meanwhile: " + oldSession);
                        return;
                    }

                    // Start the new session
                    sessionApi = sessionApiFactory.create(oldSession.getConfig(), oldSession.getInfoApi());
                    applyAdConfiguration();
                    startSession(handler);
                }
            });

        }
    }


    /**
     * Does nothing when already IDLE, so stopping twice sends one stop call. Otherwise it bumps
     * stopCounter and sets IDLE immediately, so pending start or renew tasks give up, then posts
     * the library stop for the current session with the given status code.
     */
    void stopStreamingSession(@NonNull Handler handler, @Nullable Integer statusCode) {
        synchronized (stateLock) {
            if (state == STATE_IDLE) {
                return; // Already stopped
            }
            stopCounter++;
            setState(STATE_IDLE);
            SessionApi sessionApi = this.sessionApi;
            handler.post(() -> {
                synchronized (SMARTLIB_LOCK) {
                    sessionApi.stopStreamingSession(statusCode);
                }
            });
        }
    }

    /**
     * notifyAll wakes every waitForState caller, and each one rechecks its own target state.
     */
    private void setState(int newState) {
        synchronized (stateLock) {
            this.state = newState;
            stateLock.notifyAll();
        }
    }

    /**
     * Wait for the state to be reached up to a given timeout in milliseconds
     */
    void waitForState(int targetState, int timeoutMs) throws BroadpeakSessionException, IOException {
        synchronized (stateLock) {
            long nowMs = System.currentTimeMillis();
            long deadline = nowMs + timeoutMs;
            while (state != targetState) {
                long timeLeftMs = deadline - System.currentTimeMillis();
                if (timeLeftMs <= 0) {
                    throw new BroadpeakSessionException("Couldn't get state " + targetState + " for session " + sessionApi + " in " + timeoutMs + "ms");
                } else {
                    try {
                        stateLock.wait(timeLeftMs);
                    } catch (InterruptedException e) {
                        throw new IOException("Interrupted Broadpeak session", new BroadpeakSessionException("Interrupted waiting for state " + targetState + " for session\t " + sessionApi.getConfig().contentUrl, e));
                    }
                }
            }
        }
    }

    /**
     * getToken, getSessionUrl and getConfig read the current session; during a renewal they
     * reflect the replacement as soon as it is swapped in, possibly before it has started.
     */
    @Nullable
    String getToken() {
        return sessionApi.getToken();
    }

    @Nullable
    String getSessionUrl() {
        return sessionApi.getSessionUrl();
    }

    PlayerConfig getConfig() {
        return sessionApi.getConfig();
    }

    @Override
    public void notifyLayerSwitch(int bitrate) {
        sessionApi.notifyLayerSwitch(bitrate);
    }

    @Override
    public void notifyStallStart() {
        sessionApi.notifyStallStart();
    }

    @Override
    public void notifyFirstImage() {
        sessionApi.notifyFirstImage();
    }

    @Override
    public void notifyResume() {
        sessionApi.notifyResume();
    }

    @Override
    public void notifyPause() {
        sessionApi.notifyPause();
    }

    @Override
    public void notifySeek(long fromPositionMs, long toPositionMs) {
        sessionApi.notifySeek(fromPositionMs, toPositionMs);
    }

    @Override
    public void notifyStallEnd(boolean playbackDiscontinuityDetected) {
        sessionApi.notifyStallEnd(playbackDiscontinuityDetected);
    }

    /**
     * Applies to whichever session is current at call time.
     */
    void setActive(boolean active) {
        if (active) {
            sessionApi.activate();
        } else {
            sessionApi.deactivate();
        }
    }

    @Nullable
    StreamingSessionResult getStreamingSessionResult() {
        synchronized (stateLock) {
            return streamingSessionResult;
        }
    }

    /**
     * A non-null listener installs both proxies on the current session; setting null leaves the
     * proxies in place, and they then forward nothing.
     */
    void setAdEventsListener(@Nullable AdManager.AdEventsListener listener) {
        synchronized (stateLock) {
            adEventsListener = listener;
            if (listener != null) {
                installAdProxies();
            }
        }
    }

    void setAdDataListener(@Nullable AdManager.AdDataListener listener) {
        synchronized (stateLock) {
            adDataListener = listener;
            if (listener != null) {
                installAdProxies();
            }
        }
    }

    /**
     * Remembered in advertisingActive, so each renewal activates advertising on the new session
     * too.
     */
    void activateAdvertising() {
        synchronized (stateLock) {
            advertisingActive = true;
            sessionApi.activateAdvertising();
            installAdProxies();
        }
    }

    private void installAdProxies() {
        sessionApi.setAdEventsListener(adEventsProxy);
        sessionApi.setAdDataListener(adDataProxy);
        adProxiesInstalled = true;
    }

    /**
     * Called by renew with stateLock held, right after the new session is swapped in, so
     * advertising and proxy installation carry over.
     */
    private void applyAdConfiguration() {
        if (advertisingActive) {
            sessionApi.activateAdvertising();
        }
        if (adProxiesInstalled) {
            installAdProxies();
        }
    }

    void setAdParameter(@NonNull @SuppressWarnings("NullableProblems") String param, @NonNull @SuppressWarnings("NullableProblems") String potentialNull) {
        sessionApi.setAdParameter(param, potentialNull);
    }

    void adUserInteraction(@NonNull String event) {
        sessionApi.adUserInteraction(event);
    }

    @NonNull
    List<AdBreakData> getAdList() {
        return sessionApi.getAdList();
    }

    long getPositionForBookmark() {
        return sessionApi.getPositionForBookmark();
    }

    long getPositionForPlayback(long positionForBookmarkMs) {
        return sessionApi.getPositionForPlayback(positionForBookmarkMs);
    }

    /**
     * Each callback reads the volatile listener once into a local, so a concurrent change to null
     * between the check and the call cannot cause a null call. Events that arrive while no
     * listener is set are dropped.
     */
    private final class AdEventsProxy implements AdManager.AdEventsListener {
        @Override
        public void onPrepareAdBreak(@NonNull @SuppressWarnings("NullableProblems") AdBreakData adBreakData) {
            AdManager.AdEventsListener listener = adEventsListener;
            if (listener != null) {
                listener.onPrepareAdBreak(adBreakData);
            }
        }

        @Override
        public void onAdBreakBegin(@NonNull AdBreakData adBreakData) {
            AdManager.AdEventsListener listener = adEventsListener;
            if (listener != null) {
                listener.onAdBreakBegin(adBreakData);
            }
        }

        @Override
        public void onPrepareAd(@NonNull @SuppressWarnings("NullableProblems") AdData adData, @NonNull AdBreakData adBreakData) {
            AdManager.AdEventsListener listener = adEventsListener;
            if (listener != null) {
                listener.onPrepareAd(adData, adBreakData);
            }
        }

        @Override
        public void onAdBegin(@NonNull AdData adData, @NonNull AdBreakData adBreakData) {
            AdManager.AdEventsListener listener = adEventsListener;
            if (listener != null) {
                listener.onAdBegin(adData, adBreakData);
            }
        }

        @Override
        public void onAdSkippable(@NonNull AdData adData, @NonNull AdBreakData adBreakData, long skipPosition, long adEndPosition, long adBreakEndPosition) {
            AdManager.AdEventsListener listener = adEventsListener;
            if (listener != null) {
                listener.onAdSkippable(adData, adBreakData, skipPosition, adEndPosition, adBreakEndPosition);
            }
        }

        @Override
        public void onAdEnd(@NonNull AdData adData, @NonNull AdBreakData adBreakData) {
            AdManager.AdEventsListener listener = adEventsListener;
            if (listener != null) {
                listener.onAdEnd(adData, adBreakData);
            }
        }

        @Override
        public void onAdBreakEnd(@NonNull AdBreakData adBreakData) {
            AdManager.AdEventsListener listener = adEventsListener;
            if (listener != null) {
                listener.onAdBreakEnd(adBreakData);
            }
        }
    }

    /**
     * Uses the same single-read pattern as AdEventsProxy; ad data is dropped while no data
     * listener is set.
     */
    private final class AdDataProxy implements AdManager.AdDataListener {
        @Override
        public void onAdData(@Nullable ArrayList<AdBreakData> adBreaks) {
            AdManager.AdDataListener listener = adDataListener;
            if (listener != null) {
                listener.onAdData(adBreaks);
            }
        }
    }
}
