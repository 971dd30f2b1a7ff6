/*
 * Builds a Download model for a Smooth Streaming source and estimates how much it will take to
 * fetch. createModel stores the context, data source factory and ModelReadyCallback, then has a
 * ChunkProviderHandler, given this object as its callbacks, load the manifest. parseManifest
 * parses the manifest, derives the track groups of one period, lets ChunkUtils select and filter
 * video, audio and subtitle tracks, estimates each track's size and adds the manifest itself as
 * the only chunk. onManifestLoaded and onError forward the outcome to the ModelReadyCallback.
 * createModel must run before parseManifest, since parsing reads the context and dataSourceFactory
 * fields it sets.
 */
package com.branovex.sdk.downloader;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.branovex.android.SdkConsts;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.network.DataSourceFactory;
import com.branovex.android.network.NetworkConfiguration;
import com.branovex.android.player.ExtendedTrackSelector;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.PlayerModel;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser;
import com.google.android.exoplayer2.upstream.DefaultAllocator;

import java.io.File;
import java.io.IOException;

/**
 * Parses a Smooth Streaming manifest into a {@link Download} model and estimates the download size
 */
class SmoothStreamingDownloader extends Downloader implements ChunkProviderHandler.Callbacks {
    private static final String TAG = "SsDownloader";

    /**
     * Passed unchanged to ChunkUtils.createModel to filter video tracks.
     */
    private final int videoCodecFilter;
    @NonNull
    private final Point videoSizeFilter;
    /**
     * Passed inverted to ChunkUtils.createModel and also stored on every video TrackDownload.
     */
    private final boolean removeHdContent;
    private final String downloadId;
    private final String baseFolder;

    private final Looper downloadLooper;
    /**
     * Null until createModel runs; while it is null, onError and onManifestLoaded drop their
     * results.
     */
    private Downloader.ModelReadyCallback modelReadyCallback;

    private String manifestUrl;
    private ChunkProviderHandler handler;

    private Context context;
    private DataSourceFactory dataSourceFactory;
    private int periodIndex;
    /**
     * Set by parseManifest from the stream position after parsing and used as the size of the
     * manifest chunk, so createManifestChunk gives 0 before a parse.
     */
    private long manifestSizeBytes;

    private DrmConfiguration drmConfiguration;
    private NetworkConfiguration networkConfiguration;

    SmoothStreamingDownloader(@NonNull Bundle bundle, boolean removeHdContent, int videoCodecFilter, @NonNull Point videoSizeFilter) {
        this(bundle, removeHdContent, videoCodecFilter, videoSizeFilter, null);
    }

    /**
     * @param downloadLooper - {@link Looper} handed to the {@link ChunkProviderHandler}, may be null
     */
    SmoothStreamingDownloader(@NonNull Bundle bundle, boolean removeHdContent, int videoCodecFilter, @NonNull Point videoSizeFilter, Looper downloadLooper) {
        super(bundle);

        // Keys missing from the bundle leave these fields null; only the network configuration
        // gets a default.
        this.manifestUrl = bundle.getString("INTENT_URL");
        this.downloadId = bundle.getString("INTENT_DOWNLOAD_ID");
        this.baseFolder = bundle.getString("INTENT_DOWNLOAD_FOLDER");

        this.drmConfiguration = bundle.getParcelable("INTENT_DRM_CONFIGURATION");

        networkConfiguration = bundle.getParcelable("INTENT_NETWORK_CONFIGURATION");
        if (networkConfiguration == null) {
            networkConfiguration = SdkConsts.DEFAULT_NETWORK_CONFIGURATION;
        }

        this.removeHdContent = removeHdContent;
        this.videoCodecFilter = videoCodecFilter;
        this.videoSizeFilter = videoSizeFilter;

        this.downloadLooper = downloadLooper;

        // Never changed here, so only the first period's tracks are used.
        this.periodIndex = 0;
    }

    @Override
    void createModel(@NonNull Context context, @NonNull DataSourceFactory dataSourceFactory, @NonNull ModelReadyCallback callback) {
        setDataSourceFactoryParams(dataSourceFactory);
        // Stored before the handler is created because parseManifest reads context and
        // dataSourceFactory when the manifest arrives.
        this.context = context;
        this.dataSourceFactory = dataSourceFactory;
        this.modelReadyCallback = callback;
        this.handler = new ChunkProviderHandler(context, dataSourceFactory, this,  bundle, downloadLooper);
        this.handler.loadManifest(manifestUrl);
    }

    @Override
    public void onError(Exception e) {
        if (modelReadyCallback != null) {
            modelReadyCallback.onError(e);
        }
    }

    @Override
    public void onManifestLoaded(Download download) {
        if (modelReadyCallback != null) {
            // Sideloaded tracks are added just before the model is handed over, and only when a
            // callback exists.
            addSideloadedTracks(download);
            modelReadyCallback.onModelAvailable(download);
        }
    }

    @Override
    public Download parseManifest(String manifestUrl, DataSourceInputStream dataSource) throws IOException, InterruptedException {
        SsManifestParser parser = new SsManifestParser();

        SsManifest manifest = parser.parse(Uri.parse(manifestUrl), dataSource);
        // The stream's position after parsing is recorded as the manifest size in bytes.
        manifestSizeBytes = dataSource.getPosition();

        Download ret = new Download(downloadId, manifestUrl, new File(baseFolder), false);

        ret.setDrmConfiguration(drmConfiguration);
        // content type 2: Smooth Streaming
        ret.setContentType(2);

        DefaultSsChunkSource.Factory chunkSourceFactory = new DefaultSsChunkSource.Factory(dataSourceFactory);
        // track groups of the manifest's period
        TrackGroupArray trackGroups = getTrackGroups(manifest, periodIndex, chunkSourceFactory);
        // Renderer capabilities for the selected player configuration
        RendererCapabilities[] rendererCapabilities = ChunkUtils.getRendererCapabilities(context, 2, drmConfiguration);
        // When there are no renderer capabilities or no model selection, the Download keeps no
        // track data but still gets the manifest chunk below.
        if (rendererCapabilities != null ) {
            // select model with tracks filtered
            ExtendedTrackSelector.ModelSelection modelSelection = ChunkUtils.createModel(context, rendererCapabilities, trackGroups, videoCodecFilter, videoSizeFilter, !removeHdContent);

            if (modelSelection != null) {
                VideoTrack videoTrack = modelSelection.selectedVideoTrack;
                if (videoTrack != null) {
                    // One TrackDownload per quality of the selected video track, in the same
                    // order, so downloadVS[i] matches getQualities().get(i).
                    TrackDownload[] downloadVS = new TrackDownload[videoTrack.getQualities().size()];
                    for (int i = 0; i < downloadVS.length; i++) {
                        VideoTrackQuality quality = videoTrack.getQualities().get(i);

                        TrackDownload trackDownload = new TrackDownload(videoTrack, quality, 2);
                        trackDownload.smoothManifest = manifest;
                        trackDownload.removeHdContent = removeHdContent;
                        // fall back to a bitrate based estimation
                        if (!trackDownload.estimateSizeFromRanges(dataSourceFactory, manifest.durationUs / 1000)) {
                            trackDownload.estimateSize(manifest.durationUs / 1000, quality.getBitrate());
                        }
                        downloadVS[i] = trackDownload;
                    }
                    ret.setVideoTrackQualities(videoTrack.getQualities());
                    ret.setVideoTrackDownloads(downloadVS);
                }
                PlayerModel playerModel = modelSelection.playerModel;
                TrackDownload[] downloadAS = new TrackDownload[playerModel.getAudioTracks().size()];
                for (int i = 0; i < downloadAS.length; i++) {
                    AudioTrack audioTrack = playerModel.getAudioTracks().get(i);
                    TrackDownload trackDownload = new TrackDownload(audioTrack, 2);
                    trackDownload.smoothManifest = manifest;
                    // fall back to a bitrate based estimation
                    if (!trackDownload.estimateSizeFromRanges(dataSourceFactory, manifest.durationUs / 1000)) {
                        trackDownload.estimateSize(manifest.durationUs / 1000, audioTrack.getBitrate());
                    }
                    downloadAS[i] = trackDownload;
                }
                ret.setAudioTracks(playerModel.getAudioTracks());
                ret.setAudioTrackDownloads(downloadAS);
                TrackDownload[] downloadST = new TrackDownload[playerModel.getSubtitleTracks().size()];
                for (int i = 0; i < downloadST.length; i++) {
                    SubtitleTrack st = playerModel.getSubtitleTracks().get(i);
                    TrackDownload trackDownload = new TrackDownload(st, 2);
                    trackDownload.smoothManifest = manifest;
                    // fall back to a fixed bitrate estimation
                    if (!trackDownload.estimateSizeFromRanges(dataSourceFactory, manifest.durationUs / 1000)) {
                        // Subtitle tracks carry no bitrate here, so the fallback uses a fixed
                        // 1000.
                        trackDownload.estimateSize(manifest.durationUs / 1000, 1000);
                    }
                    downloadST[i] = trackDownload;
                }

                ret.setSubtitleTracks(playerModel.getSubtitleTracks());
                ret.setSubtitleTrackDownloads(downloadST);
            }
        }

        // Must follow parser.parse, because the manifest chunk's size comes from manifestSizeBytes
        // set there.
        readChunks(ret);

        return ret;
    }

    private void readChunks(Download ret) throws IOException, InterruptedException {
        // The manifest is the only chunk recorded here, with media type 3.
        DownloadChunk[] chunks = {
                createManifestChunk()
        };

        for (DownloadChunk chunk : chunks) {
            // Each chunk gets a fresh index from the Download and a file path under its local base
            // folder.
            chunk.index = ret.generateChunkIndex();
            // set offline file
            chunk.file = DownloadChunk.getFile(chunk, ret.getLocalBaseFolder().getAbsolutePath(), null).getAbsolutePath();
            // media type 3: manifest chunk
            if (chunk.mediaType == 3) {
                // The Download's local manifest URL is pointed at the file the manifest chunk will
                // be saved to.
                ret.setLocalManifestUrl(chunk.file);
            }
        }
        ret.setChunks(chunks);
    }

    @NonNull
    private TrackGroupArray getTrackGroups(@NonNull SsManifest manifest, int periodIndex, @NonNull SsChunkSource.Factory sSChunkSourceFactory) {
        // An SsMediaSource is built from the already parsed manifest and prepared only so a period
        // can be created and its track groups read; the listener ignores refreshes. The retry
        // counter comes from the network configuration's segment retry settings.
        SsMediaSource ssMediaSource = new SsMediaSource(manifest, sSChunkSourceFactory, networkConfiguration.segmentsRetryConfiguration.toCounter(), null, null);
        ssMediaSource.prepareSource(null, true, new MediaSource.Listener() {
            @Override
            public void onSourceInfoRefreshed(MediaSource source, Timeline timeline, @Nullable Object manifest) {
            }
        });
        // The allocator hands out 64 KiB blocks and trims on reset; the period exists only to
        // expose getTrackGroups.
        MediaPeriod mediaPeriod = ssMediaSource.createPeriod(new MediaSource.MediaPeriodId(periodIndex), new DefaultAllocator(true, 64*1024));
        TrackGroupArray trackGroupArray = mediaPeriod.getTrackGroups();
        return trackGroupArray;
    }

    @NonNull
    private DownloadChunk createManifestChunk() {
        // Uses manifestUrl and the manifestSizeBytes recorded by the last parse.
        return DownloadChunk.create(manifestUrl, 3, 4, manifestSizeBytes);
    }

}
