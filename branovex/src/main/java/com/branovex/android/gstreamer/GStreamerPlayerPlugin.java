/*
 * Connects a GStreamer-based media source to the player and links it to standard video and audio
 * renderers. The audio renderer's media clock is handed to the media source created for the same
 * controller. Renderers and source may be created in either order, so each side stores its object
 * in a per-controller map and, on creation, looks up the other to connect them. If the source
 * cannot be built, a zero-duration silence source is returned instead. The stored debug threshold,
 * blob and RTP latency are passed to every new source.
 */
package com.branovex.android.gstreamer;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.BasePlayerModelBuilder;
import com.branovex.android.player.ManifestModifier;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerPlugin;
import com.branovex.android.player.TrackRendererPlugin;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.media3.common.C;
import com.branovex.media3.common.MediaItem;
import com.branovex.media3.common.util.Log;
import com.branovex.media3.exoplayer.MediaClock;
import com.branovex.media3.exoplayer.RendererCapabilities;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.media3.exoplayer.source.SilenceMediaSource;
import com.branovex.media3.exoplayer.source.gstreamer.GStreamerMediaSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class GStreamerPlayerPlugin implements PlayerPlugin {

    /**
     * Weak keys drop an entry once its controller is no longer referenced elsewhere, and the
     * synchronized wrapper guards concurrent access to both maps.
     */
    private final Map<PlayerController, GStreamerMediaSource> sourceByController = Collections.synchronizedMap(new WeakHashMap<>());
    private final Map<PlayerController, MediaClock> clockByController = Collections.synchronizedMap(new WeakHashMap<>());

    @Nullable
    private String debugThreshold;
    @Nullable
    private byte[] hdcpRxBlob;
    /**
     * Kept until setRtpLatencyMs is called and passed as-is to every source created afterwards;
     * sources created earlier keep the old value.
     */
    private long rtpLatencyMs = C.TIME_UNSET;

    public void setDebugThreshold(@Nullable String debugThreshold) {
        this.debugThreshold = debugThreshold;
    }

    public void setHdcpRxBlob(@Nullable byte[] hdcpRxBlob) {
        this.hdcpRxBlob = hdcpRxBlob;
    }

    public void setRtpLatencyMs(long rtpLatencyMs) {
        this.rtpLatencyMs = rtpLatencyMs;
    }

    @Override
    public boolean isFormatSupported(int mediaType, @Nullable DrmConfiguration drmConfiguration) {
        // Accepts only media type 6 and only without DRM, so any DrmConfiguration is rejected even
        // for type 6.
        return mediaType == 6 && drmConfiguration == null;
    }

    @Nullable
    @Override
    public RendererCapabilities[] getRendererCapabilities(@NonNull Context context, @Nullable DrmConfiguration drmConfiguration) {
        return null;
    }

    @Nullable
    @Override
    public DrmInitDataProvider createDrmInitDataProvider(@Nullable ManifestModifier manifestModifier) {
        return null;
    }

    @NonNull
    @Override
    public List<TrackRendererPlugin.TrackRendererContainer> createRendererContainers(@NonNull PlayerController playerController, @Nullable DrmConfiguration drmConfiguration) throws BranovexPlayerException {
        final BasePlayerModelBuilder builder = new BasePlayerModelBuilder();
        final List<TrackRendererPlugin.TrackRendererContainer> containers = new ArrayList<>();
        // The list order is fixed: video first, then audio.
        containers.add(builder.createRenderer(playerController, drmConfiguration, TrackRendererPlugin.Type.Video));
        final TrackRendererPlugin.TrackRendererContainer audio = builder.createRenderer(playerController, drmConfiguration, TrackRendererPlugin.Type.Audio);
        containers.add(audio);

        // The clock is looked for only on the audio renderer; if it has none, nothing is recorded
        // and no clock is set on the source here.
        final MediaClock clock = audio.renderer.getMediaClock();
        if (clock != null) {
            clockByController.put(playerController, clock);
            // The source exists already only if createMediaSource ran first for this controller,
            // so the clock is wired in now.
            GStreamerMediaSource mediaSource = sourceByController.get(playerController);
            if (mediaSource != null) {
                mediaSource.setMediaClock(clock);
            }
        }
        return containers;
    }

    @NonNull
    @Override
    public MediaSource createMediaSource(@NonNull PlayerConfig cfg, boolean attachInitialPositionProvider, @NonNull PlayerController playerController) {
        try {
            MediaItem.Builder itemBuilder = new MediaItem.Builder()
                    .setUri(cfg.contentUrl)
                    .setTag(cfg);

            // Translate the liveEdgeLatencyMs config item to LiveConfiguration
            if (cfg.liveConfiguration != null && cfg.liveConfiguration.liveEdgeLatencyMs != -1) {
                // A value of -1 means no latency was given, so no LiveConfiguration is set; a
                // value of 3000 becomes a target offset of 3000 ms.
                itemBuilder.setLiveConfiguration(
                        new MediaItem.LiveConfiguration.Builder()
                                .setTargetOffsetMs(cfg.liveConfiguration.liveEdgeLatencyMs)
                                .build());
            }
            GStreamerMediaSource mediaSource = new GStreamerMediaSource(playerController.getContext(), itemBuilder.build(), debugThreshold, hdcpRxBlob, rtpLatencyMs);
            // Replaces any earlier source for this controller, so later renderer creation wires
            // the clock into the newest source only.
            sourceByController.put(playerController, mediaSource);

            // Handles the other order, where the renderers were built before this source.
            final MediaClock clock = clockByController.get(playerController);
            if (clock != null) {
                mediaSource.setMediaClock(clock);
            }
            return mediaSource;
        } catch (Exception e) {
            Log.e("GStreamerPlayerPlugin", "Error instantiating GStreamerMediaSource", e);
            // Any construction failure is logged and swallowed, so the player gets an empty source
            // instead of an exception, and no entry is stored in sourceByController.
            return new SilenceMediaSource(0);
        }
    }
}
