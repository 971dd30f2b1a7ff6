/*
 * Defines the contract between the player and a pluggable ad source. The player hands the loader a
 * PlayerController when one first becomes available, and hands it null after release. If
 * requiresMediaSourceHook returns true, the player asks createMediaSource for an ad-aware media
 * source and receives it, or an error, later through Listener. The player then maps playback
 * positions through onSetPosition and forwards state changes and position discontinuities so the
 * loader can decide when ads start, pause or end. Loaders that return false work on the plain
 * content sources they receive through onContentMediaSource and onContentMediaSourceReleased.
 */
package com.branovex.android.adverts;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerPlugin;
import com.branovex.media3.exoplayer.ExoPlayer;
import com.branovex.media3.exoplayer.source.MediaSource;

/**
 * Implemented either by loaders that build their own ad media source or by ones that only watch
 * content sources, such as ServerAdLoader subclasses; requiresMediaSourceHook tells the two kinds
 * apart.
 */
public interface AdLoader {

    /**
     * @return Returns the currently active {@link Ad} or {@code null} if no ad is active
     * at the moment
     */
    @Nullable
    Ad getCurrentAd();

    /**
     * Returns the {@link ViewGroup} to be used as the ad's UI container.
     *
     * @return The {@link ViewGroup} or {@code null} if the AdLoader is not responsible for ad UI
     * related tasks
     */
    @Nullable
    ViewGroup getAdContainer();

    /**
     * Called when a first player controller becomes available and once it has been released
     * and all references have been dropped.
     *
     * @param playerController The player controller to be used or {@code null} if the controller
     *                         has now been released
     */
    void setPlayerController(@Nullable PlayerController playerController);

    /**
     * Called when playback is finished or the player shuts down
     */
    void release();

    /**
     * Does this ad loader implement the ad replacement logic via a hook to the media source or does
     * it control everything else manually.
     * <p>
     * If this method returns {@code true} the {@link #createMediaSource(Object, PlayerConfig, PlayerPlugin, Listener)}
     * will be called. If it returns {@code false} it will not be called.
     *
     * @return For a player controlled ad loader {@code true} otherwise {@code false}
     */
    default boolean requiresMediaSourceHook() {
        // The default is true, so a loader that does not override this method must implement
        // createMediaSource. ServerAdLoader overrides it as a final false, and its
        // createMediaSource throws.
        return true;
    }

    /**
     * Called when an ad source needs to be constructed for a specific ads identifier. This is a
     * combination between the information supplied in the playlist item's {@link PlayerConfig}
     * plus an optional opaque {@link Adverts.Builder#getAdsIdentifier(PlayerConfig)} object argument.
     * This allows loading ads from very complex sources.
     * <p>
     * Due to asynchronous processing often involved you can construct your {@link MediaSource} asynchronously
     * and also return it via the supplied {@link Listener} callback.
     *
     * @param adsId        Ads identifier as supplied by
     *                     {@link Adverts.Builder#getAdsIdentifier(PlayerConfig)} or the player config
     *                     if no ad identifier has been supplied.
     * @param playerConfig The player config the plays a role in this ads media source
     * @param playerPlugin The reference to the plugin
     * @param listener     A listener interface to be notified once a media source had been prepared
     */
    void createMediaSource(@NonNull Object adsId, @NonNull PlayerConfig playerConfig,
                           @NonNull PlayerPlugin playerPlugin, @NonNull Listener listener);

    /**
     * Called from within the {@link com.branovex.android.player.media3.PlayerControllerImpl} anytime a timeline
     * change occurs. The {@link Listener} provides information about a newly inserted or removed timeline
     * and made available via the {@link Listener#onMediaSource(MediaSource)}.
     * <p>
     * The position time-line supplied in this callback is provided exactly like yielded by the {@link com.branovex.android.player.media3.PlayerControllerImpl}.
     * If no {@link MediaSource} was yet supplied the position will represent media time. If the
     * setPosition() call follows a {@link #createMediaSource(Object, PlayerConfig, PlayerPlugin, Listener)}
     * the position time-line will represent the media times of the ad media source.
     *
     * @param newPositionUs The new position in microseconds in the timeline
     * @return The absolute content time position in the content timeline microseconds.
     */
    long onSetPosition(long newPositionUs);

    /**
     * Notifies the AdLoader that the first player state change event has been reached.
     * Due to the unclear situation of when it is safe to start pre-roll ad loading this event
     * is needed since at times even in automatic playback, the {@link CoreListener#onReady(boolean)}
     * might not be called and the {@link com.branovex.android.player.media3.PlayerControllerImpl} only triggers
     * a {@link Player#STATE_BUFFERING} event on user-interaction (unless
     * the user explicitly gave interaction permission). In general this is a solid event
     * which is always a safe event to always consider a player state change.
     */
    void onPlayerStateChanged(boolean playWhenReady, final int playbackState);

    /**
     * Called when the current video position changes. Can be used by the ad loader to manage the
     * ad as a result of seek, e.g. cancel, skip, etc.
     */
    void onPositionDiscontinuity(int reason);

    /**
     * Attempts to schedule a new ad during the content. The supplied {@code scheduleRequest} is usually
     * limited to a delay before the ad should play.
     *
     * @param scheduleRequest Custom implementation specific scheduling information for this request
     * @throws {@link UnsupportedOperationException} if the AdLoader does not support this kind of
     *                                               scheduling interface. Note, at this time no
     *                                               default property escape hatch is implemented.
     */
    void scheduleAd(@NonNull AdRequest scheduleRequest);

    /**
     * Returns the {@link AdApi} for controlling the AdController or {@code null} if no api is available.
     *
     * @return The {@link AdApi} for controlling ads.
     */
    @Nullable
    AdApi getAdApi();

    /**
     * Get the position of the supplied {@code ad} in the stream in milliseconds.
     */
    long getAdPositionMs(@NonNull Ad ad, @NonNull ExoPlayer player);

    /**
     * Called when a {@link MediaSource} has been added to the playlist.
     *
     * @param playerConfig      The {@link PlayerConfig} associated with the media source
     * @param contentMediaSource The associated player config's media source
     */
    default void onContentMediaSource(@NonNull PlayerConfig playerConfig, @NonNull final MediaSource contentMediaSource) {
        // Default NOP
    }

    /**
     * Called when a {@link MediaSource} has been released from the playlist.
     *
     * @param playerConfig          The {@link PlayerConfig} associated with the media source
     * @param releasedContentMediaSource The media source that was released
     */
    default void onContentMediaSourceReleased(@NonNull PlayerConfig playerConfig, @NonNull final MediaSource releasedContentMediaSource) {
        // Default NOP
    }

    /**
     * Callback that receives the result of createMediaSource, so that method may return before the
     * source is built and report the outcome later from asynchronous work.
     */
    interface Listener {

        /**
         * Delivers the finished ad-aware media source that the player should play instead of the
         * plain content source.
         */
        void onMediaSource(@NonNull MediaSource mediaSource);

        /**
         * Reports that building the ad media source failed, so the player can react instead of
         * waiting for a source that will not arrive.
         */
        void onError(@NonNull Exception e);

    }
}
