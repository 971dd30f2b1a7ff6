/*
 * Builds playback for stream type 3 through a progressive media source that picks a container
 * extractor from the default extractor set. isFormatSupported selects the plugin by stream type
 * alone. getRendererCapabilities and createRendererContainers each use a fresh
 * BasePlayerModelBuilder to cover video, audio and subtitle. createMediaSource wires the
 * PlayerConfig and PlayerController settings into the factory: the segment retry counter, DRM
 * license managers, start position, initial position provider and CMCD. DRM init data comes from a
 * new ExtractorInitDataProvider on each call.
 */
package com.branovex.android.player;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.logutils.Log;
import com.branovex.media3.common.MediaItem;
import com.branovex.media3.exoplayer.RendererCapabilities;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.media3.exoplayer.source.ProgressiveMediaSource;
import com.branovex.media3.extractor.DefaultExtractorsFactory;

import java.util.ArrayList;
import java.util.List;

final class ExtractorPlayerPlugin implements PlayerPlugin {

    private static final String TAG = "ExtractorPlayerPlugin";

    @Override
    public boolean isFormatSupported(int streamType, @Nullable DrmConfiguration drmConfiguration) {
        // The DRM configuration is ignored, so clear and encrypted content of type 3 are both
        // accepted.
        return streamType == 3;
    }

    @Nullable
    @Override
    public RendererCapabilities[] getRendererCapabilities(@NonNull Context context, @Nullable DrmConfiguration drmConfiguration) {
        // Each call builds its own BasePlayerModelBuilder, so no capability state is kept between
        // calls.
        final BasePlayerModelBuilder builder = new BasePlayerModelBuilder();
        final List<RendererCapabilities> rendererCapabilities = new ArrayList<>();

        // Types are probed in the fixed order video, audio, subtitle. A type without capabilities
        // is logged and skipped, so the array may hold fewer than three entries and an index does
        // not map to a fixed type.
        RendererCapabilities videoCapabilities = builder.getRendererCapabilities(context, TrackRendererPlugin.Type.Video, drmConfiguration);
        if (videoCapabilities != null) {
            rendererCapabilities.add(videoCapabilities);
        } else {
            Log.w(TAG, "No renderer capabilities for type " + TrackRendererPlugin.Type.Video);
        }
        RendererCapabilities audioCapabilities = builder.getRendererCapabilities(context, TrackRendererPlugin.Type.Audio, drmConfiguration);
        if (audioCapabilities != null) {
            rendererCapabilities.add(audioCapabilities);
        } else {
            Log.w(TAG, "No renderer capabilities for type " + TrackRendererPlugin.Type.Audio);
        }

        RendererCapabilities textCapabilities = builder.getRendererCapabilities(context, TrackRendererPlugin.Type.Subtitle, drmConfiguration);
        if (textCapabilities != null) {
            rendererCapabilities.add(textCapabilities);
        } else {
            Log.w(TAG, "No renderer capabilities for type " + TrackRendererPlugin.Type.Subtitle);
        }

        // An empty list becomes null rather than an empty array, for example when all three
        // lookups return null.
        return rendererCapabilities.isEmpty() ? null : rendererCapabilities.toArray(new RendererCapabilities[0]);
    }

    @Nullable
    @Override
    public PlayerPlugin.DrmInitDataProvider createDrmInitDataProvider(ManifestModifier manifestModifier) {
        // The manifest modifier is not used.
        return new ExtractorInitDataProvider();
    }

    @NonNull
    @Override
    public MediaSource createMediaSource(@NonNull PlayerConfig config, boolean attachInitialPositionProvider, @NonNull PlayerController playerController) {
        // Data source factory for segment data
        final ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(
                playerController.getModifierDataSourceFactory(1, config),
                new DefaultExtractorsFactory()
        );

        // Setup retry policy
        factory.setRetryCounter(config.networkConfiguration.segmentsRetryConfiguration.toCounter());
        // Like every factory setter here, this runs before createMediaSource at the end of the
        // method.
        setDrmLicenseManagers(factory, playerController);

        // Set start position
        if (config.positionUs != 0) {
            // A value of 0 keeps the factory default, and any other value overrides the window
            // start.
            factory.setWindowStartPositionOverride(config.positionUs);
        }

        // Setup initial position provider
        if (attachInitialPositionProvider) {
            // The factory object itself is registered with the timeline manager, so it stays
            // referenced after this method returns.
            playerController.getTimelineManager().setInitialPositionProvider(factory);
        }

        if (playerController.getCmcdConfigurationFactory() != null) {
            // The lambda ignores its argument m and reads the controller's CMCD factory at call
            // time, always building from this config.
            factory.setCmcdConfigurationFactory(m -> playerController.getCmcdConfigurationFactory().createCmcdConfiguration(config));
        }

        // The PlayerConfig is stored as the media item tag, which ties the created source back to
        // the configuration that built it.
        final ProgressiveMediaSource mediaSource = factory.createMediaSource(
                new MediaItem.Builder()
                        .setUri(config.contentUrl)
                        .setTag(config)
                        .build());
        // Source events are posted on a Handler bound to the player looper and forwarded to a
        // ChunkSampleSourceListener for this controller.
        mediaSource.addEventListener(new Handler(playerController.getPlayerLooper()), new ChunkSampleSourceListener(playerController));
        return mediaSource;
    }

    @NonNull
    @Override
    public List<TrackRendererPlugin.TrackRendererContainer> createRendererContainers(@NonNull PlayerController playerController, @Nullable DrmConfiguration drmConfiguration) throws BranovexPlayerException {
        // Unlike getRendererCapabilities, nothing here is null-checked or skipped. A
        // BranovexPlayerException from any createRenderer call aborts the whole list.
        final BasePlayerModelBuilder builder = new BasePlayerModelBuilder();
        final List<TrackRendererPlugin.TrackRendererContainer> containers = new ArrayList<>();
        containers.add(builder.createRenderer(playerController, drmConfiguration, TrackRendererPlugin.Type.Video));
        containers.add(builder.createRenderer(playerController, drmConfiguration, TrackRendererPlugin.Type.Audio));
        containers.add(builder.createRenderer(playerController, drmConfiguration, TrackRendererPlugin.Type.Subtitle));
        return containers;
    }

}
