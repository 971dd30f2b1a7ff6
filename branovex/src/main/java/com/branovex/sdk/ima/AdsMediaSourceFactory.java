/*
 * Turns each ad creative's MediaItem into a playable MediaSource. It builds a PlayerConfig from
 * the item's URI and hands it to the PlayerController together with the first PlayerPlugin that
 * supports the resulting content type. When the content type cannot be detected from the URI, the
 * SDK-wide ad setting supplies a fallback content type. Every failure comes back as an
 * ErrorMediaSource carrying an IOException instead of a thrown exception: a missing URI, an
 * undetectable type with the fallback off, or no matching plugin. The configuration setters accept
 * and discard their arguments, so values passed to them have no effect on the sources built here.
 */
package com.branovex.sdk.ima;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;

import com.branovex.android.PlayerSDK;
import com.branovex.android.player.ErrorMediaSource;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerPlugin;
import com.branovex.logutils.Log;
import com.branovex.media3.common.MediaItem;
import com.branovex.media3.common.util.UnstableApi;
import com.branovex.media3.exoplayer.DefaultPositionProvider;
import com.branovex.media3.exoplayer.drm.DrmSessionManagerProvider;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.media3.exoplayer.source.MediaSourceFactory;
import com.branovex.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import com.branovex.utils.StringUtils;

import java.io.IOException;

@OptIn(markerClass = UnstableApi.class)
final class AdsMediaSourceFactory implements MediaSourceFactory {
    private static final String TAG = "AdsMediaSourceFactory";
    @NonNull
    private final PlayerController controller;

    /**
     * The controller is kept for the factory's lifetime and builds every source that
     * createMediaSource returns, apart from the error sources.
     */
    AdsMediaSourceFactory(@NonNull final PlayerController controller) {
        this.controller = controller;
    }

    @NonNull
    @Override
    public MediaSourceFactory setDrmSessionManagerProvider(@Nullable DrmSessionManagerProvider drmSessionManagerProvider) {
        // Returns this without storing the provider, as do the three setters below, so chained
        // configuration calls succeed but change nothing.
        return this;
    }

    @NonNull
    @Override
    public MediaSourceFactory setAudioDrmSessionManagerProvider(@NonNull DrmSessionManagerProvider drmSessionManagerProvider) {
        return this;
    }

    @NonNull
    @Override
    public MediaSourceFactory setInitialPositionProvider(@Nullable DefaultPositionProvider initialPositionProvider) {
        return this;
    }

    @NonNull
    @Override
    public MediaSource.Factory setLoadErrorHandlingPolicy(@NonNull LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
        return this;
    }

    @NonNull
    @Override
    public MediaSource createMediaSource(@NonNull MediaItem mediaItem) {
        // The URI comes from localConfiguration, which may be absent; a missing configuration and
        // a null URI both lead to the error source below.
        Uri uri = null;
        if (mediaItem.localConfiguration != null) {
            uri = mediaItem.localConfiguration.uri;
        }
        if (uri == null) {
            return new ErrorMediaSource(mediaItem, new IOException("URI is null"));
        } else {
            PlayerConfig cfg;
            try {
                // The Builder works out the content type from the URI string, and the catch below
                // treats an IllegalArgumentException as a failed detection.
                cfg = new PlayerConfig.Builder(uri.toString()).get();
            } catch (IllegalArgumentException e) {
                int fallback = PlayerSDK.AD_SETTINGS.creativeFormatFallback;
                // -1 disables the fallback content type
                if (fallback == -1) {
                    final String msg = "Unable to detect ad creative format and fallback is disabled: " + uri;
                    Log.w(TAG, msg);
                    return new ErrorMediaSource(mediaItem, new IOException(msg));
                }
                Log.i(TAG, "Unable to detect ad creative format from URI, using fallback: " + StringUtils.contentTypeToString(fallback));
                // Rebuilds the config with the fallback forced as the content type, so the plugin
                // lookup below matches against the fallback rather than a detected type.
                cfg = new PlayerConfig.Builder(uri.toString()).contentType(fallback).get();
            }

            // Plugins are tried in the order PlayerSDK returns them, and the first whose
            // isFormatSupported accepts both the content type and the DRM configuration wins, so
            // that order decides between plugins that overlap.
            for (PlayerPlugin playerPlugin : PlayerSDK.getPlayerPlugins()) {
                if (playerPlugin.isFormatSupported(cfg.contentType, cfg.drmConfiguration)) {
                    return controller.createContentMediaSource(cfg, false, playerPlugin);
                }
            }

            final String msg = "No PlayerPlugin found for content type: " + StringUtils.contentTypeToString(cfg.contentType) + ", ad creative: " + uri;
            Log.w(TAG, msg);
            return new ErrorMediaSource(mediaItem, new IOException(msg));
        }
    }

    @NonNull
    @Override
    public int[] getSupportedTypes() {
        // A new array is built on every call, so a caller that modifies the result does not affect
        // later calls.
        return new int[]{0, 2, 4, 1};
    }
}
