/*
 * Turns Yospace analytic callbacks into the player's ad model and also serves as the AdApi for
 * skip and click-through. Each callback is re-posted onto the bridge's handler, where it updates
 * the current break, advert and converted Ad and then forwards the event to every registered
 * observer. Calls into the controller's AdInterface go through extension.postOnPlayer instead.
 * onAdvertBreakStart must run before onAdvertStart so that toAd can fill in the pod data.
 * onAdvertEnd, onEarlyReturn and onSessionDeactivated clear the state again, and skipAd and
 * clickthrough read it from the player side through the volatile fields.
 */
package com.branovex.sdk.yospace;

import android.net.Uri;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.adverts.Ad;
import com.branovex.android.adverts.AdApi;
import com.branovex.android.adverts.AdInterface;
import com.branovex.android.player.PlayerController;
import com.yospace.admanagement.AdBreak;
import com.yospace.admanagement.Advert;
import com.yospace.admanagement.AnalyticEventObserver;
import com.yospace.admanagement.LinearCreative;
import com.yospace.admanagement.Session;
import com.yospace.admanagement.TrackingErrors;
import com.yospace.admanagement.VASTProperty;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Adapter to make yospace event information available to a {@link PlayerController}
 */
final class YospaceAdBridge implements AnalyticEventObserver, AdApi {
  /**
   * Our handler
   */
  @NonNull
  private final Handler handler;
  /**
   * Stores the controller that we update the ads for
   */
  @NonNull
  private final PlayerController controller;
  /**
   * Stores additional callbacks
   */
  @NonNull
  private final CopyOnWriteArrayList<AnalyticEventObserver> observers = new CopyOnWriteArrayList<>();
  /**
   * Stores the extension we associate with
   */
  @NonNull
  private final YospaceControllerExtension extension;
  /**
   * Stores the current ad break
   */
  @Nullable
  private volatile AdBreak currentBreak;
  /**
   * Stores the current ad
   */
  @Nullable
  private volatile Advert currentAdvert;
  /**
   * Stores the converted ad
   */
  @Nullable
  private volatile Ad currentAd;

  /**
   * The handler orders all event processing, and the extension supplies player-side posting plus
   * the skip and click-through policy checks.
   */
  YospaceAdBridge(@NonNull Handler handler, @NonNull PlayerController controller, @NonNull YospaceControllerExtension extension) {
    this.handler = handler;
    this.controller = controller;
    this.extension = extension;
  }

  /**
   * Adds the given observer to the list of observers
   *
   * @param observer The observer to add
   */
  void addObserver(@NonNull AnalyticEventObserver observer) {
    // A duplicate add is a no-op, and the copy-on-write list lets the handler loops iterate a
    // snapshot while observers are added or removed from other threads.
    observers.addIfAbsent(observer);
  }

  /**
   * Removes the given observer from the list of observers
   *
   * @param observer The observer to remove
   */
  void removeObserver(@NonNull AnalyticEventObserver observer) {
    observers.remove(observer);
  }

  /**
   * Returns the currently active ad or {@code null}
   */
  @Nullable
  Ad getCurrentAd() {
    // Read without posting, so it returns the last value written on the handler, which can lag
    // behind events still queued there.
    return currentAd;
  }

  /**
   * Clears the state on the handler after any queued events and reports adCompleted only when an
   * ad was active, so a deactivation outside an ad sends no completion.
   */
  void onSessionDeactivated() {
    handler.post(() -> {
      boolean adWasActive = currentAd != null;
      currentBreak = null;
      currentAdvert = null;
      currentAd = null;
      if (adWasActive) {
        extension.postOnPlayer(() -> controller.getAdInterface().adCompleted());
      }
    });
  }

  @Override
  public void skipAd() {
    // Runs on the player side and reads currentAdvert once into a local, so a concurrent advert
    // end cannot null it between the check and the use.
    extension.postOnPlayer(() -> {
      Advert advert = currentAdvert;
      if (advert != null && extension.canSkip() == 0) {
        // The seek target is the advert's end, e.g. an advert starting at 30000 with duration
        // 15000 skips to 45000.
        long playhead = advert.getStart() + advert.getDuration();
        extension.skip(playhead);
        controller.getAdInterface().adSkipped();
      }
    });
  }

  @Override
  public void clickthrough() {
    extension.postOnPlayer(() -> {
      Advert advert = currentAdvert;
      LinearCreative linearCreative = advert == null ? null : advert.getLinearCreative();
      String url = linearCreative == null ? null : linearCreative.getClickThroughUrl();
      // The creative must exist and the policy must allow the URL, which may itself be null.
      if (linearCreative != null && extension.canClickThrough(url)) {
        // The creative's click callback goes back onto the handler so it runs with the other
        // Yospace event work, while adClicked is reported right away on the player side.
        handler.post(linearCreative::onClickThrough);
        controller.getAdInterface().adClicked(url);
      }
    });
  }

  @Override
  public void onAdvertBreakStart(@NonNull AdBreak adBreak, @NonNull Session session) {
    handler.post(() -> {
      currentBreak = adBreak;
      for (AnalyticEventObserver observer : observers) {
        observer.onAdvertBreakStart(adBreak, session);
      }
    });
  }

  @Override
  public void onAdvertBreakEnd(@NonNull Session session) {
    handler.post(() -> {
      currentBreak = null;
      for (AnalyticEventObserver observer : observers) {
        observer.onAdvertBreakEnd(session);
      }
    });
  }

  @Override
  public void onAdvertStart(@NonNull Advert advert, @NonNull Session session) {
    handler.post(() -> {
      currentAdvert = advert;
      // Relies on currentBreak from an earlier onAdvertStart break event; without one, the pod
      // totals, duration and offset keep their defaults and the ad counts as mid-roll.
      currentAd = toAd(advert, currentBreak);
      Ad ad = currentAd;
      if (ad != null) {
        // adWillStart and adStarted are sent back to back in one player-side task, so nothing else
        // on that side runs between them.
        extension.postOnPlayer(() -> {
              AdInterface adInterface = controller.getAdInterface();
              adInterface.adWillStart(ad);
              adInterface.adStarted(ad);
            }
        );
      }
      for (AnalyticEventObserver observer : observers) {
        observer.onAdvertStart(advert, session);
      }
    });
  }

  @Override
  public void onAdvertEnd(@NonNull Session session) {
    handler.post(() -> {
      // Unlike onSessionDeactivated, adCompleted is posted here without checking whether an ad was
      // active.
      extension.postOnPlayer(() -> controller.getAdInterface().adCompleted());
      currentAdvert = null;
      currentAd = null;
      for (AnalyticEventObserver observer : observers) {
        observer.onAdvertEnd(session);
      }
    });
  }

  @Override
  public void onAnalyticUpdate(@NonNull Session session) {
    handler.post(() -> {
      for (AnalyticEventObserver observer : observers) {
        observer.onAnalyticUpdate(session);
      }
    });
  }

  @Override
  public void onEarlyReturn(@NonNull AdBreak adBreak, @NonNull Session session) {
    handler.post(() -> {
      // An early return drops the break and advert together and, unlike onAdvertEnd, sends no
      // adCompleted.
      currentBreak = null;
      currentAdvert = null;
      currentAd = null;
      for (AnalyticEventObserver observer : observers) {
        observer.onEarlyReturn(adBreak, session);
      }
    });
  }

  @Override
  public void onSessionError(@NonNull SessionError error, @NonNull Session session) {
    handler.post(() -> {
      // The extension sees the error before any registered observer does.
      extension.onSessionError(error, session);
      for (AnalyticEventObserver observer : observers) {
        observer.onSessionError(error, session);
      }
    });
  }

  @Override
  public void onTrackingEvent(@NonNull String event, @NonNull Session session) {
    handler.post(() -> {
      for (AnalyticEventObserver observer : observers) {
        observer.onTrackingEvent(event, session);
      }
    });
  }

  @Override
  public void onTrackingError(@NonNull TrackingErrors.Error error, @NonNull Session session) {
    handler.post(() -> {
      for (AnalyticEventObserver observer : observers) {
        observer.onTrackingError(error, session);
      }
    });
  }

  /**
   * Builds a fresh Ad from the advert's identifier, title, timing, skip offset, asset URL and
   * click-through URL, adding pod data only when a break is known.
   */
  @NonNull
  private static Ad toAd(@NonNull Advert advert, @Nullable AdBreak adBreak) {
    Ad ad = new Ad();
    ad.id = advert.getIdentifier();
    VASTProperty property = advert.getProperty("AdTitle");
    if (property != null && property.getValue() != null && !property.getValue().isEmpty()) {
      ad.title = property.getValue();
    }
    ad.durationMs = advert.getDuration();
    ad.positionMs = advert.getStart();
    ad.streamType = 0;

    ad.playerType = 0;
    // a break at the very start is reported as pre-roll, everything else as mid-roll
    ad.position = adBreak != null && adBreak.getStart() == 0 ? 0 :
        1;

    // Sequence numbers below 1 are clamped, so 0 or -1 becomes position 1.
    ad.adPod.adPosition = Math.max(1, advert.getSequence());
    if (adBreak != null) {
      List<Advert> adverts = adBreak.getAdverts();
      // An empty advert list still reports a pod of one.
      ad.adPod.totalAds = Math.max(1, adverts.size());
      // Break timing is divided by 1000 into a double, e.g. 90000 becomes 90.0.
      ad.adPod.maxDuration = adBreak.getDuration() / 1000d;
      ad.adPod.timeOffset = adBreak.getStart() / 1000d;
    }
    ad.skipTimeOffset = advert.getSkipOffset() / 1000d;
    // A negative skip offset marks the ad as not skippable, e.g. -1 gives offset -0.001 and false,
    // while 5000 gives 5.0 and true.
    ad.isSkippable = advert.getSkipOffset() >= 0;

    String assetUrl = advert.getAssetUrl();
    // A null or empty asset URL leaves adAssetUri unset.
    if (assetUrl != null && !assetUrl.isEmpty()) {
      ad.adAssetUri = Uri.parse(assetUrl);
    }

    LinearCreative creative = advert.getLinearCreative();
    if (creative != null) {
      ad.clickthroughUrl = creative.getClickThroughUrl();
    }
    return ad;
  }

}
