/*
 * Builds the Download model for a DASH stream. createModel stores the context, factory and
 * callback, then starts a ChunkProviderHandler, which calls parseManifest on its own thread.
 * parseManifest parses the MPD, builds a media period to read its track groups and runs track
 * selection. It creates size-estimated TrackDownload entries for each video quality, audio track
 * and subtitle track, then adds the manifest itself as a chunk. The handler delivers the result on
 * the main thread through onManifestLoaded or onError, and both forward to the ModelReadyCallback.
 * parseManifest reads the fields set in createModel, so createModel must run first.
 */
package com.branovex.sdk.downloader;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.network.DataSourceFactory;
import com.branovex.android.network.NetworkConfiguration;
import com.branovex.android.player.ExtendedTrackSelector;
import com.branovex.android.player.MPDParser;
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
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.upstream.DefaultAllocator;

import java.io.File;
import java.io.IOException;

class DashDownloader extends Downloader implements ChunkProviderHandler.Callbacks {
    private static final String TAG = "DashDownloader";

    private Context context;
    private String manifestUrl;

    private final boolean removeHdContent;
    private final int videoCodecFilter;
    @NonNull
    private final Point videoSizeFilter;
    private long manifestSizeBytes;
    /**
     * Stays 0, so only the first period of the manifest is examined.
     */
    private int periodIndex;
    /**
     * Null lets ChunkProviderHandler start its own thread.
     */
    private final Looper downloadLooper;
    private ChunkProviderHandler handler;
    private ModelReadyCallback modelReadyCallback;
    private DataSourceFactory dataSourceFactory;
    private DrmConfiguration drmConfiguration;
    private NetworkConfiguration networkConfiguration;
    private final String downloadId;
    private final String baseFolder;
    private final boolean mergeVideoTracks;

    DashDownloader(@NonNull Bundle bundle, boolean removeHdContent, int videoCodecFilter, @NonNull Point videoSizeFilter) {
        // Passes a null looper, so the load runs on a thread created by the handler.
        this(bundle, removeHdContent, videoCodecFilter, videoSizeFilter, null);
    }

    DashDownloader(@NonNull Bundle bundle, boolean removeHdContent, int videoCodecFilter, @NonNull Point videoSizeFilter, final Looper downloadLooper) {
        super(bundle);
        this.manifestUrl = bundle.getString("INTENT_URL");
        this.downloadId = bundle.getString("INTENT_DOWNLOAD_ID");
        this.baseFolder = bundle.getString("INTENT_DOWNLOAD_FOLDER");
        this.drmConfiguration = bundle.getParcelable("INTENT_DRM_CONFIGURATION");
        this.mergeVideoTracks = bundle.getBoolean("INTENT_MERGE_VIDEO_TRACKS", PlayerSDK.MERGE_VIDEO_TRACKS);
        // Falls back to the SDK default when the bundle carries no network configuration;
        // getTrackGroups reads its retry settings.
        this.networkConfiguration = bundle.getParcelable("INTENT_NETWORK_CONFIGURATION");
        if (this.networkConfiguration == null) {
            this.networkConfiguration = SdkConsts.DEFAULT_NETWORK_CONFIGURATION;
        }
        this.removeHdContent = removeHdContent;
        this.videoCodecFilter = videoCodecFilter;
        this.videoSizeFilter = videoSizeFilter;
        this.downloadLooper = downloadLooper;
        periodIndex = 0;
    }

    @Override
    void createModel(@NonNull Context context, @NonNull DataSourceFactory dataSourceFactory, @NonNull final ModelReadyCallback callback) {
        // Runs before the handler is created and the load is posted, so the factory is prepared
        // before the manifest request.
        setDataSourceFactoryParams(dataSourceFactory);

        this.context = context;
        this.dataSourceFactory = dataSourceFactory;
        this.modelReadyCallback = callback;
        this.handler = new ChunkProviderHandler(context, dataSourceFactory, this, bundle, this.downloadLooper);
        this.handler.loadManifest(manifestUrl);
    }

    /**
     * Forwards only if a callback was stored; createModel stores it before the load starts.
     */
    public void onError(Exception e) {
        if (modelReadyCallback != null) {
            modelReadyCallback.onError(e);
        }
    }

    @Override
    public void onManifestLoaded(Download model) {
        if (modelReadyCallback != null) {
            // Sideloaded tracks are added before onModelAvailable, so the callback sees them.
            addSideloadedTracks(model);
            modelReadyCallback.onModelAvailable(model);
        }
    }

    @Override
    public Download parseManifest(String url, DataSourceInputStream stream) throws IOException, InterruptedException {
        MPDParser parser = new MPDParser(PlayerSDK.PRESCAN_DASH_MANIFESTS, mergeVideoTracks);
        DashManifest manifest = parser.parse(Uri.parse(url), stream);

        // The bytes the parser actually consumed, not the length reported by open;
        // createManifestChunk later uses this value as the manifest chunk's size.
        manifestSizeBytes = stream.getPosition();

        Download model = new Download(downloadId, url, new File(baseFolder), mergeVideoTracks);
        model.setHeaderParams(dataSourceFactory.getHeaderParameter());
        model.setQueryParams(dataSourceFactory.getQueryParameter());
        model.setDrmConfiguration(this.drmConfiguration);
        // The same content type 0 is passed to getRendererCapabilities below.
        model.setContentType(0);

        DefaultDashChunkSource.Factory dashChunkSourceFactory =
            new DefaultDashChunkSource.Factory(dataSourceFactory);

        TrackGroupArray trackGroups = getTrackGroups(manifest, periodIndex, dashChunkSourceFactory);

        RendererCapabilities[] caps = ChunkUtils.getRendererCapabilities(context, 0, drmConfiguration);
        // With no matching plugin the model keeps no track downloads and carries only the manifest
        // chunk.
        if (caps != null) {
            ExtendedTrackSelector.ModelSelection ms = ChunkUtils.createModel(context, caps, trackGroups,
				videoCodecFilter, videoSizeFilter, !removeHdContent);

            if (ms != null) {
                if (ms.selectedVideoTrack != null) {
                    VideoTrack videoTrack = ms.selectedVideoTrack;
                    // One TrackDownload for each quality of the selected video track, in the
                    // track's quality order.
                    TrackDownload[] videoTrackDownloads = new TrackDownload[videoTrack.getQualities().size()];
                    for (int i = 0; i < videoTrackDownloads.length; i++) {
                        VideoTrackQuality quality = videoTrack.getQualities().get(i);
                        videoTrackDownloads[i] = new TrackDownload(videoTrack, quality, 0);
						videoTrackDownloads[i].dashManifest = manifest;
						videoTrackDownloads[i].removeHdContent = removeHdContent;
                        // A size from segment ranges is preferred; when that fails, the estimate
                        // falls back to duration and the quality's bitrate.
                        if(!videoTrackDownloads[i].estimateSizeFromRanges(dataSourceFactory, manifest.durationMs)) {
                            videoTrackDownloads[i].estimateSize(manifest.durationMs,quality.getBitrate());
                        }
                    }
                    model.setVideoTrackQualities(videoTrack.getQualities());
                    model.setVideoTrackDownloads(videoTrackDownloads);
                }

                PlayerModel playerModel = ms.playerModel;
                // Covers every audio track in the player model, not only a selected one.
                TrackDownload[] audioTrackDownloads = new TrackDownload[playerModel.getAudioTracks().size()];

                for (int i = 0; i < audioTrackDownloads.length; i++) {
                    AudioTrack audioTrack = playerModel.getAudioTracks().get(i);
                    audioTrackDownloads[i] = new TrackDownload(audioTrack, 0);
					audioTrackDownloads[i].dashManifest = manifest;
					if(!audioTrackDownloads[i].estimateSizeFromRanges(dataSourceFactory, manifest.durationMs)) {
                        final long estBitrate = audioTrack.getBitrate();
                        audioTrackDownloads[i].estimateSize(manifest.durationMs,estBitrate);
                    }
                }

                model.setAudioTracks(playerModel.getAudioTracks());
                model.setAudioTrackDownloads(audioTrackDownloads);

                TrackDownload[] textTrackDownloads = new TrackDownload[playerModel.getSubtitleTracks().size()];

                for (int i = 0; i < textTrackDownloads.length; i++) {
                    SubtitleTrack textTrack = playerModel.getSubtitleTracks().get(i);
                    textTrackDownloads[i] = new TrackDownload(textTrack, 0);
					textTrackDownloads[i].dashManifest = manifest;
					if(!textTrackDownloads[i].estimateSizeFromRanges(dataSourceFactory, manifest.durationMs)) {
                        // fixed bitrate estimate for subtitles
                        final long estBitrate = 1000;
                        textTrackDownloads[i].estimateSize(manifest.durationMs,estBitrate);
                    }
                }

                model.setSubtitleTracks(playerModel.getSubtitleTracks());
                model.setSubtitleTrackDownloads(textTrackDownloads);
            }
        }

        // setChunks replaces any chunks, and the handler adds plugin chunks afterwards with
        // addChunks, so this must stay inside parseManifest.
        readChunks(model);
        return model;
    }

    private void readChunks(Download model) throws IOException, InterruptedException {
        // Holds only the manifest chunk. The loop gives each chunk an index and a local file, and
        // a chunk of media type 3, which the manifest chunk is, also becomes the model's local
        // manifest URL.
        DownloadChunk[] chunks = new DownloadChunk[1];
        // Main manifest is added by default
        chunks[0] = createManifestChunk();

        for (DownloadChunk c : chunks) {
            c.index = model.generateChunkIndex();
            String file = DownloadChunk.getFile(c, model.getLocalBaseFolder().getAbsolutePath(), null).getAbsolutePath();
            c.file = file;
            if (c.mediaType == 3) {
                model.setLocalManifestUrl(file);
            }
        }
        model.setChunks(chunks);
    }

    @NonNull
    private DownloadChunk createManifestChunk() {
        // Uses manifestSizeBytes, so parseManifest must set it before readChunks calls this.
        final DownloadChunk chunk = DownloadChunk.create(manifestUrl, 3, 4, manifestSizeBytes);
        return chunk;
    }

    @NonNull
    private TrackGroupArray getTrackGroups(@NonNull DashManifest manifest, int periodIndex,
                                           @NonNull DefaultDashChunkSource.Factory dashChunkSourceFactory) {
        MediaSource mediaSource = new DashMediaSource(manifest, dashChunkSourceFactory,
            networkConfiguration.segmentsRetryConfiguration.toCounter(), null, null);

        mediaSource.prepareSource(null, true, new MediaSource.Listener() {
            @Override
            public void onSourceInfoRefreshed(MediaSource source, Timeline timeline, @Nullable Object manifest) {
            }
        });

        MediaPeriod mediaPeriod =
            mediaSource.createPeriod(new MediaSource.MediaPeriodId(periodIndex),
                /* allocator= */ new DefaultAllocator(true, 65536));

        TrackGroupArray trackGroups = mediaPeriod.getTrackGroups();

        return trackGroups;
    }
}
