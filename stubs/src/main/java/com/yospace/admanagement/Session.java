/* Stand-in for Yospace's Session (com.yospace.admanagement): only the members this project uses. */
package com.yospace.admanagement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An ad session for one stream URL. No server is asked: the playback URL is the URL the session was
 * created with plus a query parameter naming the session ("yospace.session=" and its number, counted
 * from 1 in the order sessions are made), and the ad breaks are the ones a test puts into {@link #adBreaks} (in start order).
 * Playhead updates move through those breaks and tell the added observers of each break and advert
 * start and end; a break or advert played out becomes inactive. What the player tells the session
 * is kept in {@link #calls}; every session made is in {@link #created}.
 */
public abstract class Session implements PlaybackEventHandler {
    public enum SessionState { INITIALISED, NO_ANALYTICS, FAILED }

    public enum SessionMode { NONE }

    /** Settings for a session; kept as given. */
    public static class SessionProperties {
        public static volatile int debugFlags;
        public UUID token;
        public String userAgent;
        public Map<String, String> customHttpHeaders;
        public int requestTimeout;

        public static void setDebugFlags(int flags) {
            debugFlags = flags;
        }

        public UUID getToken() {
            return token;
        }

        public void setToken(UUID token) {
            this.token = token;
        }

        public void setUserAgent(String userAgent) {
            this.userAgent = userAgent;
        }

        public void setCustomHttpHeaders(Map<String, String> customHttpHeaders) {
            this.customHttpHeaders = customHttpHeaders;
        }

        public void setRequestTimeout(int requestTimeout) {
            this.requestTimeout = requestTimeout;
        }
    }

    public static final List<Session> created = new CopyOnWriteArrayList<>();
    /** Tokens given to abortInitialisation. */
    public static final List<UUID> aborted = new CopyOnWriteArrayList<>();
    /** State the sessions made from now on get; FAILED ones have no playback URL and result code -1. */
    public static volatile SessionState createState = SessionState.INITIALISED;

    public final String url;
    /** Counted from 1 in the order sessions are made. */
    public final int number;
    public final SessionProperties properties;
    public final List<AdBreak> adBreaks = new CopyOnWriteArrayList<>();
    /** Player events, view size and volume changes and shutdown, as text, e.g. "START 0". */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public volatile long lastPlayhead = -1;
    private final SessionState state;
    private final List<AnalyticEventObserver> observers = new CopyOnWriteArrayList<>();
    private volatile AdBreak currentAdBreak;
    private volatile Advert currentAdvert;
    private volatile boolean shutdown;

    Session(String url, SessionProperties properties) {
        this.url = url;
        this.properties = properties;
        this.state = createState;
        synchronized (created) {
            created.add(this);
            this.number = created.size();
        }
    }

    /** Makes the session and reports it to the listener at once, on the calling thread. */
    static void report(Session session, EventListener<Session> listener) {
        listener.handle(new Event<>(session));
    }

    public static void abortInitialisation(UUID token) {
        aborted.add(token);
    }

    public String getPlaybackUrl() {
        return state == SessionState.FAILED ? null : url + (url.contains("?") ? "&" : "?") + "yospace.session=" + number;
    }

    public SessionState getSessionState() {
        return state;
    }

    public int getResultCode() {
        return state == SessionState.FAILED ? -1 : 0;
    }

    public SessionMode getSessionMode() {
        return SessionMode.NONE;
    }

    public List<AdBreak> getAdBreaks(AdBreak.BreakType type) {
        return new ArrayList<>(adBreaks);
    }

    public AdBreak getCurrentAdBreak() {
        return currentAdBreak;
    }

    public Advert getCurrentAdvert() {
        return currentAdvert;
    }

    public void addAnalyticObserver(AnalyticEventObserver observer) {
        observers.add(observer);
    }

    public void removeAnalyticObserver(AnalyticEventObserver observer) {
        observers.remove(observer);
    }

    @Override
    public void onPlayerEvent(PlayerEvent event, long playhead) {
        calls.add(event + " " + playhead);
    }

    @Override
    public void onViewSizeChange(ViewSize viewSize) {
        calls.add("viewSize " + viewSize);
    }

    @Override
    public void onVolumeChange(boolean muted) {
        calls.add("muted " + muted);
    }

    public void shutdown() {
        shutdown = true;
        calls.add("shutdown");
    }

    @Override
    public void onPlayheadUpdate(long playhead) {
        lastPlayhead = playhead;
        if (shutdown) {
            return;
        }
        AdBreak newBreak = null;
        Advert newAdvert = null;
        for (AdBreak adBreak : adBreaks) {
            if (adBreak.isActive() && adBreak.contains(playhead)) {
                newBreak = adBreak;
                for (Advert advert : adBreak.getAdverts()) {
                    if (advert.contains(playhead)) {
                        newAdvert = advert;
                    }
                }
                break;
            }
        }
        Advert oldAdvert = currentAdvert;
        if (oldAdvert != null && oldAdvert != newAdvert) {
            oldAdvert.active = false;
            currentAdvert = null;
            for (AnalyticEventObserver observer : observers) {
                observer.onAdvertEnd(this);
            }
        }
        AdBreak oldBreak = currentAdBreak;
        if (oldBreak != null && oldBreak != newBreak) {
            oldBreak.setInactive();
            currentAdBreak = null;
            for (AnalyticEventObserver observer : observers) {
                observer.onAdvertBreakEnd(this);
            }
        }
        if (newBreak != null && currentAdBreak == null) {
            currentAdBreak = newBreak;
            for (AnalyticEventObserver observer : observers) {
                observer.onAdvertBreakStart(newBreak, this);
            }
        }
        if (newAdvert != null && currentAdvert == null) {
            currentAdvert = newAdvert;
            for (AnalyticEventObserver observer : observers) {
                observer.onAdvertStart(newAdvert, this);
            }
        }
    }
}
