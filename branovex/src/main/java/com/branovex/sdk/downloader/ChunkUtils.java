/*
 * Static helpers that let a downloader pick tracks and set up DRM without running a player.
 * Renderer capabilities and DRM license managers both come from the first PlayerPlugin that
 * supports the format type. Those capabilities feed an ExtendedTrackSelector that builds the
 * selectable track model. The license managers are attached to a MediaSource factory by track type
 * and must be released with close once the caller is done.
 */
package com.branovex.sdk.downloader;

import android.content.Context;
import android.graphics.Point;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmLicenseManager;
import com.branovex.android.network.DefaultDataSourceFactory;
import com.branovex.android.player.ExtendedTrackSelector;
import com.branovex.android.player.PlayerPlugin;
import com.branovex.android.player.TrackRendererPlugin;
import com.branovex.android.player.VideoFilterConfiguration;
import com.branovex.android.utils.ScreenUtils;
import com.branovex.logutils.Log;
import com.branovex.media3.common.Timeline;
import com.branovex.media3.exoplayer.ExoPlaybackException;
import com.branovex.media3.exoplayer.RendererCapabilities;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.media3.exoplayer.source.TrackGroupArray;
import com.branovex.media3.exoplayer.trackselection.TrackSelectorResult;

import java.util.Collections;

class ChunkUtils {

    private static final String TAG = "ChunkUtils";

    /**
     * Configures a track selector from the window size and the given filters, runs one selection
     * over trackGroups and turns it into a model. Returns null when selection throws.
     */
    @Nullable
    static ExtendedTrackSelector.ModelSelection createModel(@NonNull Context context,
                                                            @NonNull RendererCapabilities[] rendererCapabilities,
                                                            @NonNull TrackGroupArray trackGroups,
                                                            int videoCodecFilter,
                                                            @NonNull Point videoSizeFilter,
                                                            boolean isHdPlaybackEnabled) {
        ExtendedTrackSelector.ModelSelection model = null;
        Point windowSize = ScreenUtils.getWindowSize(context);
        ExtendedTrackSelector trackSelector = new ExtendedTrackSelector(windowSize);
        // The AUTO constant switches to a viewport-based filter. Any other point is a hard cap;
        // for example, Point(1280, 720) limits video to 1280x720.
        if (videoSizeFilter.equals(SdkConsts.VIDEO_SIZE_FILTER_AUTO)) {
            trackSelector.setVideoFilter(new VideoFilterConfiguration.Builder().enableViewportFilter(true).get(), null);
        } else {
            trackSelector.setVideoMaxResolution(videoSizeFilter.x, videoSizeFilter.y);
        }
        trackSelector.setVideoHdEnabled(isHdPlaybackEnabled);
        trackSelector.setVideoCodecFilter(videoCodecFilter);

        try {
            // A fixed period id 0 and an empty timeline are enough here because no playback takes
            // place. A selection failure is only logged, and the caller receives null.
            TrackSelectorResult result = trackSelector.selectTracks(rendererCapabilities, trackGroups, new MediaSource.MediaPeriodId(0), Timeline.EMPTY);
            model = trackSelector.createModel(result);
        } catch (ExoPlaybackException e) {
            Log.e(TAG, "Error creating model: " + e.getMessage());
        }

        return model;
    }

    /**
     * Returns with all renderer capabilities for the requested format type
     */
    @Nullable
    static RendererCapabilities[] getRendererCapabilities(@NonNull final Context context, int formatType, @Nullable DrmConfiguration drmConfiguration) {
        // get renderer capabilities
        for (PlayerPlugin pp : PlayerSDK.getPlayerPlugins()) {
            // The first plugin that accepts the format and DRM configuration wins, so plugin
            // registration order decides which capabilities are used. Null means no plugin
            // supports the format.
            if (pp.isFormatSupported(formatType, drmConfiguration)) {
                return pp.getRendererCapabilities(context, drmConfiguration);
            }
        }
        return null;
    }

    /**
     * Uses the same first-match rule as getRendererCapabilities and returns null when no plugin
     * supports the format. The managers returned must later be released through close.
     */
    @Nullable
    static DrmLicenseManager[] createDrmLicenseManagers(@NonNull final Context context, int formatType, @Nullable DrmConfiguration drmConfiguration) {
        // use the first plugin supporting the format
        for (PlayerPlugin pp : PlayerSDK.getPlayerPlugins()) {
            if (pp.isFormatSupported(formatType, drmConfiguration)) {
                // Managers get a fresh DefaultDataSourceFactory and the SDK's default downloader
                // network configuration, and both list arguments are empty.
                return pp.createDrmLicenseManagers(context, drmConfiguration, null, null, new DefaultDataSourceFactory(context), PlayerSDK.DEFAULT_DOWNLOADER_NETWORK_CONFIGURATION, Collections.emptyList(), Collections.emptyList());
            }
        }
        return null;
    }

    /**
     * Video and Other managers become the main DRM session manager, and Audio managers become the
     * audio one. Managers of any other track type are not attached.
     */
    static void setDrmLicenseManagers(@NonNull final MediaSource.Factory factory, @NonNull DrmLicenseManager[] managers) {
        for (final DrmLicenseManager dlm : managers) {
            if (dlm.getTrackType() == TrackRendererPlugin.Type.Video || dlm.getTrackType() == TrackRendererPlugin.Type.Other) {
                // The provider ignores the media item and always returns this manager. A later
                // manager of the same kind replaces the provider set by an earlier one.
                factory.setDrmSessionManagerProvider(mediaItem -> dlm);
            } else if (dlm.getTrackType() == TrackRendererPlugin.Type.Audio) {
                factory.setAudioDrmSessionManagerProvider(mediaItem -> dlm);
            }
        }
    }

    /**
     * A null array is accepted and does nothing; otherwise every manager is closed in order.
     */
    static void close(@Nullable DrmLicenseManager[] managers) {
        if (managers != null) {
            for (final DrmLicenseManager dlm : managers) {
                dlm.close();
            }
        }
    }
}
