/* Stand-in for Yospace's AnalyticEventObserver (com.yospace.admanagement): only the members this project uses. */
package com.yospace.admanagement;

/** Told by a session of ad breaks and adverts starting and ending, and of errors. */
public interface AnalyticEventObserver {
    enum SessionError { TIMEOUT }

    void onAdvertBreakStart(AdBreak adBreak, Session session);

    void onAdvertBreakEnd(Session session);

    void onAdvertStart(Advert advert, Session session);

    void onAdvertEnd(Session session);

    void onAnalyticUpdate(Session session);

    void onEarlyReturn(AdBreak adBreak, Session session);

    void onSessionError(SessionError error, Session session);

    void onTrackingEvent(String event, Session session);

    void onTrackingError(TrackingErrors.Error error, Session session);
}
