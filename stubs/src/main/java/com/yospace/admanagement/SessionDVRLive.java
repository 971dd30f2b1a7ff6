/* Stand-in for Yospace's SessionDVRLive (com.yospace.admanagement): only the members this project uses. */
package com.yospace.admanagement;

/** A live session with a DVR window; the window start is -1 (unknown) unless a test sets it. */
public class SessionDVRLive extends Session {
    public volatile long windowStart = -1L;

    private SessionDVRLive(String url, SessionProperties properties) {
        super(url, properties);
    }

    /** Makes a session for the URL and hands it to the listener before returning. */
    public static void create(String url, SessionProperties properties, EventListener<Session> listener) {
        report(new SessionDVRLive(url, properties), listener);
    }

    public long getWindowStart() {
        return windowStart;
    }
}
