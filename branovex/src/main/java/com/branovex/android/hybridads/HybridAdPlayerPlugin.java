/*
 * Provides the player for hybrid ad content. It accepts one content format and builds a DASH, HLS
 * or progressive MediaSource by matching text in the content URL. It supplies one video and one
 * audio renderer from the base model builder. Progressive sources use the controller's data source
 * factory, the segment retry configuration and any start position. They also get a listener that
 * reports load errors to the player listeners.
 */
package com.branovex.android.hybridads;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.BasePlayerModelBuilder;
import com.branovex.android.player.DashPlayerPlugin;
import com.branovex.android.player.HlsPlayerPlugin;
import com.branovex.android.player.ManifestModifier;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerPlugin;
import com.branovex.android.player.TrackRendererPlugin;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.media3.common.MediaItem;
import com.branovex.media3.exoplayer.RendererCapabilities;
import com.branovex.media3.exoplayer.source.LoadEventInfo;
import com.branovex.media3.exoplayer.source.MediaLoadData;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.media3.exoplayer.source.MediaSourceEventListener;
import com.branovex.media3.exoplayer.source.ProgressiveMediaSource;
import com.branovex.media3.extractor.DefaultExtractorsFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HybridAdPlayerPlugin implements PlayerPlugin {

    @Override
    public boolean isFormatSupported(int format, @Nullable DrmConfiguration drmConfiguration) {
        // Accepts only the format value 5, whatever the DRM configuration.
        return format == 5;
    }

    @Nullable
    @Override
    public RendererCapabilities[] getRendererCapabilities(@NonNull Context context, @Nullable DrmConfiguration drmConfiguration) {
        // Reports an empty array rather than null.
        return new RendererCapabilities[0];
    }

    @Nullable
    @Override
    public DrmInitDataProvider createDrmInitDataProvider(ManifestModifier manifestModifier) {
        // No DRM init data provider is supplied.
        return null;
    }

    @NonNull
    @Override
    public MediaSource createMediaSource(@NonNull PlayerConfig playerConfig, boolean attachInitialPositionProvider, @NonNull PlayerController playerController) {
        // These are substring checks in order. A URL containing both ".mpd" and "m3u8" goes to
        // DASH, and "mp4" matches anywhere in the URL. When none matches, a progressive source is
        // built, and a container it cannot read is reported as a load error.
        if(playerConfig.contentUrl.contains(".mpd")) {
            return createDashMediaSource(playerConfig, playerController);
        } else if(playerConfig.contentUrl.contains("m3u8")) {
            return createHlsMediaSource(playerConfig, playerController);
        } else if(playerConfig.contentUrl.contains("mp4")) {
            return createExtractorMediaSource(playerConfig, playerController);
        }
        return createExtractorMediaSource(playerConfig, playerController);
    }

    @NonNull
    @Override
    public List<TrackRendererPlugin.TrackRendererContainer> createRendererContainers(@NonNull PlayerController playerController, @Nullable DrmConfiguration drmConfiguration) throws BranovexPlayerException {
        BasePlayerModelBuilder basePlayerModelBuilder = new BasePlayerModelBuilder();
        List<TrackRendererPlugin.TrackRendererContainer>  rendererContainers = new ArrayList<>();
        // Video is added before audio, each built with null as the second argument.
        rendererContainers.add(basePlayerModelBuilder.createRenderer(playerController, null, TrackRendererPlugin.Type.Video));
        rendererContainers.add(basePlayerModelBuilder.createRenderer(playerController, null, TrackRendererPlugin.Type.Audio));
        return rendererContainers;
    }

    private MediaSource createDashMediaSource(@NonNull PlayerConfig playerConfig, @NonNull PlayerController playerController) {
        DashPlayerPlugin dashPlayerPlugin = new DashPlayerPlugin();
        // A new plugin is created on each call, and attachInitialPositionProvider is always true,
        // ignoring the caller's flag.
        return dashPlayerPlugin.createMediaSource(playerConfig, true, playerController);
    }

    private MediaSource createHlsMediaSource(@NonNull PlayerConfig playerConfig, @NonNull PlayerController playerController) {
        HlsPlayerPlugin hlsPlayerPlugin = new HlsPlayerPlugin();
        return hlsPlayerPlugin.createMediaSource(playerConfig, true, playerController);
    }

    private MediaSource createExtractorMediaSource(@NonNull PlayerConfig playerConfig, @NonNull PlayerController playerController) {
        ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(
                playerController.getModifierDataSourceFactory(1), new DefaultExtractorsFactory());
        // Failed progressive loads are retried according to the segment retry configuration.
        factory.setRetryCounter(playerConfig.networkConfiguration.segmentsRetryConfiguration.toCounter());
        // Only a non-zero position overrides the window start; zero keeps the default start.
        if (playerConfig.positionUs != 0) {
            factory.setWindowStartPositionOverride(playerConfig.positionUs);
        }
        ProgressiveMediaSource extractorMediaSource =  factory.createMediaSource(new MediaItem.Builder().setUri(playerConfig.contentUrl).build());
        // Listener callbacks run on the player's looper thread.
        extractorMediaSource.addEventListener(new Handler(playerController.getPlayerLooper()), new ExtractorMediaSourceEventListener(playerController));
        return extractorMediaSource;
    }

    /**
     * Ignores every event except load errors.
     */
    private class ExtractorMediaSourceEventListener implements MediaSourceEventListener {

        @NonNull
        private final PlayerController playerController;

        private ExtractorMediaSourceEventListener(@NonNull PlayerController playerController) {
            this.playerController = playerController;
        }

        @Override
        public void onLoadStarted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {

        }

        @Override
        public void onLoadCompleted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {

        }

        @Override
        public void onLoadCanceled(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {

        }

        @Override
        public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
            // Every load error is reported, whether or not the load was canceled, with only the
            // error's message carried over.
            final BranovexPlayerException e = new BranovexPlayerException(1, 44, error.getMessage());
            playerController.getPlayerListeners().fireError(e);
        }

        @Override
        public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {

        }

        @Override
        public void onDownstreamFormatChanged(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {

        }
    }
}
