/*
 * Lets the controller drive several analytics sessions as one: every entry point is passed on to
 * each session in list order, through the session's own entry point, so a session disabled on
 * its own is skipped. setEnabled applies to the proxy and to every session. The proxy itself is
 * not a component of the controller; the sessions are (see PlayerController.setAnalyticsSession),
 * so the component callbacks of the proxy do nothing.
 */
package com.branovex.analytics;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.branovex.android.adverts.Ad;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.exceptions.BranovexPlayerException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The controller's calls pass two gates. The base class checks the proxy's own flag before
 * reaching an *Internal override here. Each session's public entry point then checks that
 * session's own flag. A reporting call therefore reaches a session only when both the proxy and
 * that session are enabled, while stop, release and detachFromController pass both gates
 * unconditionally. The session list is fixed when the proxy is built and is shared by every
 * forwarded call.
 */
public class AnalyticsSessionProxy extends AnalyticsSession {

    @NonNull
    private final List<AnalyticsSession> sessions;

    public AnalyticsSessionProxy(@NonNull List<AnalyticsSession> sessions) {
        // Copying before wrapping means later changes to the caller's list do not reach the proxy.
        // An empty list makes every call a no-op, and a session listed twice receives each call
        // twice.
        this.sessions = Collections.unmodifiableList(new ArrayList<>(sessions));
    }

    @NonNull
    public List<AnalyticsSession> getSessions() {
        // The returned view is unmodifiable, so add or remove on it throws
        // UnsupportedOperationException.
        return sessions;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The proxy's own flag is set first so its gate matches the sessions. A later setEnabled
        // on the proxy overwrites any flag that was set on a single session.
        super.setEnabled(enabled);
        for (AnalyticsSession session : sessions) {
            session.setEnabled(enabled);
        }
    }

    private interface Call {
        void on(AnalyticsSession session);
    }

    /**
     * Calls run in list order on the caller's thread. An exception thrown by one session ends the
     * loop, so the sessions after it miss that call.
     */
    private void forEach(@NonNull Call call) {
        for (AnalyticsSession session : sessions) {
            call.on(session);
        }
    }

    @Override
    protected void startInternal(@NonNull PlayerController controller, @NonNull AnalyticsMetaData metaData) {
        forEach(s -> s.start(controller, metaData));
    }

    @Override
    protected void stopInternal() {
        forEach(AnalyticsSession::stop);
    }

    @Override
    protected void releaseInternal() {
        forEach(AnalyticsSession::release);
    }

    @Override
    protected void detachFromControllerInternal() {
        forEach(AnalyticsSession::detachFromController);
    }

    @Override
    protected void seekStartInternal(long newPositionUs) {
        forEach(s -> s.seekStart(newPositionUs));
    }

    @Override
    protected void seekEndInternal() {
        forEach(AnalyticsSession::seekEnd);
    }

    @Override
    protected void onExoPlayerStateChangedInternal(boolean playWhenReady, int playbackState) {
        forEach(s -> s.onExoPlayerStateChanged(playWhenReady, playbackState));
    }

    @Override
    protected void reportPlayerStateInternal(PlayerController.State state) {
        forEach(s -> s.reportPlayerState(state));
    }

    @Override
    protected void sendErrorInternal(String code, String message, int severity) {
        forEach(s -> s.sendError(code, message, severity));
    }

    @Override
    protected void adWillStartInternal(Ad ad) {
        forEach(s -> s.adWillStart(ad));
    }

    @Override
    protected void adStartInternal(Ad ad) {
        forEach(s -> s.adStart(ad));
    }

    @Override
    protected void adStopInternal() {
        forEach(AnalyticsSession::adStop);
    }

    @Override
    protected void adErrorInternal(Ad ad, BranovexPlayerException error) {
        forEach(s -> s.adError(ad, error));
    }

    @Override
    protected void adSkippedInternal() {
        forEach(AnalyticsSession::adSkipped);
    }

    @Override
    protected void adPauseInternal() {
        forEach(AnalyticsSession::adPause);
    }

    @Override
    protected void adResumeInternal(Ad ad) {
        forEach(s -> s.adResume(ad));
    }

    @Override
    protected void adClickInternal(String clickthroughUrl) {
        forEach(s -> s.adClick(clickthroughUrl));
    }

    @NonNull
    @Override
    public Class id() {
        return AnalyticsSessionProxy.class;
    }

    @Override
    public void onOpenBundle(@NonNull PlayerController controller, @NonNull Bundle bundle) {
    }

    @Override
    public void onOpenState(@NonNull PlayerController controller, @NonNull PlayerConfig state) {
    }

    @Override
    public void onDestroy(@NonNull PlayerController controller) {
    }
}
