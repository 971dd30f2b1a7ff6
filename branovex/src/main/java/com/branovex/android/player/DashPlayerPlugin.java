/*
 * Builds and configures DASH playback for the player. It reports which content type it accepts,
 * probes renderer capabilities, and creates the media source and renderer containers the
 * controller plays with. createMediaSource combines the player config, its live configuration (or
 * the SDK default), the controller's buffer settings and global PlayerSDK flags into a
 * DashMediaSource.Factory. It then builds one source for the content URL and attaches an event
 * listener on the player looper. Capabilities and renderer containers both come from a fresh
 * BasePlayerModelBuilder on each call.
 */
package com.branovex.android.player;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.logutils.Log;
import com.branovex.media3.common.C;
import com.branovex.media3.common.MediaItem;
import com.branovex.media3.exoplayer.RendererCapabilities;
import com.branovex.media3.exoplayer.dash.DashMediaSource;
import com.branovex.media3.exoplayer.dash.DefaultDashChunkSource;
import com.branovex.media3.exoplayer.dash.manifest.UtcTimingElement;
import com.branovex.media3.exoplayer.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

public final class DashPlayerPlugin implements PlayerPlugin {

    private static final String TAG = "DashPlayerPlugin";

    @Override
    public boolean isFormatSupported(int type, @Nullable DrmConfiguration drmConfig) {
        // Only content type 0 is accepted; the DRM configuration plays no part in the decision.
        return type == 0;
    }

    @Nullable
    @Override
    public RendererCapabilities[] getRendererCapabilities(@NonNull Context context, @Nullable DrmConfiguration drmConfig) {
        // Each renderer type is probed separately. A type without capabilities is logged and
        // skipped rather than failing the call, so the array may hold fewer than three entries,
        // kept in video, audio, subtitle order.
        final BasePlayerModelBuilder b = new BasePlayerModelBuilder();
        List<RendererCapabilities> capabilities = new ArrayList<>();
        RendererCapabilities rc;
        rc = b.getRendererCapabilities(context, TrackRendererPlugin.Type.Video, drmConfig);
        if(rc != null) {
            capabilities.add(rc);
        } else {
            Log.w(TAG, "No renderer capabilities for type "+TrackRendererPlugin.Type.Video);
        }
        rc = b.getRendererCapabilities(context, TrackRendererPlugin.Type.Audio, drmConfig);
        if(rc != null) {
            capabilities.add(rc);
        } else {
            Log.w(TAG, "No renderer capabilities for type "+TrackRendererPlugin.Type.Audio);
        }
        rc = b.getRendererCapabilities(context, TrackRendererPlugin.Type.Subtitle, drmConfig);
        if(rc != null) {
            capabilities.add(rc);
        } else {
            Log.w(TAG, "No renderer capabilities for type "+TrackRendererPlugin.Type.Subtitle);
        }
        // Returns null instead of an empty array when none of the three types yields capabilities.
        return capabilities.isEmpty() ? null : capabilities.toArray(new RendererCapabilities[0]);
    }

    @Nullable
    @Override
    public DrmInitDataProvider createDrmInitDataProvider(ManifestModifier modifier) {
        // Each call creates a new provider bound to the given manifest modifier.
        return new DashDrmInitDataProvider(modifier);
    }

    @NonNull
    @Override
    public MediaSource createMediaSource(@NonNull PlayerConfig config, boolean forTimeline, @NonNull PlayerController controller) {
        // A config without its own live configuration falls back to the SDK default, so every
        // later read of liveConfiguration works on a non-null object.
        final LiveConfiguration liveConfiguration = config.liveConfiguration != null ? config.liveConfiguration : SdkConsts.DEFAULT_LIVE_CONFIGURATION;
        final BufferConfiguration bufferConfig = controller.getBufferConfiguration();

        // Live settings carried on the media item. The target offset is set only when
        // liveEdgeLatencyMs is not -1; otherwise the builder keeps its own default.
        MediaItem.LiveConfiguration.Builder mimicFromMediaSource = new MediaItem.LiveConfiguration.Builder();
        if(liveConfiguration.liveEdgeLatencyMs != -1) {
            mimicFromMediaSource.setTargetOffsetMs(liveConfiguration.liveEdgeLatencyMs);
        }
        // The per-config value replaces the global PlayerSDK default, and the result decides
        // whether the manifest parser merges video tracks.
        boolean mergeVideoTracks = PlayerSDK.MERGE_VIDEO_TRACKS;
        if(config != null){
            mergeVideoTracks = config.mergeVideoTracks;
        }
        boolean snapToSegmentStart = liveConfiguration.snapToSegmentStart;

        long availabilityStartTimeOffsetOverwriteMs = liveConfiguration.availabilityStartTimeOffsetOverwriteMs != C.TIME_UNSET ? liveConfiguration.availabilityStartTimeOffsetOverwriteMs : C.TIME_UNSET;
        long timesyncSafetyMs = liveConfiguration.timesyncSafetyMs != 0 ? liveConfiguration.timesyncSafetyMs : 0;
        // Chunk loading and manifest loading get separate data source factories from the
        // controller (keys 1 and 0; the manifest one also receives the config). Segment-start
        // snapping and the time sync safety margin are fixed here at construction.
        DashMediaSource.Factory factory = new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(controller.getModifierDataSourceFactory(1)), controller.getModifierDataSourceFactory(0, config), snapToSegmentStart, timesyncSafetyMs);
        // set the offset if there should be a subsample offset for the subtitles
        long subtitleSubSampleOffset = 0;
        // Subtitle sub-sample type 2 selects an offset of Long.MAX_VALUE, and any other type
        // leaves it at 0. The same value goes to both the manifest parser and the factory's
        // subtitle offset setter below.
        if (config.subtitleSubSampleType == 2) {
            subtitleSubSampleOffset = Long.MAX_VALUE;
        }
        // Manifest requests and segment requests each get their own retry counter, built from the
        // network configuration.
        factory.setManifestRetryCounter(config.networkConfiguration.manifestRetryConfiguration.toCounter());
        factory.setSegmentsRetryCounter(config.networkConfiguration.segmentsRetryConfiguration.toCounter());
        if(controller.getCmcdConfigurationFactory() != null) {
            // The request argument is unused. Each call re-reads the controller's CMCD factory and
            // builds a configuration from this player config.
            factory.setCmcdConfigurationFactory(request -> controller.getCmcdConfigurationFactory().createCmcdConfiguration(config));
        }
        final ExternalSourceSelector sourceSelector = controller.getExternalSourceSelector();
        if(sourceSelector != null) {
            // On a source error the external selector may name a replacement, and its converted
            // form is returned to continue with; null means no replacement. The counter argument
            // is not passed on.
            factory.setSourceErrorListener((uri, error, counter) -> {
                ExternalSourceSelector.SourceData newSource = sourceSelector.onError(uri, error);
                return newSource != null ? newSource.convert() : null;
            });
        }
        factory.setSourceSelectorFactory(controller.getInternalSourceSelectorFactory());
        factory.setMinPlaybackStartMs(bufferConfig.minPlaybackStartMs);
        factory.setPreferLatencyOverBufferSafety(liveConfiguration.preferLatencyOverBufferSafety);
        final long minManifestUpdatePeriodMs = liveConfiguration.minManifestUpdatePeriodMs;
        // The parser receives the global prescan flag, the resolved merge flag, the minimum
        // manifest update period, the availability start time override and the subtitle offset
        // computed above.
        factory.setManifestParser(new MPDParser(PlayerSDK.PRESCAN_DASH_MANIFESTS, mergeVideoTracks , minManifestUpdatePeriodMs, availabilityStartTimeOffsetOverwriteMs, subtitleSubSampleOffset));
        CustomUtcTimingElement customUtcTimingElement = liveConfiguration.customUtcTimingElement;
        if(customUtcTimingElement != null) {
            // The configured timing element is rebuilt as a UtcTimingElement from its scheme and
            // value, and its force flag is passed alongside.
            factory.setCustomUTCTimingElement(new UtcTimingElement(customUtcTimingElement.schemeIdUri, customUtcTimingElement.value), customUtcTimingElement.force);
        }
        // The notification interval is set only for positive values; zero or negative values leave
        // the factory default.
        if(liveConfiguration.notifyManifestIntervalMs > 0) {
            factory.setNotifyManifestIntervalMs(liveConfiguration.notifyManifestIntervalMs);
        }
        factory.setClipPeriods(config != null ? config.clipPeriods : PlayerSDK.CLIP_PERIODS);
        boolean forceInStreamDrmInitData = PlayerSDK.FORCE_IN_STREAM_DRM_INIT_DATA;
        if(config != null){
            forceInStreamDrmInitData = config.forceInStreamDrmInitData;
        }
        factory.setForceInStreamDrmInitData(forceInStreamDrmInitData);
        // Trick-play adaptations are always left ungrouped by this plugin.
        factory.setGroupTrickPlayAdaptations(false);
        boolean enableWorkaroundEveryVideoFrameIsSyncFrame = PlayerSDK.ENABLE_WORKAROUND_EVERY_VIDEO_FRAME_IS_SYNC_FRAME;
        if(config != null){
            enableWorkaroundEveryVideoFrameIsSyncFrame = config.enableWorkaroundEveryVideoFrameIsSyncFrame;
        }
        factory.setEnableWorkaroundEveryVideoFrameIsSyncFrame(enableWorkaroundEveryVideoFrameIsSyncFrame);
        // Configure the subtitle sub-sample offset.
        factory.setSubtitleSubSampleOffsetUs(subtitleSubSampleOffset);
        // Override window start, if needed.
        if (config.positionUs != 0) {
            // A non-zero start position from the config overrides the window start; 0 leaves the
            // factory's own window start.
            factory.setWindowStartPositionOverride(config.positionUs);
        }
        // Done before the factory builds the source below.
        setDrmLicenseManagers(factory, controller);
        if(forTimeline) {
            // Only a build for the timeline registers this factory as the timeline manager's
            // initial position provider.
            controller.getTimelineManager().setInitialPositionProvider(factory);
        }
        // The player config is stored as the media item tag, together with the content URL and the
        // live target offset built above.
        DashMediaSource mediaSource = factory.createMediaSource(new MediaItem.Builder().setUri(config.contentUrl).setTag(config).setLiveConfiguration(mimicFromMediaSource.build()).build());
        // Source events are delivered on the player looper to a listener that wraps the
        // controller.
        mediaSource.addEventListener(new Handler(controller.getPlayerLooper()), new ChunkSampleSourceListener(controller));
        return mediaSource;
    }

    @NonNull
    @Override
    public List<TrackRendererPlugin.TrackRendererContainer> createRendererContainers(@NonNull PlayerController controller, @Nullable DrmConfiguration drmConfig) throws BranovexPlayerException {
        // The video, audio, subtitle and metadata renderers are required: a
        // BranovexPlayerException from any of them propagates to the caller.
        final BasePlayerModelBuilder b = new BasePlayerModelBuilder();
        List<TrackRendererPlugin.TrackRendererContainer> renderers = new ArrayList<>();
        renderers.add(b.createRenderer(controller, drmConfig, TrackRendererPlugin.Type.Video));
        renderers.add(b.createRenderer(controller, drmConfig, TrackRendererPlugin.Type.Audio));
        renderers.add(b.createRenderer(controller, drmConfig, TrackRendererPlugin.Type.Subtitle));
        renderers.add(b.createRenderer(controller, drmConfig, TrackRendererPlugin.Type.Metadata));
        // The image renderer is optional. When it cannot be created, the failure is logged with a
        // hint about the thumbnails plugin, and the list holds four containers instead of five.
        try {
            renderers.add(b.createRenderer(controller, drmConfig, TrackRendererPlugin.Type.Image));
        } catch (BranovexPlayerException e) {
            Log.w(TAG, e.getMessage()+" Maybe you forgot to register the thumbnails plugin!");
        }
        return renderers;
    }
}
