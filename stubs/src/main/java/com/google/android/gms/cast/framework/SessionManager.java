/* Stand-in for Google Cast's SessionManager: no device; the current session is whatever was set with setCurrentCastSession; only the members this project uses. */
package com.google.android.gms.cast.framework;

/**
 * Holds the current Cast session. With no device here, a test or run stands in for a device
 * connecting by calling {@link #setCurrentCastSession}; until then there is no session.
 */
public class SessionManager {
    private volatile CastSession currentCastSession;

    /** Makes {@code session} the current session (null: disconnected). */
    public void setCurrentCastSession(CastSession session) {
        this.currentCastSession = session;
    }

    public CastSession getCurrentCastSession() {
        return currentCastSession;
    }
}
