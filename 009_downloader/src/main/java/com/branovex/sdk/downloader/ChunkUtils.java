/*
 * Helpers that choose renderer capabilities and run track selection for a download.
 * getRendererCapabilities asks the player plugins in order for one that supports the content type
 * and DRM setup. createModel sets up an ExtendedTrackSelector with size, HD and codec filters,
 * selects tracks against those capabilities and builds a model selection from the result.
 */
package com.branovex.sdk.downloader;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.ExtendedTrackSelector;
import com.branovex.android.player.PlayerPlugin;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectorResult;
import com.google.android.exoplayer2.util.Util;

class ChunkUtils {
    private final static String TAG = "ChunkUtils";

    /**
     * If prefferdVideoSize equals the auto filter constant, the device's physical display size
     * becomes the maximum resolution. An ExoPlaybackException from selection is logged and yields
     * null; other exceptions reach the caller.
     */
    @Nullable
    static ExtendedTrackSelector.ModelSelection createModel(@NonNull Context context, @NonNull RendererCapabilities[] rendererCapabilities,
                                                            @NonNull TrackGroupArray trackGroups,
                                                            int preferedVideoCodec, @NonNull Point prefferdVideoSize,
                                                            boolean hdEnabled) {
        ExtendedTrackSelector.ModelSelection ms = null;
        try {
            ExtendedTrackSelector extendedTrackSelector = new ExtendedTrackSelector();
            Point videoMaxSize= prefferdVideoSize.equals(SdkConsts.VIDEO_SIZE_FILTER_AUTO) ? Util.getPhysicalDisplaySize(context) : prefferdVideoSize;
            extendedTrackSelector.setVideoMaxResolution(videoMaxSize.x, videoMaxSize.y);
            extendedTrackSelector.setVideoHdEnabled(hdEnabled);
            extendedTrackSelector.setVideoCodecFilter(preferedVideoCodec);
            TrackSelectorResult selectorResult = extendedTrackSelector.selectTracks(rendererCapabilities, trackGroups);
            ms = extendedTrackSelector.createModel(selectorResult);
        } catch (ExoPlaybackException e) {
            Log.e(TAG, "Error creating model: " + e.getMessage());
        }
        return ms;
    }

    /**
     * The first plugin whose isFormatSupported returns true supplies the capabilities. Null means
     * no plugin matched, and DashDownloader then builds its model with no track downloads.
     */
    @Nullable
    static RendererCapabilities[] getRendererCapabilities(@NonNull Context context, final int contentType, @Nullable final DrmConfiguration drmConfiguration) {
        for (PlayerPlugin plugin: PlayerSDK.getPlayerPlugins()) {
            if (plugin.isFormatSupported(contentType, drmConfiguration)) {
                return plugin.getRendererCapabilities(context, drmConfiguration);
            }
        }
        return null;
    }
}
