/*
 * Follows the player's ad group and ad index within the active HLS interstitial media source, and
 * turns every change into ad lifecycle reports on the controller's AdInterface. Interstitial
 * sources come in through onContentMediaSource. With a playlist they are kept per item and
 * switched in by the playlist listener; without a playlist they become active at once. On each
 * state change or discontinuity, maybeUpdateCurrentAd compares the player's position with
 * currentAdInfo. On a change it marks the previous ad as played, reports completion, and then
 * either starts the new ad or tells the source that content has resumed. Seeking out of an ad is
 * reported as a skip.
 */
package com.branovex.android.adverts;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.SingleControllerPlaylist;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.media3.common.AdPlaybackState;
import com.branovex.media3.common.Player;
import com.branovex.media3.common.util.Log;
import com.branovex.media3.common.util.Util;
import com.branovex.media3.exoplayer.ExoPlayer;
import com.branovex.media3.exoplayer.hls.HlsInterstitialMediaSource;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.utils.TimeUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * An {@link AdLoader} implementation which reports information about current HLS interstitials to the render side.
 */
public class HlsInterstitialAdLoader extends ServerAdLoader {

    private static final String TAG = "HlsInterstitialAdLoader";

    /**
     * The source whose ad groups are being interpreted now; while it is null, maybeUpdateCurrentAd
     * does nothing, so no ad events are sent.
     */
    @Nullable
    private HlsInterstitialMediaSource currentInterstitialMediaSource = null;

    /**
     * Interstitial sources keyed by playlist item config, filled only when the controller is a
     * playlist and read on item changes.
     */
    @NonNull
    private final Map<PlayerConfig, HlsInterstitialMediaSource> configsToSources = new HashMap<>();

    /**
     * The ad that was last reported as started; it stays non-null until that ad completes, is
     * skipped or the loader is released.
     */
    @Nullable
    private AdInfo currentAdInfo = null;

    /**
     * Removes the playlist listener before super drops the old controller, because
     * cleanupPlaylistListeners finds the playlist through getPlayerController. With a null
     * controller, setupPlaylistListeners then adds nothing.
     */
    @Override
    public void setPlayerController(@Nullable PlayerController playerController) {
        if (playerController == null) {
            cleanupPlaylistListeners();
        }
        super.setPlayerController(playerController);
        setupPlaylistListeners();
    }

    @Nullable
    @Override
    public Ad getCurrentAd() {
        return currentAdInfo != null ? currentAdInfo.ad : null;
    }

    @Override
    public void release() {
        // Drops the controller and forgets the tracked ad, so a later update starts from a state
        // with no ad.
        super.release();
        currentAdInfo = null;
        cleanupPlaylistListeners();
    }

    /**
     * Returns the position unchanged, because this loader builds no separate ad media source and
     * positions are already on the content timeline.
     */
    @Override
    public long onSetPosition(long newPositionUs) {
        return newPositionUs;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Refreshes the tracked ad first, so the pause or resume below is reported for the ad
        // playing now rather than a stale one.
        maybeUpdateCurrentAd();
        final PlayerController playerController = getPlayerController();
        if (currentAdInfo == null || playerController == null) {
            return;
        }

        // A pause is reported whenever playWhenReady is false. A resume is reported only when
        // playback is ready, so buffering while playWhenReady is true reports nothing.
        if (!playWhenReady) {
            playerController.getAdInterface().adPaused();
        } else if (playbackState == Player.STATE_READY) {
            playerController.getAdInterface().adResumed(currentAdInfo.ad);
        }
    }

    @Override
    public void onPositionDiscontinuity(@Player.DiscontinuityReason int reason) {
        final PlayerController playerController = getPlayerController();
        // A seek that leaves all ad groups (current ad group index below 0) while an ad is tracked
        // counts as a skip, after which the ad ends. Clearing currentAdInfo before the update means
        // that ad is not marked played.
        if (reason == Player.DISCONTINUITY_REASON_SEEK && currentAdInfo != null && playerController != null) {
            final ExoPlayer player = playerController.getPlayer();
            if (player != null && player.getCurrentAdGroupIndex() < 0) {
                playerController.getAdInterface().adSkipped();
                playerController.getAdInterface().adCompleted();
                currentAdInfo = null;
            }
        }
        maybeUpdateCurrentAd();
    }

    @NonNull
    private final SingleControllerPlaylist.AbstractPlaylistListener playlistListener = new SingleControllerPlaylist.AbstractPlaylistListener() {
        @Override
        public void onItemChange(@NonNull PlayerConfig config) {
            SingleControllerPlaylist playlist = (SingleControllerPlaylist) getPlayerController();
            if (playlist != null) {
                // Finish any running ad when the playlist item switches and activate the
                // interstitial media source of the new item.
                playlist.getAdInterface().adCompleted();
                currentAdInfo = null;
                // Looks the source up under the config the playlist returns for the item, which is
                // the key onContentMediaSource stored it under; an item with no interstitial
                // source leaves the active source null.
                PlayerConfig internalConfig = playlist.getPlayerConfig(config);
                currentInterstitialMediaSource = configsToSources.get(internalConfig);
            }
        }
    };

    private void setupPlaylistListeners() {
        PlayerController playerController = getPlayerController();
        if (playerController instanceof SingleControllerPlaylist) {
            SingleControllerPlaylist playlist = (SingleControllerPlaylist) playerController;
            playlist.addPlaylistListener(playlistListener);
        }
    }

    private void cleanupPlaylistListeners() {
        PlayerController playerController = getPlayerController();
        if (playerController instanceof SingleControllerPlaylist) {
            SingleControllerPlaylist playlist = (SingleControllerPlaylist) playerController;
            playlist.removePlaylistListener(playlistListener);
        }
    }

    /**
     * Runs on every state change and discontinuity. An ad is identified by its group's id together
     * with its index, so moving from ad 0 to ad 1 of the same group counts as a change. While in
     * content with no tracked ad, every call goes through the content branch and calls
     * onContentResumed again.
     */
    private void maybeUpdateCurrentAd() {
        if (currentInterstitialMediaSource == null) {
            return;
        }

        final PlayerController playerController = getPlayerController();
        final ExoPlayer player = playerController.getPlayer();
        if (player == null) {
            Log.w(TAG, "Unexpected null player!");
            return;
        }
        int adGroupIndex = player.getCurrentAdGroupIndex();
        String adId = currentInterstitialMediaSource.getIdForAdGroup(adGroupIndex);
        int adIndex = player.getCurrentAdIndexInAdGroup();
        // Util.areEqual also matches two null ids, so a null id alone does not count as a change.
        if (currentAdInfo == null || !Util.areEqual(currentAdInfo.adId, adId) || currentAdInfo.adIndex != adIndex) {
            if (currentAdInfo != null) {
                Log.i(TAG, "Ad played. Id: " + currentAdInfo.adId + ", index: " + currentAdInfo.adIndex);
                // Marks the outgoing ad as played in the source before reporting completion, so
                // the source records the ad under its previous id and index.
                currentInterstitialMediaSource.setAdPlayed(currentAdInfo.adId, currentAdInfo.adIndex);
                playerController.getAdInterface().adCompleted();
            }
            if (adGroupIndex >= 0 && adIndex >= 0) {
                if (playerController != null) {
                    currentAdInfo = getAdInfo(adId, adGroupIndex, adIndex);
                    // adWillStart and adStarted are sent one right after the other, because the ad
                    // is already playing by the time the change is seen.
                    playerController.getAdInterface().adWillStart(currentAdInfo.ad);
                    playerController.getAdInterface().adStarted(currentAdInfo.ad);
                } else {
                    currentAdInfo = null;
                }
            } else {
                currentAdInfo = null;
                currentInterstitialMediaSource.onContentResumed();
            }
        }
    }

    /**
     * Builds the reported Ad from the source's ad playback state. Its id is the group id, an
     * underscore and the index, so a null group id gives "null_0". The duration is that ad's own
     * duration. The position is the sum of the earlier ads in the group; for durations of 15000000
     * and 30000000 µs and adIndex 2, positionMs is 45000. If there is no playback state, the
     * duration and position are left unset.
     */
    private AdInfo getAdInfo(String adId, int adGroupIndex, int adIndex) {
        Ad ad = new Ad();

        ad.id = adId + "_" + adIndex;
        AdPlaybackState adPlaybackState = currentInterstitialMediaSource.getAdPlaybackState();
        if (adPlaybackState != null) {
            AdPlaybackState.AdGroup adGroup = adPlaybackState.getAdGroup(adGroupIndex);
            ad.durationMs = TimeUtils.us2ms(adGroup.durationsUs[adIndex]);
            long adPositionUs = 0L;
            for (int i = 0; i < adIndex; i++) {
                adPositionUs += adGroup.durationsUs[i];
            }
            ad.positionMs = TimeUtils.us2ms(adPositionUs);
        }
        // Sets the same values for every interstitial ad, and disables the ad UI because the
        // stream itself carries the ads.
        ad.position = 1;
        ad.streamType = 1;
        ad.playerType = 0;
        ad.isUiDisabled = true;
        return new AdInfo(adId, adIndex, ad);
    }

    @Override
    public void scheduleAd(@NonNull AdRequest adRequest) {
        throw new UnsupportedOperationException("Can't schedule HLS interstitial ads!");
    }

    @Override
    public void onContentMediaSource(@NonNull PlayerConfig playerConfig, @NonNull final MediaSource mediaSource) {
        if (mediaSource instanceof HlsInterstitialMediaSource) {
            if (getPlayerController() instanceof SingleControllerPlaylist) {
                // We have a playlist
                configsToSources.put(playerConfig, (HlsInterstitialMediaSource) mediaSource);
            } else {
                // If we don't have a playlist we always activate the given media source
                currentInterstitialMediaSource = (HlsInterstitialMediaSource) mediaSource;
            }
        }
    }

    @Override
    public void onContentMediaSourceReleased(@NonNull PlayerConfig playerConfig, @NonNull final MediaSource mediaSource) {
        if (!(mediaSource instanceof HlsInterstitialMediaSource)) {
            // Ignore any non-interstitial media source
            return;
        }
        // Compares by identity, so a mapping that has already been replaced by a newer source for
        // the same config is kept.
        if (configsToSources.get(playerConfig) == mediaSource) {
            // Clear media source from map only if it is mapped to the given config
            configsToSources.remove(playerConfig);
        }
        if (currentInterstitialMediaSource == mediaSource) {
            // If the just released media source is the currently active, reset it
            currentInterstitialMediaSource = configsToSources.get(playerConfig);
        }
    }

    @Override
    @Nullable
    public AdApi getAdApi() {
        return null;
    }

    @Override
    public long getAdPositionMs(@NonNull Ad ad, @NonNull ExoPlayer player) {
        // Ignores the ad and returns the player's current position in milliseconds.
        return player.getCurrentPosition();
    }

    private void reportAdError(BranovexPlayerException exception) {
        final PlayerController playerController = getPlayerController();
        if (playerController != null) {
            playerController.getAdInterface().adError(currentAdInfo != null ? currentAdInfo.ad : null, exception);
        }
    }

    /**
     * The identity of a reported ad (group id plus index within the group) together with the Ad
     * object that was sent to listeners.
     */
    private static class AdInfo {

        @Nullable
        final String adId;
        final int adIndex;
        @NonNull
        final Ad ad;

        AdInfo(@Nullable String adId, int adIndex, @NonNull Ad ad) {
            this.adId = adId;
            this.adIndex = adIndex;
            this.ad = ad;
        }
    }
}
