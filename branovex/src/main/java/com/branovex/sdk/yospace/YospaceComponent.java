/*
 * Public plugin component that exposes Yospace session state and playback-policy queries, mostly
 * by forwarding to a YospaceControllerExtension it creates for its controller. It also watches the
 * layout of the player's root view and reports an expanded or collapsed size to the extension,
 * until setViewSize switches to manual sizing. onOpenState and onComponentViewsChanged start or
 * re-target this observation, and onDestroy stops it before the extension is torn down. The
 * bookmark helpers translate positions only for VOD sessions and pass values through unchanged for
 * any other session type or no session.
 */
package com.branovex.sdk.yospace;

import android.graphics.Point;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.adverts.Ad;
import com.branovex.android.adverts.AdApi;
import com.branovex.android.player.IPlayerView;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerPlugin;
import com.branovex.android.utils.ScreenUtils;
import com.yospace.admanagement.AdBreak;
import com.yospace.admanagement.Advert;
import com.yospace.admanagement.AnalyticEventObserver;
import com.yospace.admanagement.PlaybackEventHandler;
import com.yospace.admanagement.Session;
import com.yospace.admanagement.SessionVOD;
import com.yospace.yospacefeatures.PlaybackPolicyHandler;

import java.util.Collection;

/**
 * Component to allow mirroring of the yospace behaviour
 */
public final class YospaceComponent implements PlayerControllerPlugin.VisualComponent {
  /**
   * Stores the extension to use
   */
  @NonNull
  private final YospaceControllerExtension extension;
  /**
   * Synchronization when viewing the view hierarchy
   */
  @NonNull
  private final Object viewLock = new Object();
  /**
   * Stores whether the manual view size is in use
   */
  private boolean manualViewSize;
  /**
   * Stores the currently observed view or {@code null}
   */
  @Nullable
  private View observedView;
  /**
   * Stores the listener for view size changes
   */
  @SuppressWarnings("FieldCanBeLocal")
  private final View.OnLayoutChangeListener layoutListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> detectViewSize(v);
  /**
   * The last reported view size
   */
  @Nullable
  private PlaybackEventHandler.ViewSize lastViewSize;

  YospaceComponent(@NonNull PlayerController controller, @NonNull YospacePlugin plugin) {
    // One extension per component owns all the controller-specific Yospace state.
    extension = new YospaceControllerExtension(controller, plugin);
  }

  @NonNull
  @Override
  public Class id() {
    return YospaceComponent.class;
  }

  @Override
  public void onDestroy(@NonNull PlayerController playerController) {
    // Detaches the layout listener first, although the removal itself is posted to the view, then
    // destroys the extension.
    stopObservingView();
    extension.onDestroy(playerController);
  }

  @Override
  public void onOpenBundle(@NonNull PlayerController playerController, @NonNull Bundle bundle) {

  }

  @Override
  public void onOpenState(@NonNull PlayerController playerController, @NonNull PlayerConfig playerState) {
    // The root view is checked on every open so that a replaced player view is picked up.
    observePlayerView(playerController);
    extension.onOpenState(playerController, playerState);
  }

  @Override
  public void onComponentViewsChanged(@NonNull PlayerController playerController) {
    // The player view may have changed, and observePlayerView returns early when the root view is
    // still the same.
    observePlayerView(playerController);
  }

  @Nullable
  @Override
  public Collection<Pair<Integer, View>> scanComponentViews(@NonNull ViewGroup viewGroup) {
    // Contributes no views of its own.
    return null;
  }

  /**
   * Returns the current session or {@code null}. Additional information is reported through
   * {@link SessionListener} callbacks
   */
  @Nullable
  public Session getSession() {
    return extension.getSession();
  }

  /**
   * Returns the currently active ad break or {@code null}
   *
   * @return The ad break
   */
  @Nullable
  public AdBreak getCurrentAdBreak() {
    // Read from the session on every call rather than from the bridge's cached fields, so the
    // result can differ from getCurrentAd while events are still queued.
    Session session = getSession();
    return session == null ? null : session.getCurrentAdBreak();
  }

  /**
   * Returns the currently active advert or {@code null}
   *
   * @return The ad
   */
  @Nullable
  public Advert getCurrentAdvert() {
    Session session = getSession();
    return session == null ? null : session.getCurrentAdvert();
  }

  /**
   * Returns the currently active conformed ad
   */
  @Nullable
  public Ad getCurrentAd() {
    return extension.getCurrentAd();
  }

  /**
   * Returns our ad api
   */
  @NonNull
  public AdApi getAdApi() {
    return extension.getAdApi();
  }

  /**
   * Adds an analytic observer. If the observer is already added, no change will be done.
   *
   * @param observer the observer to add
   */
  public void addAnalyticObserver(@NonNull AnalyticEventObserver observer) {
    extension.addAnalyticObserver(observer);
  }

  /**
   * Removes an analytic observer
   *
   * @param observer the observer to remove
   */
  public void removeAnalyticObserver(@NonNull AnalyticEventObserver observer) {
    extension.removeAnalyticObserver(observer);
  }

  /**
   * Adds a session listener to the list of observers. If the observer is already added, no change will
   * be done
   *
   * @param sessionListener the observer
   */
  public void addSessionListener(@NonNull SessionListener sessionListener) {
    extension.addSessionListener(sessionListener);
  }

  /**
   * Removes a session listener from the list of observers
   *
   * @param sessionListener The observer to remove
   */
  public void removeSessionListener(@NonNull SessionListener sessionListener) {
    extension.removeSessionListener(sessionListener);
  }

  /**
   * Sets an optional policy handler to apply when interacting with a session
   */
  public void setPlaybackPolicyHandler(@Nullable PlaybackPolicyHandler playbackPolicyHandler) {
    extension.setPlaybackPolicyHandler(playbackPolicyHandler);
  }

  /**
   * Returns true if we can pause
   */
  public boolean canPause() {
    return extension.canPause();
  }

  /**
   * Returns true if we can stop or scrub
   */
  public boolean canStop() {
    return extension.canStop();
  }

  /**
   * Returns the supported skipping modes
   */
  public int canSkip() {
    return extension.canSkip();
  }

  public long willSeekTo(long playhead) {
    // Returns the playhead the extension wants to seek to instead of the requested one, with both
    // values in the session's milliseconds.
    return extension.willSeekTo(playhead);
  }

  /**
   * Returns {@code true} if we are currently skipping or {@code false} otherwise
   *
   * @return A boolean
   */
  boolean isSkipping() {
    // The ad loader uses this to let skip seeks bypass willSeekTo redirection.
    return extension.isSkipping();
  }

  /**
   * Returns whether the volume change is allowed
   *
   * @param isMuting The target mute state
   * @return true or false
   */
  public boolean canChangeVolume(boolean isMuting) {
    return extension.canChangeVolume(isMuting);
  }

  /**
   * Returns whether the resize is allowed
   *
   * @param showsAsFullscreen The target full screen state
   * @return true or false
   */
  public boolean canResize(boolean showsAsFullscreen) {
    return extension.canResize(showsAsFullscreen);
  }

  /**
   * Whether clicking on the link is allowed
   *
   * @param link The link in question
   * @return true or false
   */
  public boolean canClickThrough(@Nullable String link) {
    return extension.canClickThrough(link);
  }

  /**
   * Sets the view size explicitly. This call will disable the automatic view size detection.
   *
   * @param size The view size to report
   */
  public void setViewSize(@NonNull PlaybackEventHandler.ViewSize size) {
    // The flag is set before reporting so later layout callbacks return early in detectViewSize,
    // and no shown method turns automatic detection back on.
    manualViewSize = true;
    reportViewSize(size);
  }

  private void reportViewSize(@NonNull PlaybackEventHandler.ViewSize size) {
    // An identity comparison, so reporting the same size again never reaches the extension.
    if (size != lastViewSize) {
      lastViewSize = size;
      extension.setViewSize(size);
    }
  }

  /**
   * Utility method to translate the current player position to a position we can store in a vod context.
   *
   * @return The translated time offset. When there is no session or active ad, this returns the current
   * player position. For live session this is always the current player position.
   */
  public long getPositionForBookmark() {
    Session session = getSession();
    long playhead = extension.getPlayhead();
    // For VOD, the extension's playhead is mapped to a content position that leaves out ads; for
    // live or no session, the playhead is returned unchanged.
    return session instanceof SessionVOD ? ((SessionVOD) session).getContentPositionForPlayhead(playhead) : playhead;
  }

  /**
   * Translates from a bookmark position to the yospace internal position
   *
   * @param positionMs The position to translate
   * @return The translated playhead position
   */
  public long getPositionForPlayback(long positionMs) {
    Session session = getSession();
    // The inverse of getPositionForBookmark, applied only to VOD sessions.
    return session instanceof SessionVOD ? ((SessionVOD) session).getPlayheadForContentPosition(positionMs) : positionMs;
  }

  /**
   * Translates from the exoplayer position into the session playhead
   *
   * @param playheadMs The position to translate
   * @return The session playhead
   */
  long playheadForPositionMs(long playheadMs) {
    return extension.playheadForPositionMs(playheadMs);
  }

  /**
   * Translates from the session playhead to the exoplayer position
   *
   * @param playheadMs The playhead to translate
   * @return The exoplayer position
   */
  long positionMsForPlayhead(long playheadMs) {
    return extension.positionMsForPlayhead(playheadMs);
  }

  private void observePlayerView(@NonNull PlayerController playerController) {
    // viewLock guards observedView, since open, view-change and destroy callbacks may arrive on
    // different threads.
    synchronized (viewLock) {
      IPlayerView playerView = playerController.getPlayerView();
      ViewGroup rootView = playerView == null ? null : playerView.getRootView();
      // The same root view, or null for both, means there is nothing to do, which also avoids
      // registering the listener twice.
      if (rootView == observedView) {
        return;
      }
      stopObservingViewLocked();
      if (rootView != null) {
        // observedView is updated at once under the lock, while adding the listener and taking the
        // first measurement are posted to the view's own thread.
        observedView = rootView;
        rootView.post(() -> {
          rootView.addOnLayoutChangeListener(layoutListener);
          detectViewSize(rootView);
        });
      }
    }
  }

  private void stopObservingView() {
    synchronized (viewLock) {
      stopObservingViewLocked();
    }
  }

  private void stopObservingViewLocked() {
    View rootView = observedView;
    if (rootView != null) {
      observedView = null;
      // Removal is posted as well, so it runs after any add still queued for the same view.
      rootView.post(() -> rootView.removeOnLayoutChangeListener(layoutListener));
    }
  }

  private void detectViewSize(@NonNull View rootView) {
    // we do not detect if we have a manual view size
    if (manualViewSize) {
      return;
    }
    Point windowSize = ScreenUtils.getWindowSize(rootView.getContext());
    // The size is EXPANDED only when the view covers the window in both dimensions, e.g. a
    // 1080x1920 window with a 1080x1920 view is expanded, but with a 1080x608 view it is
    // collapsed.
    PlaybackEventHandler.ViewSize size = rootView.getWidth() >= windowSize.x && rootView.getHeight() >= windowSize.y ?
        PlaybackEventHandler.ViewSize.EXPANDED : PlaybackEventHandler.ViewSize.COLLAPSED;
    if (lastViewSize == null) {
      // store the last view size at first notification
      lastViewSize = size;
      // The first detected size is never sent to the extension, and only later changes go out
      // through reportViewSize.
      return;
    }
    reportViewSize(size);
  }

  /**
   * A listener callback for various events in the session
   */
  public interface SessionListener {

    /**
     * Called when the new session state and optional code and session are available
     */
    void onSessionResult(@NonNull Session.SessionState sessionState, int error, @Nullable Session session);

    /**
     * Called when an error is ready to be handled
     *
     * @param error   The error that happened
     * @param session The current session
     */
    void onSessionError(@NonNull AnalyticEventObserver.SessionError error, @NonNull Session session);
  }
}
