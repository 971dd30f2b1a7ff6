/*
 * Builds HLS playback for stream type 1. It chooses an interstitial-aware source or the plain
 * HlsMediaSource, depending on the PlayerSDK.EXPERIMENTAL.enableHlsInterstitials flag. Both
 * branches apply the same settings from PlayerConfig, its LiveConfiguration and the controller's
 * BufferConfiguration, and route requests through CustomHlsDataSourceFactory. Both also share one
 * HlsClearKeyCache stored on the PlayerController. Capabilities cover video, audio and subtitle,
 * while createRendererContainers also adds a metadata renderer. No DRM init data provider is
 * offered.
 */
package com.branovex.android.player;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.network.DataSourceFactory;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.logutils.Log;
import com.branovex.media3.common.C;
import com.branovex.media3.common.MediaItem;
import com.branovex.media3.datasource.DataSource;
import com.branovex.media3.exoplayer.RendererCapabilities;
import com.branovex.media3.exoplayer.hls.HlsDataSourceFactory;
import com.branovex.media3.exoplayer.hls.HlsExtractorFactory;
import com.branovex.media3.exoplayer.hls.HlsInterstitialMediaSource;
import com.branovex.media3.exoplayer.hls.HlsMediaSource;
import com.branovex.media3.exoplayer.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public final class HlsPlayerPlugin implements PlayerPlugin {

    private static final String TAG = "ExtractorPlayerPlugin";

    @Override
    public boolean isFormatSupported(int streamType, @Nullable DrmConfiguration drmConfiguration) {
        // Only the stream type is checked; the DRM configuration is ignored.
        return streamType == 1;
    }

    @Nullable
    @Override
    public RendererCapabilities[] getRendererCapabilities(@NonNull Context context, @Nullable DrmConfiguration drmConfiguration) {
        // Metadata is not probed here, so the array holds at most three entries even though
        // createRendererContainers builds four renderers.
        final BasePlayerModelBuilder builder = new BasePlayerModelBuilder();
        final List<RendererCapabilities> rendererCapabilities = new ArrayList<>();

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

        // Returns null instead of an empty array when no type reports capabilities.
        return rendererCapabilities.isEmpty() ? null : rendererCapabilities.toArray(new RendererCapabilities[0]);
    }

    @Nullable
    @Override
    public PlayerPlugin.DrmInitDataProvider createDrmInitDataProvider(ManifestModifier manifestModifier) {
        // Always null; the manifest modifier is unused.
        return null;
    }

    @NonNull
    @Override
    public MediaSource createMediaSource(@NonNull final PlayerConfig config, boolean attachInitialPositionProvider, @NonNull PlayerController playerController) {
        // The flag is read on every call and only affects sources created afterwards. The branches
        // differ only in the factory and source classes and in the optional interstitial listener,
        // so a setting changed in one branch has to be changed in the other as well.
        if (PlayerSDK.EXPERIMENTAL.enableHlsInterstitials) {
            // Separate data source factories for manifest and segment requests
            final CustomHlsDataSourceFactory dataSourceFactory = new CustomHlsDataSourceFactory(
                    playerController.getModifierDataSourceFactory(0, config),
                    playerController.getModifierDataSourceFactory(1));
            final HlsInterstitialMediaSource.Factory factory = new HlsInterstitialMediaSource.Factory(dataSourceFactory);
            factory.setExtractorFactory(HlsExtractorFactory.DEFAULT);

            // Manifest and segment retries use separate counters from the network configuration,
            // matching the two data source factories.
            factory.setManifestRetryCounter(config.networkConfiguration.manifestRetryConfiguration.toCounter());
            factory.setSegmentsRetryCounter(config.networkConfiguration.segmentsRetryConfiguration.toCounter());

            // A null live configuration falls back to the SDK default, so the live settings below
            // are always read from a non-null object.
            final LiveConfiguration liveConfig = config.liveConfiguration != null ? config.liveConfiguration : SdkConsts.DEFAULT_LIVE_CONFIGURATION;
            factory.setLiveTailSegmentIndex(liveConfig.hlsLiveTailSegmentIndex);
            // A value of -1 is translated to C.TIME_UNSET before it reaches the factory.
            // Any other value, such as 3000, is passed unchanged.
            factory.setLiveEdgeLatency(liveConfig.liveEdgeLatencyMs != -1 ? liveConfig.liveEdgeLatencyMs : C.TIME_UNSET);
            factory.snapToSegmentStart(liveConfig.snapToSegmentStart);

            // The minimum playback start comes from the controller's buffer configuration, not
            // from the PlayerConfig.
            final BufferConfiguration buffer = playerController.getBufferConfiguration();
            factory.setMinPlaybackStartMs(buffer.minPlaybackStartMs);
            factory.setPreferLatencyOverBufferSafety(liveConfig.preferLatencyOverBufferSafety);
            // The coefficient and the force flag are always passed together.
            factory.setPlaylistUpdateTargetDurationCoefficient(liveConfig.hlsPlaylistUpdateTargetDurationCoefficient, liveConfig.hlsForcePlaylistUpdateTargetDuration);

            // Set start position
            if (config.positionUs != 0) {
                // A position of 0 keeps the factory default; only non-zero values override the
                // window start.
                factory.setWindowStartPositionOverride(config.positionUs);
            }

            // Setup DRM license managers
            setDrmLicenseManagers(factory, playerController);

            // Setup initial position provider
            if (attachInitialPositionProvider) {
                // The factory itself becomes the timeline manager's initial position provider, so
                // it stays referenced after this call.
                playerController.getTimelineManager().setInitialPositionProvider(factory);
            }

            factory.setAllowChunklessPreparation(config.allowHlsChunklessPreparation);

            if (playerController.getCmcdConfigurationFactory() != null) {
                // The lambda ignores its argument and builds the CMCD configuration from this
                // config at call time.
                factory.setCmcdConfigurationFactory(m -> playerController.getCmcdConfigurationFactory().createCmcdConfiguration(config));
            }

            // The PlayerConfig becomes the media item tag, linking the source back to its
            // configuration.
            final HlsInterstitialMediaSource mediaSource = factory.createMediaSource(new MediaItem.Builder()
                    .setUri(config.contentUrl)
                    .setTag(config)
                    .build());
            // The listener is optional. Without one, no interstitial listener is set on the source
            // and resolutions are not forwarded to the SDK.
            final HlsInterstitialListener hlsInterstitialListener = playerController.EXPERIMENTAL.getHlsInterstitialListener();
            if (hlsInterstitialListener != null) {
                final com.branovex.media3.exoplayer.hls.playlist.HlsInterstitialListener exoListener = hlsInterstitialListener.getExoListener();
                if (exoListener != null) {
                    mediaSource.setInterstitialListener(exoListener);
                }
            }
            // Source events are delivered on the player looper to a ChunkSampleSourceListener.
            mediaSource.addEventListener(new Handler(playerController.getPlayerLooper()), new ChunkSampleSourceListener(playerController));

            // The cache is created lazily. The first source built for a controller stores a
            // MemoryHlsClearKeyCache on it, and later sources reuse whatever cache the controller
            // already holds.
            HlsClearKeyCache keyCache = playerController.getHlsKeyCache();
            if (keyCache == null) {
                keyCache = new MemoryHlsClearKeyCache();
                playerController.setHlsKeyCache(keyCache);
            }

            // The source receives the adapter from getExoCache, which forwards every lookup to the
            // HlsClearKeyCache methods.
            mediaSource.setKeyCache(keyCache.getExoCache());

            return mediaSource;
        }
        // Separate data source factories for manifest and segment requests
        final CustomHlsDataSourceFactory dataSourceFactory = new CustomHlsDataSourceFactory(
                playerController.getModifierDataSourceFactory(0, config),
                playerController.getModifierDataSourceFactory(1));
        // Same setup as the experimental branch, but with HlsMediaSource.Factory and without an
        // interstitial listener.
        final HlsMediaSource.Factory factory = new HlsMediaSource.Factory(dataSourceFactory);
        factory.setExtractorFactory(HlsExtractorFactory.DEFAULT);

        factory.setManifestRetryCounter(config.networkConfiguration.manifestRetryConfiguration.toCounter());
        factory.setSegmentsRetryCounter(config.networkConfiguration.segmentsRetryConfiguration.toCounter());

        final LiveConfiguration liveConfig = config.liveConfiguration != null ? config.liveConfiguration : SdkConsts.DEFAULT_LIVE_CONFIGURATION;
        factory.setLiveTailSegmentIndex(liveConfig.hlsLiveTailSegmentIndex);
        factory.setLiveEdgeLatency(liveConfig.liveEdgeLatencyMs != -1 ? liveConfig.liveEdgeLatencyMs : C.TIME_UNSET);
        factory.snapToSegmentStart(liveConfig.snapToSegmentStart);

        final BufferConfiguration buffer = playerController.getBufferConfiguration();
        factory.setMinPlaybackStartMs(buffer.minPlaybackStartMs);
        factory.setPreferLatencyOverBufferSafety(liveConfig.preferLatencyOverBufferSafety);
        factory.setPlaylistUpdateTargetDurationCoefficient(liveConfig.hlsPlaylistUpdateTargetDurationCoefficient, liveConfig.hlsForcePlaylistUpdateTargetDuration);

        // Set start position
        if (config.positionUs != 0) {
            factory.setWindowStartPositionOverride(config.positionUs);
        }

        // Setup DRM license managers
        setDrmLicenseManagers(factory, playerController);

        // Setup initial position provider
        if (attachInitialPositionProvider) {
            playerController.getTimelineManager().setInitialPositionProvider(factory);
        }

        factory.setAllowChunklessPreparation(config.allowHlsChunklessPreparation);

        if (playerController.getCmcdConfigurationFactory() != null) {
            factory.setCmcdConfigurationFactory(m -> playerController.getCmcdConfigurationFactory().createCmcdConfiguration(config));
        }

        final HlsMediaSource mediaSource = factory.createMediaSource(new MediaItem.Builder()
                .setUri(config.contentUrl)
                .setTag(config)
                .build());
        mediaSource.addEventListener(new Handler(playerController.getPlayerLooper()), new ChunkSampleSourceListener(playerController));
        HlsClearKeyCache keyCache = playerController.getHlsKeyCache();
        if (keyCache == null) {
            keyCache = new MemoryHlsClearKeyCache();
            playerController.setHlsKeyCache(keyCache);
        }

        // The same controller-held cache is used here, so keys stored by either kind of source are
        // visible to the other.
        mediaSource.setKeyCache(keyCache.getExoCache());

        return mediaSource;
    }

    @NonNull
    @Override
    public List<TrackRendererPlugin.TrackRendererContainer> createRendererContainers(@NonNull PlayerController playerController, @Nullable DrmConfiguration drmConfiguration) throws BranovexPlayerException {
        // Four containers are created, the fourth for metadata. A BranovexPlayerException from any
        // createRenderer call stops the build.
        final BasePlayerModelBuilder builder = new BasePlayerModelBuilder();
        final List<TrackRendererPlugin.TrackRendererContainer> containers = new ArrayList<>();
        containers.add(builder.createRenderer(playerController, drmConfiguration, TrackRendererPlugin.Type.Video));
        containers.add(builder.createRenderer(playerController, drmConfiguration, TrackRendererPlugin.Type.Audio));
        containers.add(builder.createRenderer(playerController, drmConfiguration, TrackRendererPlugin.Type.Subtitle));
        containers.add(builder.createRenderer(playerController, drmConfiguration, TrackRendererPlugin.Type.Metadata));
        return containers;
    }

    @SuppressWarnings("deprecation")
    private static class CustomHlsDataSourceFactory implements HlsDataSourceFactory {

        private final DataSourceFactory manifestDataSourceFactory;
        private final DataSourceFactory segmentDataSourceFactory;

        CustomHlsDataSourceFactory(DataSourceFactory manifestDataSourceFactory, DataSourceFactory segmentDataSourceFactory) {
            this.manifestDataSourceFactory = manifestDataSourceFactory;
            this.segmentDataSourceFactory = segmentDataSourceFactory;
        }

        @Override
        public DataSource createDataSource(int dataType) {
            // 4 is the manifest data type
            if (dataType == C.DATA_TYPE_MANIFEST) {
                // Only this factory was created with the PlayerConfig passed in.
                return manifestDataSourceFactory.createDataSource();
            }
            // Every other data type value goes to the segment factory.
            return segmentDataSourceFactory.createDataSource();
        }
    }

}
