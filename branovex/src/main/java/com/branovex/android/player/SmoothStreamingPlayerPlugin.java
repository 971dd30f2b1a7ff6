/*
 * Plugs Smooth Streaming playback into the player for format code 2. It reports renderer
 * capabilities and supplies the DRM init data provider. It builds an SsMediaSource from a
 * PlayerConfig, wiring in retry counters, live delay, start position, DRM, CMCD and event
 * reporting from the PlayerController. Renderers come from BasePlayerModelBuilder, and the same
 * video, audio and subtitle types are used by both the capabilities query and renderer creation.
 */
package com.branovex.android.player;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.SdkConsts;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.logutils.Log;
import com.branovex.media3.common.MediaItem;
import com.branovex.media3.exoplayer.RendererCapabilities;
import com.branovex.media3.exoplayer.smoothstreaming.DefaultSsChunkSource;
import com.branovex.media3.exoplayer.smoothstreaming.SsMediaSource;
import com.branovex.media3.exoplayer.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

class SmoothStreamingPlayerPlugin implements PlayerPlugin {

    private static final String TAG = "SsPlayerPlugin";

    @Override
    public boolean isFormatSupported(int format, @Nullable DrmConfiguration configuration) {
        // Only format code 2 is accepted, whatever the DRM configuration.
        return format == 2;
    }

    @Nullable
    @Override
    public RendererCapabilities[] getRendererCapabilities(@NonNull Context context,
        @Nullable DrmConfiguration drmConfiguration) {
        BasePlayerModelBuilder builder = new BasePlayerModelBuilder();

        RendererCapabilities[] capabilities = null;
        List<RendererCapabilities> listRendererCapabilities = new ArrayList<>();

        // Each missing renderer type is logged and skipped, so the array may hold fewer than three
        // entries. The order is video, audio, subtitle.
        RendererCapabilities videoRenderer = builder.getRendererCapabilities(context, TrackRendererPlugin.Type.Video, drmConfiguration);
        if (videoRenderer != null) {
            listRendererCapabilities.add(videoRenderer);
        }
        else {
            Log.w(TAG, "No renderer capabilities for type " + TrackRendererPlugin.Type.Video);
        }

        RendererCapabilities audioRenderer = builder.getRendererCapabilities(context, TrackRendererPlugin.Type.Audio, drmConfiguration);
        if (audioRenderer != null) {
            listRendererCapabilities.add(audioRenderer);
        }
        else {
            Log.w(TAG, "No renderer capabilities for type " + TrackRendererPlugin.Type.Audio);
        }

        RendererCapabilities subtitleRenderer = builder.getRendererCapabilities(context, TrackRendererPlugin.Type.Subtitle, drmConfiguration);
        if (subtitleRenderer != null) {
            listRendererCapabilities.add(subtitleRenderer);
        }
        else {
            Log.w(TAG, "No renderer capabilities for type " + TrackRendererPlugin.Type.Subtitle);
        }

        // Returns null rather than an empty array when no renderer type is available.
        if (!listRendererCapabilities.isEmpty()) {
            capabilities = listRendererCapabilities.toArray(new RendererCapabilities[0]);
        }

        return capabilities;
    }

    @Nullable
    @Override
    public DrmInitDataProvider createDrmInitDataProvider(ManifestModifier manifestModifier) {
        return new SmoothStreamingDrmInitDataProvider(manifestModifier);
    }

    @NonNull
    @Override
    public MediaSource createMediaSource(@NonNull PlayerConfig config,
                                         boolean attachInitialPositionProvider,
                                         @NonNull PlayerController playerController) {
        // Chunks and the manifest load through separate modifier data source factories from the
        // controller, and only the manifest one is given the config.
        SsMediaSource.Factory factory =
            new SsMediaSource.Factory(
                new DefaultSsChunkSource.Factory(
                    playerController.getModifierDataSourceFactory(1)),
                playerController.getModifierDataSourceFactory(0, config));

        factory.setManifestRetryCounter(config.networkConfiguration.manifestRetryConfiguration.toCounter());
        factory.setSegmentsRetryCounter(config.networkConfiguration.segmentsRetryConfiguration.toCounter());
        // A null live configuration falls back to the SDK default, whose liveEdgeLatencyMs becomes
        // the live presentation delay.
        LiveConfiguration lc = config.liveConfiguration != null ? config.liveConfiguration : SdkConsts.DEFAULT_LIVE_CONFIGURATION;
        factory.setLivePresentationDelayMs(lc.liveEdgeLatencyMs);

        // A positionUs of 0 sets no override, so the window's own default start position applies.
        if (config.positionUs != 0) {
            factory.setWindowStartPositionOverride(config.positionUs);
        }

        setDrmLicenseManagers(factory, playerController);

        if (attachInitialPositionProvider) {
            // Registers the factory as the initial position provider only when the caller asks for
            // it.
            playerController.getTimelineManager().setInitialPositionProvider(factory);
        }

        if (playerController.getCmcdConfigurationFactory() != null) {
            // The lambda ignores its MediaItem and builds a configuration from the captured config
            // each time it runs. It fetches the controller's CMCD factory again on each call.
            factory.setCmcdConfigurationFactory(mediaItem ->
                playerController.getCmcdConfigurationFactory().createCmcdConfiguration(config));
        }

        // The config is attached as the media item tag.
        SsMediaSource mediaSource = factory.createMediaSource(
            new MediaItem.Builder()
                .setUri(config.contentUrl)
                .setTag(config)
                .build()
        );
        // Load events are delivered on the player looper.
        mediaSource.addEventListener(new Handler(playerController.getPlayerLooper()),
            new ChunkSampleSourceListener(playerController));
        return mediaSource;
    }

    @NonNull
    @Override
    public List<TrackRendererPlugin.TrackRendererContainer> createRendererContainers(@NonNull PlayerController playerController,
                                                                 @Nullable DrmConfiguration drmConfiguration)
        throws BranovexPlayerException {
        BasePlayerModelBuilder builder = new BasePlayerModelBuilder();
        List<TrackRendererPlugin.TrackRendererContainer> list = new ArrayList<>();
        // Unlike getRendererCapabilities, this always adds exactly three entries in video, audio,
        // subtitle order, whatever createRenderer returns.
        list.add(builder.createRenderer(playerController, drmConfiguration, TrackRendererPlugin.Type.Video));
        list.add(builder.createRenderer(playerController, drmConfiguration, TrackRendererPlugin.Type.Audio));
        list.add(builder.createRenderer(playerController, drmConfiguration, TrackRendererPlugin.Type.Subtitle));
        return list;
    }


}
