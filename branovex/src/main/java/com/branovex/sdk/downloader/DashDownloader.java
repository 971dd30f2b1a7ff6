/*
 * Builds the download model for a DASH stream. createModel starts a ChunkProviderHandler, which
 * calls parseManifest on its worker looper. parseManifest parses the MPD and records the manifest
 * size. It then builds track groups through a DashMediaSource with DRM managers from ChunkUtils
 * and runs track selection. For each selected video, trick-play, audio and subtitle track it
 * creates a TrackDownload with a size estimate. Finally it adds the manifest chunk. The result or
 * error is relayed to the ModelReadyCallback on the main thread. Settings come from the Bundle and
 * the constructor filters.
 */
package com.branovex.sdk.downloader;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmLicenseManager;
import com.branovex.android.network.DataSourceFactory;
import com.branovex.android.network.NetworkConfiguration;
import com.branovex.android.player.ExtendedTrackSelector;
import com.branovex.android.player.MPDParser;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.PlayerModel;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.media3.common.Timeline;
import com.branovex.media3.exoplayer.RendererCapabilities;
import com.branovex.media3.exoplayer.dash.DashMediaSource;
import com.branovex.media3.exoplayer.dash.DefaultDashChunkSource;
import com.branovex.media3.exoplayer.dash.manifest.DashManifest;
import com.branovex.media3.exoplayer.source.MediaPeriod;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.media3.exoplayer.source.TrackGroupArray;
import com.branovex.media3.exoplayer.upstream.DefaultAllocator;
import com.branovex.media3.exoplayer.upstream.RetryCounter;

import java.io.File;
import java.io.IOException;

/**
 * DASH implementation of a downloader.
 */
class DashDownloader extends Downloader implements ChunkProviderHandler.Callbacks {
    private static final String TAG = "DashDownloader";
    private String manifestUrl;
    private final String downloadId;
    private final String baseFolder;
    private Context context;
    private DataSourceFactory dataSourceFactory;
    private Downloader.ModelReadyCallback modelReadyCallback;
    private ChunkProviderHandler handler;

    /**
     * Written by parseManifest and read by createManifestChunk, both on the worker looper, so it
     * must be set before readChunks runs.
     */
    private long manifestSizeBytes;
    private DrmConfiguration drmConfiguration;
    @NonNull
    private NetworkConfiguration networkConfiguration;
    private final boolean mergeVideoTracks;
    private final boolean removeHdContent;
    private final int videoCodecFilter;
    @NonNull
    private final Point videoSizeFilter;
    private final Looper downloadLooper;
    /**
     * Always 0 in this class, so only the first period's track groups are examined.
     */
    private int periodIndex;

    /**
     * A null looper makes ChunkProviderHandler start its own worker thread.
     */
    DashDownloader(@NonNull Bundle bundle, boolean remoteHdContent, int videoCodecFilter, @NonNull Point videoSizeFilter) {
        this(bundle, remoteHdContent, videoCodecFilter, videoSizeFilter, null);
    }

    /**
     * The remoteHdContent argument is stored as removeHdContent. URL, id, folder and DRM settings
     * are read from the bundle keys below, and any missing key leaves the field null.
     */
    DashDownloader(@NonNull Bundle bundle, boolean remoteHdContent, int videoCodecFilter, @NonNull Point videoSizeFilter, Looper downloadLooper) {
        super(bundle);
        this.manifestUrl = bundle.getString("INTENT_URL");
        this.downloadId = bundle.getString("INTENT_DOWNLOAD_ID");
        this.baseFolder = bundle.getString("INTENT_DOWNLOAD_FOLDER");
        this.drmConfiguration = bundle.getParcelable("INTENT_DRM_CONFIGURATION");
        this.mergeVideoTracks = bundle.getBoolean("INTENT_MERGE_VIDEO_TRACKS", PlayerSDK.MERGE_VIDEO_TRACKS);
        this.networkConfiguration = bundle.getParcelable("INTENT_NETWORK_CONFIGURATION");
        // A bundle without a network configuration falls back to the SDK's default downloader
        // configuration.
        if (networkConfiguration == null) {
            networkConfiguration = PlayerSDK.DEFAULT_DOWNLOADER_NETWORK_CONFIGURATION;
        }
        this.removeHdContent = remoteHdContent;
        this.videoCodecFilter = videoCodecFilter;
        this.videoSizeFilter = videoSizeFilter;
        this.downloadLooper = downloadLooper;
        this.periodIndex = 0;
    }

    /**
     * Stores the context, factory and callback before the load is queued, because parseManifest
     * and the callbacks read these fields later.
     */
    @Override
    void createModel(@NonNull Context context, @NonNull DataSourceFactory dataSourceFactory, @NonNull final Downloader.ModelReadyCallback callback) {
        super.setDataSourceFactoryParams(dataSourceFactory);
        this.context = context;
        this.dataSourceFactory = dataSourceFactory;
        this.modelReadyCallback = callback;
        handler = new ChunkProviderHandler(context, dataSourceFactory, this, bundle, downloadLooper);
        handler.loadManifest(manifestUrl);
    }


    @Override
    public void onError(Exception e) {
        if (modelReadyCallback != null) {
            modelReadyCallback.onError(e);
        }
    }

    @Override
    public void onManifestLoaded(Download model) {
        if (modelReadyCallback != null) {
            addSideloadedTracks(model);
            modelReadyCallback.onModelAvailable(model);
        }
    }

    @Override
    public Download parseManifest(String url, DataSourceInputStream manifestDataSourceInputStream) throws IOException, InterruptedException {
        // The merge flag passed to the parser is also stored on the Download, so the parsed tracks
        // and the model agree on merging.
        MPDParser mpdParser = new MPDParser(PlayerSDK.PRESCAN_DASH_MANIFESTS, mergeVideoTracks);
        DashManifest dashManifest = mpdParser.parse(Uri.parse(url), manifestDataSourceInputStream);
        // The stream position after parsing equals the bytes consumed. That count becomes the
        // manifest chunk's size in createManifestChunk.
        this.manifestSizeBytes = manifestDataSourceInputStream.getPosition();

        Download model = new Download(downloadId, url, new File(baseFolder), mergeVideoTracks);
        model.setHeaderParams(dataSourceFactory.getHeaderParameter());
        model.setQueryParams(dataSourceFactory.getQueryParameter());
        model.setDrmConfiguration(drmConfiguration);
        model.setContentType(0);

        DefaultDashChunkSource.Factory dashChunkSourceFactory = new DefaultDashChunkSource.Factory(dataSourceFactory);

        // Without a supporting plugin, no track lists are set, but the model still gets its
        // manifest chunk below.
        RendererCapabilities[] rendererCapabilities = ChunkUtils.getRendererCapabilities(context, 0, drmConfiguration);
        if (rendererCapabilities != null) {
            // May be null; getTrackGroups then skips DRM setup, and ChunkUtils.close accepts null.
            DrmLicenseManager[] drmLicenseManagers = ChunkUtils.createDrmLicenseManagers(context, 0, drmConfiguration);

            TrackGroupArray trackGroups = getTrackGroups(drmLicenseManagers, dashManifest, periodIndex, dashChunkSourceFactory);

            // HD playback is enabled exactly when HD content is not being removed.
            ExtendedTrackSelector.ModelSelection modelSelection = ChunkUtils.createModel(context, rendererCapabilities, trackGroups, videoCodecFilter, videoSizeFilter, !removeHdContent);

            if (modelSelection != null) {
                // One TrackDownload per quality of the selected video track. A range-based
                // estimate is tried first and, if it fails, the size comes from duration and
                // bitrate. For example, three qualities give three downloads in the same order as
                // getQualities.
                VideoTrack videoTrack = modelSelection.selectedVideoTrack;
                if (videoTrack != null) {
                    TrackDownload[] videoTracks = new TrackDownload[videoTrack.getQualities().size()];
                    for (int i = 0; i < videoTracks.length; i++) {
                        VideoTrackQuality vtq = videoTrack.getQualities().get(i);
                        videoTracks[i] = new TrackDownload(videoTrack, vtq, 0);
                        videoTracks[i].dashManifest = dashManifest;
                        videoTracks[i].removeHdContent = removeHdContent;
                        if (!videoTracks[i].estimateSizeFromRanges(url, dataSourceFactory, dashManifest.durationMs)) {
                            videoTracks[i].estimateSize(dashManifest.durationMs, vtq.getBitrate());
                        }
                    }
                    model.setVideoTrackQualities(videoTrack.getQualities());
                    model.setVideoTrackDownloads(videoTracks);
                }

                // Trick-play qualities are handled like regular video, with the same estimate
                // fallback.
                VideoTrack texVideoTrack = modelSelection.selectedTrickPlayTrack;
                if (texVideoTrack != null) {
                    TrackDownload[] texVideoTracks = new TrackDownload[texVideoTrack.getQualities().size()];
                    for (int i = 0; i < texVideoTracks.length; i++) {
                        VideoTrackQuality vtq = texVideoTrack.getQualities().get(i);
                        texVideoTracks[i] = new TrackDownload(texVideoTrack, vtq, 0);
                        texVideoTracks[i].dashManifest = dashManifest;
                        texVideoTracks[i].removeHdContent = removeHdContent;
                        if (!texVideoTracks[i].estimateSizeFromRanges(url, dataSourceFactory, dashManifest.durationMs)) {
                            texVideoTracks[i].estimateSize(dashManifest.durationMs, vtq.getBitrate());
                        }
                    }
                    model.setTrickPlayTrackQualities(texVideoTrack.getQualities());
                    model.setTrickPlayTrackDownloads(texVideoTracks);
                }

                // Audio and subtitle lists come from the selection's player model, so every track
                // it lists gets a download entry.
                PlayerModel playerModel = modelSelection.playerModel;
                TrackDownload[] audioTracks = new TrackDownload[playerModel.getAudioTracks().size()];
                for (int i = 0; i < audioTracks.length; i++) {
                    AudioTrack at = playerModel.getAudioTracks().get(i);
                    audioTracks[i] = new TrackDownload(at, 0);
                    audioTracks[i].dashManifest = dashManifest;
                    if (!audioTracks[i].estimateSizeFromRanges(url, dataSourceFactory, dashManifest.durationMs)) {
                        audioTracks[i].estimateSize(dashManifest.durationMs, at.getBitrate());
                    }
                }
                model.setAudioTracks(playerModel.getAudioTracks());
                model.setAudioTrackDownloads(audioTracks);

                TrackDownload[] textTracks = new TrackDownload[playerModel.getSubtitleTracks().size()];
                for (int i = 0; i < textTracks.length; i++) {
                    SubtitleTrack st = playerModel.getSubtitleTracks().get(i);
                    textTracks[i] = new TrackDownload(st, 0);
                    textTracks[i].dashManifest = dashManifest;
                    // Embedded subtitles get no size estimate at all, because the condition
                    // short-circuits before the range estimate is tried.
                    if (!st.isEmbedded() && !textTracks[i].estimateSizeFromRanges(url, dataSourceFactory, dashManifest.durationMs)) {
                        // fall back to an estimate based on a nominal bitrate
                        textTracks[i].estimateSize(dashManifest.durationMs, 1000L);
                    }
                }
                model.setSubtitleTracks(playerModel.getSubtitleTracks());
                model.setSubtitleTrackDownloads(textTracks);
            }

            // The managers are only needed while track groups and selection are built, so they are
            // released before the model is returned.
            ChunkUtils.close(drmLicenseManagers);
        }

        // Must run after manifestSizeBytes has been set above, because the manifest chunk takes
        // its size from it.
        readChunks(model);

        return model;
    }

    /**
     * Sets up the chunks of the download, which for DASH is the manifest chunk.
     */
    private void readChunks(final Download model) throws IOException, InterruptedException {
        // Gives each chunk an index from the model and a file path under the model's local base
        // folder.
        DownloadChunk[] chunks;

        // will always contain at least one chunk which is the manifest chunk
        chunks = new DownloadChunk[]{
                createManifestChunk(),
        };
        for (DownloadChunk chunk : chunks) {
            chunk.index = model.generateChunkIndex();
            chunk.file = DownloadChunk.getFile(chunk, model.getLocalBaseFolder().getAbsolutePath(), null).getAbsolutePath();
            // The chunk created by createManifestChunk has mediaType 3. Its local file becomes the
            // model's local manifest URL.
            if (chunk.mediaType == 3) {
                model.setLocalManifestUrl(chunk.file);
            }
        }
        model.setChunks(chunks);
    }

    /**
     * Creates the manifest chunk holding the MPD.
     *
     * @return manifest chunk
     */
    @NonNull
    private DownloadChunk createManifestChunk() {
        // Points at the remote manifest URL and uses the byte count measured during parsing.
        return DownloadChunk.create(manifestUrl, 3, 4, manifestSizeBytes);
    }

    @NonNull
    private TrackGroupArray getTrackGroups(@Nullable DrmLicenseManager[] drmLicenseManagers,
                                           @NonNull DashManifest manifest,
                                           int periodIndex,
                                           @NonNull DefaultDashChunkSource.Factory dashChunkSourceFactory) {
        // Trick-play adaptations are not grouped, and the segment retry counter comes from the
        // network configuration. DRM providers are attached only when managers exist.
        DashMediaSource.Factory factory = new DashMediaSource.Factory(dashChunkSourceFactory, null, true, 0)
                .setGroupTrickPlayAdaptations(false)
                .setSegmentsRetryCounter(networkConfiguration.segmentsRetryConfiguration.toCounter())
                .setStaleRetryCounter(RetryCounter.DEFAULT_LIVE);
        if (drmLicenseManagers != null) {
            ChunkUtils.setDrmLicenseManagers(factory, drmLicenseManagers);
        }

        DashMediaSource source = factory.createMediaSource(manifest);

        // The source is prepared with a caller that ignores timeline updates and a null transfer
        // listener, since only the period's track groups are needed.
        source.prepareSource(new MediaSource.MediaSourceCaller() {
            @Override
            public void onSourceInfoRefreshed(MediaSource source,
                                              Timeline timeline) {
            }
        }, null);

        // The allocator uses 65536-byte (64 KiB) segments, and the period starts at position 0.
        MediaPeriod period = source.createPeriod(new MediaSource.MediaPeriodId(periodIndex), new DefaultAllocator(true, 65536), 0);
        return period.getTrackGroups();
    }

}
