/*
 * Builds the download model for a Smooth Streaming manifest. createModel stores the context, data
 * source factory and model callback, then has a ChunkProviderHandler load the manifest from
 * manifestUrl. This object is that handler's Callbacks, so parseManifest, onManifestLoaded and
 * onError are called back with the results. parseManifest turns the manifest into a Download with
 * per-track size estimates and a single manifest chunk, and onManifestLoaded passes the finished
 * Download to the ModelReadyCallback.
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
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.PlayerModel;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.media3.exoplayer.RendererCapabilities;
import com.branovex.media3.exoplayer.smoothstreaming.DefaultSsChunkSource;
import com.branovex.media3.exoplayer.smoothstreaming.SsChunkSource;
import com.branovex.media3.exoplayer.smoothstreaming.SsMediaSource;
import com.branovex.media3.exoplayer.smoothstreaming.manifest.SsManifest;
import com.branovex.media3.exoplayer.smoothstreaming.manifest.SsManifestParser;
import com.branovex.media3.exoplayer.source.MediaPeriod;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.media3.exoplayer.source.TrackGroupArray;
import com.branovex.media3.exoplayer.upstream.DefaultAllocator;

import java.io.File;
import java.io.IOException;
import java.util.List;

class SmoothStreamingDownloader extends Downloader implements ChunkProviderHandler.Callbacks {

    private static final String TAG = "SsDownloader";
    @NonNull
    private final Point videoSizeFilter;
    private final boolean removeHdContent;
    private final int videoCodecFilter;
    private final String downloadId;
    private final String baseFolder;
    private final Looper downloadLooper;
    private Context context;
    private ChunkProviderHandler handler;
    private ModelReadyCallback modelReadyCallback;
    private DataSourceFactory dataSourceFactory;
    private long manifestSizeBytes;
    private NetworkConfiguration networkConfiguration;
    private DrmConfiguration drmConfiguration;
    private String manifestUrl;
    private int periodIndex;

    /**
     * Passes a null download looper on to ChunkProviderHandler.
     */
    SmoothStreamingDownloader(@NonNull Bundle downloadBundle, boolean removeHdContent, int videoCodecFilter, @NonNull Point videoSizeFilter) {
        this(downloadBundle, removeHdContent, videoCodecFilter, videoSizeFilter, null);
    }

    SmoothStreamingDownloader(@NonNull Bundle downloadBundle, boolean removeHdContent, int videoCodecFilter, @NonNull Point videoSizeFilter, Looper downloadLooper) {
        super(downloadBundle);

        // Reads the request from the Bundle keys shown; the DRM configuration may be null, and a
        // missing network configuration falls back to the SDK default.
        manifestUrl = downloadBundle.getString("INTENT_URL");
        downloadId = downloadBundle.getString("INTENT_DOWNLOAD_ID");
        baseFolder = downloadBundle.getString("INTENT_DOWNLOAD_FOLDER");
        drmConfiguration = downloadBundle.getParcelable("INTENT_DRM_CONFIGURATION");

        networkConfiguration = downloadBundle.getParcelable("INTENT_NETWORK_CONFIGURATION");
        if (networkConfiguration == null) {
            networkConfiguration = PlayerSDK.DEFAULT_DOWNLOADER_NETWORK_CONFIGURATION;
        }

        this.removeHdContent = removeHdContent;
        this.videoCodecFilter = videoCodecFilter;
        this.videoSizeFilter = videoSizeFilter;
        this.downloadLooper = downloadLooper;
        this.periodIndex = 0;
    }

    @Override
    void createModel(@NonNull Context context, @NonNull DataSourceFactory dataSourceFactory, @NonNull final ModelReadyCallback callback) {
        // The fields are set before loadManifest because parseManifest, called back through the
        // handler, needs context and dataSourceFactory.
        setDataSourceFactoryParams(dataSourceFactory);
        this.context = context;
        this.dataSourceFactory = dataSourceFactory;
        this.modelReadyCallback = callback;
        handler = new ChunkProviderHandler(context, dataSourceFactory, this, bundle, downloadLooper);
        handler.loadManifest(manifestUrl);
    }

    @Override
    public void onError(Exception e) {
        // Errors are dropped when createModel has not set a callback yet.
        if (modelReadyCallback != null) {
            this.modelReadyCallback.onError(e);
        }
    }

    @Override
    public void onManifestLoaded(Download download) {
        if (modelReadyCallback != null) {
            // Sideloaded tracks are added before the model is handed out, so the callback receives
            // the complete Download.
            addSideloadedTracks(download);
            modelReadyCallback.onModelAvailable(download);
        }
    }

    @Override
    public Download parseManifest(String actualManifestUrl, DataSourceInputStream input) throws IOException, InterruptedException {
        SsManifestParser parser = new SsManifestParser();
        SsManifest manifest = parser.parse(Uri.parse(actualManifestUrl), input);
        // The stream position after parsing is the number of manifest bytes read;
        // createManifestChunk later uses it as the chunk size.
        manifestSizeBytes = input.getPosition();
        Download download = new Download(downloadId, actualManifestUrl, new File(baseFolder), false);
        download.setDrmConfiguration(drmConfiguration);
        download.setContentType(2);
        final DefaultSsChunkSource.Factory mSMFactory = new DefaultSsChunkSource.Factory(dataSourceFactory);
        RendererCapabilities[] rendererCapabilities = ChunkUtils.getRendererCapabilities(context, 2, drmConfiguration);
        // When no renderer capabilities are returned, no track downloads are built and the
        // Download only gets the manifest chunk below.
        if (rendererCapabilities != null) {
            DrmLicenseManager[] drmLicenseManagers = ChunkUtils.createDrmLicenseManagers(context, 0, drmConfiguration);
            TrackGroupArray trackGroupArray = getTrackGroups(drmLicenseManagers, manifest, periodIndex, mSMFactory);

            // The HD flag is inverted into the allow-HD argument, so removeHdContent true leaves
            // HD qualities out of the selection.
            ExtendedTrackSelector.ModelSelection modelSelection = ChunkUtils.createModel(context, rendererCapabilities, trackGroupArray, videoCodecFilter, videoSizeFilter, !removeHdContent);
            if (modelSelection != null) {
                VideoTrack selectedVideoTrack = modelSelection.selectedVideoTrack;
                if (selectedVideoTrack != null) {
                    List<VideoTrackQuality> qualityList = selectedVideoTrack.getQualities();
                    // One TrackDownload per quality of the selected video track, so every quality
                    // can be chosen later.
                    TrackDownload[] trackDownloads = new TrackDownload[qualityList.size()];
                    for (int index = 0; index < trackDownloads.length; index++) {
                        final VideoTrackQuality videoTrackQuality = qualityList.get(index);
                        trackDownloads[index] = new TrackDownload(selectedVideoTrack, videoTrackQuality, 2);
                        trackDownloads[index].smoothManifest = manifest;
                        // Only video downloads get removeHdContent; V3Helper reads it when it
                        // rebuilds the video track list from smoothManifest.
                        trackDownloads[index].removeHdContent = removeHdContent;
                        // durationUs / 1000 turns microseconds into milliseconds, e.g. 600000000
                        // µs into 600000 ms; if the range-based estimate fails, size is derived
                        // from duration and the quality's bitrate.
                        boolean estimated = trackDownloads[index].estimateSizeFromRanges(actualManifestUrl, dataSourceFactory, manifest.durationUs / 1000);
                        if (!estimated) {
                            trackDownloads[index].estimateSize(manifest.durationUs / 1000, videoTrackQuality.getBitrate());
                        }
                    }
                    download.setVideoTrackQualities(selectedVideoTrack.getQualities());
                    download.setVideoTrackDownloads(trackDownloads);
                }
                PlayerModel playerModel = modelSelection.playerModel;
                List<AudioTrack> audioTracks = playerModel.getAudioTracks();
                // One TrackDownload per audio track of the selected model, each estimated like the
                // video qualities but with the track's bitrate.
                TrackDownload[] audioDownloads = new TrackDownload[audioTracks.size()];
                for (int i = 0; i < audioDownloads.length; i++) {
                    final AudioTrack audioTrack = audioTracks.get(i);
                    audioDownloads[i] = new TrackDownload(audioTrack, 2);
                    audioDownloads[i].smoothManifest = manifest;

                    boolean estimated = audioDownloads[i].estimateSizeFromRanges(actualManifestUrl, dataSourceFactory, manifest.durationUs / 1000);
                    if (!estimated) {
                        audioDownloads[i].estimateSize(manifest.durationUs / 1000, audioTrack.getBitrate());
                    }
                }
                download.setAudioTracks(playerModel.getAudioTracks());
                download.setAudioTrackDownloads(audioDownloads);
                List<SubtitleTrack> subtitleTracks = playerModel.getSubtitleTracks();
                TrackDownload[] subtitleDownloads = new TrackDownload[subtitleTracks.size()];
                for (int i = 0; i < subtitleDownloads.length; i++) {
                    final SubtitleTrack subtitleTrack = subtitleTracks.get(i);
                    subtitleDownloads[i] = new TrackDownload(subtitleTrack, 2);
                    subtitleDownloads[i].smoothManifest = manifest;

                    boolean estimated = subtitleDownloads[i].estimateSizeFromRanges(actualManifestUrl, dataSourceFactory, manifest.durationUs / 1000);
                    if (!estimated) {
                        // Subtitles have no bitrate here, so a fixed 1000 is used in the fallback
                        // estimate.
                        subtitleDownloads[i].estimateSize(manifest.durationUs / 1000, 1000);//BPS, very rough estimate
                    }
                }
                download.setSubtitleTracks(playerModel.getSubtitleTracks());
                download.setSubtitleTrackDownloads(subtitleDownloads);
            }
            // The license managers are only needed to build the track groups and the model, so
            // they are closed before the method returns.
            ChunkUtils.close(drmLicenseManagers);
        }
        // Runs on every path, so even a Download with no track downloads gets its manifest chunk
        // and local manifest path.
        this.readChunks(download);
        return download;
    }

    private void readChunks(Download download) throws IOException, InterruptedException {
        // The chunk list only ever holds the manifest chunk, and setChunks below replaces whatever
        // list the Download had.
        DownloadChunk downloadChunk = createManifestChunk();
        DownloadChunk[] downloadChunks = new DownloadChunk[]{downloadChunk};
        for (DownloadChunk chunk : downloadChunks) {
            // Each chunk takes an index from the Download first, and its local path is derived
            // from that chunk under the Download's local base folder.
            chunk.index = download.generateChunkIndex();
            chunk.file = DownloadChunk.getFile(chunk, download.getLocalBaseFolder().getAbsolutePath(), null).getAbsolutePath();
            // The manifest chunk becomes the local manifest
            if (chunk.mediaType == 3) {
                download.setLocalManifestUrl(chunk.file);
            }
        }

        download.setChunks(downloadChunks);
    }

    @NonNull
    private TrackGroupArray getTrackGroups(@Nullable DrmLicenseManager[] drmLicenseManagers, @NonNull SsManifest manifest, int periodIndex, @NonNull SsChunkSource.Factory factory) {
        // A media source is built from the already-parsed manifest only so its period can report
        // track groups, using the configured segment retry counter.
        SsMediaSource.Factory sourceFactory = new SsMediaSource.Factory(factory, null)
                .setSegmentsRetryCounter(networkConfiguration.segmentsRetryConfiguration.toCounter());

        if (drmLicenseManagers != null) {
            ChunkUtils.setDrmLicenseManagers(sourceFactory, drmLicenseManagers);
        }
        SsMediaSource mediaSource = sourceFactory.createMediaSource(manifest);
        // The source-info listener does nothing because only the period's track groups are needed.
        mediaSource.prepareSource((source, timeline) -> {

        }, null);

        // periodIndex is always 0 here; DefaultAllocator(true, 65536) trims on reset with
        // 65536-byte allocations, and the period starts at position 0.
        MediaPeriod mediaPeriod = mediaSource.createPeriod(new MediaSource.MediaPeriodId(periodIndex), new DefaultAllocator(true, 65536), 0);

        return mediaPeriod.getTrackGroups();
    }

    @NonNull
    private DownloadChunk createManifestChunk() {
        int mediaType = 3;
        int chunkType = 4;
        // Uses manifestUrl as passed in the Bundle, not the URL the manifest was actually parsed
        // from, and needs parseManifest to have set manifestSizeBytes.
        return DownloadChunk.create(manifestUrl, mediaType, chunkType, manifestSizeBytes);
    }
}
