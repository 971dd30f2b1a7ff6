/*
 * Base class for ad loaders that work on ads already stitched into the content media source, not
 * on a media source they build themselves. It fixes requiresMediaSourceHook to false and makes
 * createMediaSource throw, so the player never takes the media-source path. It also holds the
 * controller handed in by setPlayerController and clears it on release, and it rejects scheduling
 * and offers no UI container.
 */
package com.branovex.android.adverts;

import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerPlugin;
import com.branovex.media3.exoplayer.source.MediaSource;

/**
 * An {@link AdLoader} implementation that handles the common functionality of server-side ad
 * loaders, such as:
 * - providing the {@link PlayerController} to the implementation.
 * - blocking requests for player controller managed ad loading
 * <p>
 * The subclass only needs to deal with reporting ad state changes to the player controller.
 */
public abstract class ServerAdLoader implements AdLoader {

    /**
     * Set only through setPlayerController and cleared by release; subclasses read it through
     * getPlayerController and must handle null.
     */
    @Nullable
    private PlayerController playerController;

    protected ServerAdLoader() {
    }

    @Nullable
    @Override
    public ViewGroup getAdContainer() {
        return null;
    }

    /**
     * Subclasses have to call super, or getPlayerController will keep returning the old
     * controller.
     */
    @CallSuper
    @Override
    public void setPlayerController(@Nullable PlayerController playerController) {
        this.playerController = playerController;
    }

    @CallSuper
    @Override
    public void release() {
        playerController = null;
    }

    @Nullable
    protected PlayerController getPlayerController() {
        return playerController;
    }

    /**
     * Final, so no subclass can opt back into createMediaSource, which always throws here.
     */
    @Override
    public final boolean requiresMediaSourceHook() {
        return false;
    }

    @Override
    public final void createMediaSource(@NonNull Object adsId, @NonNull PlayerConfig playerConfig, @NonNull PlayerPlugin playerPlugin,
                                        @NonNull Listener listener) {
        throw new UnsupportedOperationException("Server-side ad loaders operate on existing content media sources.");
    }

    /**
     * Not final, so a subclass can override it; HlsInterstitialAdLoader overrides it only to throw
     * its own message.
     */
    @Override
    public void scheduleAd(@NonNull AdRequest adRequest) {
        throw new UnsupportedOperationException("Server-side ad loaders do not support scheduling ad requests.");
    }

    @Override
    public void onContentMediaSource(@NonNull PlayerConfig playerConfig, @NonNull final MediaSource contentMediaSource) {
        // Default NOP
    }

}
