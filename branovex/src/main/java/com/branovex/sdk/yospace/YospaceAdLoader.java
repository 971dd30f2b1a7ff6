/*
 * Server-side ad loader that hands its work to the YospaceComponent of the current controller: the
 * wrapped ad API, the current-ad lookup, seek redirection and the elapsed position within an ad.
 * setPlayerController binds the component and release unbinds it, and until a component is bound,
 * every method falls back to player values or null.
 */
package com.branovex.sdk.yospace;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.adverts.Ad;
import com.branovex.android.adverts.AdApi;
import com.branovex.android.adverts.AdApiWrapper;
import com.branovex.android.adverts.ServerAdLoader;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.media3.common.C;
import com.branovex.media3.exoplayer.ExoPlayer;
import com.branovex.utils.TimeUtils;

/**
 * A server ad loader based on yospace
 */
final class YospaceAdLoader extends ServerAdLoader {
  /**
   * Stores the component we exchange data with
   */
  @Nullable
  private YospaceComponent component;
  /**
   * Holds our ad api
   */
  @NonNull
  private final AdApiWrapper api = new AdApiWrapper();

  YospaceAdLoader(@NonNull PlayerConfig config) {
  }

  @Override
  public void setPlayerController(@Nullable PlayerController controller) {
    super.setPlayerController(controller);
    // The component is looked up again on every controller change, and a null controller clears
    // both it and the API delegate.
    component = controller == null ? null : controller.getComponent(YospaceComponent.class);
    api.setDelegate(component == null ? null : component.getAdApi());
  }

  @Nullable
  @Override
  public Ad getCurrentAd() {
    return component == null ? null : component.getCurrentAd();
  }

  @NonNull
  @Override
  public AdApi getAdApi() {
    return api;
  }

  @Override
  public long onSetPosition(long newPositionUs) {
    // While a skip is in progress the position passes through unchanged; otherwise it is converted
    // to milliseconds, possibly redirected by willSeekTo, and converted back to microseconds.
    if (component != null && !component.isSkipping()) {
      return TimeUtils.ms2us(component.willSeekTo(TimeUtils.us2ms(newPositionUs)));
    }
    return newPositionUs;
  }

  @Override
  public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    // no op
  }

  @Override
  public void onPositionDiscontinuity(int reason) {
    // no op
  }

  @Override
  public long getAdPositionMs(@NonNull Ad ad, @NonNull ExoPlayer player) {
    // unset ad position
    if (ad.positionMs == C.TIME_UNSET) {
      return 0;
    }
    // Elapsed time within the ad is the session playhead minus the ad start, clamped at 0, e.g.
    // playhead 47000 with the ad at 45000 gives 2000.
    long abs = component == null ? player.getCurrentPosition() : component.playheadForPositionMs(player.getCurrentPosition());
    return Math.max(0, abs - ad.positionMs);
  }

  @Override
  public void release() {
    super.release();
    api.setDelegate(null);
    component = null;
  }
}
