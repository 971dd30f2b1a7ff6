/*
 * Downloads one video, audio or subtitle track of a DASH (contentType 0) or Smooth Streaming
 * (contentType 2) stream, one DownloadChunk at a time. getNextChunk lazily loads the manifest
 * (local copy first, then the remote URL) and builds the period's track groups. It then calls
 * readChunk, which asks an ExoPlayer ChunkSource for the segment after the last one handed out,
 * using nextPositionUs, the retained previous chunk and the last chunk URI. chunkDownloadCompleted
 * and chunkDownloadFailed are called per chunk; under the object's lock they move positionUs,
 * rewind nextPositionUs and adjust waitingForTasksCount. estimateSize and estimateSizeFromRanges
 * fill size, either from bitrate and duration or from the byte range of the chunk at the end of
 * the stream.
 */
package com.branovex.sdk.downloader;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;

import com.branovex.android.PlayerSDK;
import com.branovex.android.network.DataSourceFactory;
import com.branovex.android.player.MPDParser;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.utils.IOUtils;
import com.branovex.utils.UriUtils;
import com.branovex.media3.common.Timeline;
import com.branovex.media3.extractor.mp4.TrackEncryptionBox;
import com.branovex.media3.exoplayer.source.MediaPeriod;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.media3.common.TrackGroup;
import com.branovex.media3.exoplayer.source.TrackGroupArray;
import com.branovex.media3.exoplayer.source.chunk.BaseMediaChunk;
import com.branovex.media3.exoplayer.source.chunk.Chunk;
import com.branovex.media3.exoplayer.source.chunk.ChunkHolder;
import com.branovex.media3.exoplayer.source.chunk.ChunkSource;
import com.branovex.media3.exoplayer.source.chunk.MediaChunk;
import com.branovex.media3.exoplayer.dash.DashMediaSource;
import com.branovex.media3.exoplayer.dash.DefaultDashChunkSource;
import com.branovex.media3.exoplayer.dash.manifest.DashManifest;
import com.branovex.media3.exoplayer.smoothstreaming.DefaultSsChunkSource;
import com.branovex.media3.exoplayer.smoothstreaming.SsChunkSource;
import com.branovex.media3.exoplayer.smoothstreaming.SsMediaSource;
import com.branovex.media3.exoplayer.smoothstreaming.manifest.SsManifest;
import com.branovex.media3.exoplayer.smoothstreaming.manifest.SsManifestParser;
import com.branovex.media3.exoplayer.trackselection.FixedTrackSelection;
import com.branovex.media3.datasource.DataSource;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.exoplayer.upstream.DefaultAllocator;
import com.branovex.media3.exoplayer.upstream.LoaderErrorThrower;
import com.branovex.media3.exoplayer.upstream.RetryCounter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;

class TrackDownload {
    private static final String TAG = "TrackDownload";

    /**
     * Media start of the earliest chunk still outstanding, kept for saving and resuming; -1 in a
     * new download until a chunk completes. Volatile because completion callbacks write it while
     * other threads read it.
     */
    volatile long positionUs;
    /**
     * Media time from which readChunk requests the next segment, where -1 is treated as 0.
     * Advanced to each handed-out chunk's end and rewound when a chunk fails.
     */
    private volatile long nextPositionUs;
    boolean completed = false;
    /**
     * 0 for video, 1 for audio and 2 for subtitles, as the constructors set it; readChunk maps it
     * to the track type given to the DASH chunk source.
     */
    int type;
    /**
     * Index of the manifest track group, with originalTrackIndex naming the track inside it;
     * readChunk selects exactly that track with a fixed selection.
     */
    int originalTrackGroupIndex;
    int originalTrackIndex;
    int trackIndex;
    boolean removeHdContent;
    /**
     * Copied into every range-request chunk that readChunk creates.
     */
    long bytesRead;
    /**
     * Track size in bytes, restored from saved state or set by estimateSize or
     * estimateSizeFromRanges.
     */
    long size;
    /**
     * 0 selects the DASH path and 2 the Smooth Streaming path; with any other value no chunk
     * source is built, so readChunk returns null.
     */
    int contentType;
    int periodIndex;
    /**
     * Chunks handed out by getNextChunk and not yet reported as completed. Decremented on success
     * but never below 0, reset to 0 on failure, and changed only while holding this object's lock.
     */
    int waitingForTasksCount;
    @Nullable
    TrackGroupArray trackGroups;
    @Nullable
    DashManifest dashManifest;
    @Nullable
    SsManifest smoothManifest;

    @Nullable
    private ChunkSource chunkSource;
    @Nullable
    LinkedList<BaseMediaChunk> mediaChunks;
    @Nullable
    private Uri lastChunkUri;

    /**
     * Per-sample initialization vector size in bytes, given to the encryption box of protected
     * Smooth Streaming tracks.
     */
    private static final int INITIALIZATION_VECTOR_SIZE = 8;

    /**
     * Creates a video track download.
     *
     * @param track   The {@link VideoTrack}.
     * @param quality The {@link VideoTrackQuality}.
     */
    TrackDownload(@NonNull VideoTrack track, @NonNull VideoTrackQuality quality, int contentType) {
        // -1 marks a fresh download, so readChunk requests from position 0.
        this.positionUs = -1L;
        this.nextPositionUs = -1L;
        this.completed = false;
        this.type = 0;
        this.originalTrackGroupIndex = quality.getOriginalGroupIndex();
        this.originalTrackIndex = quality.getOriginalTrackIndex();
        this.trackIndex = track.getTrackIndex();
        this.contentType = contentType;
        this.periodIndex = 0;
    }

    /**
     * Creates an audio track download.
     *
     * @param track The {@link AudioTrack}
     */
    TrackDownload(AudioTrack track, int contentType) {
        this.positionUs = -1L;
        this.nextPositionUs = -1L;
        this.completed = false;
        this.type = 1;
        this.originalTrackGroupIndex = track.getOriginalGroupIndex();
        this.originalTrackIndex = track.getOriginalTrackIndex();
        this.trackIndex = track.getTrackIndex();
        this.contentType = contentType;
        this.periodIndex = 0;
    }

    /**
     * Creates a subtitle track download.
     *
     * @param track The {@link SubtitleTrack}.
     */
    TrackDownload(SubtitleTrack track, int contentType) {
        this.positionUs = -1L;
        this.nextPositionUs = -1L;
        this.completed = false;
        this.type = 2;
        this.originalTrackGroupIndex = track.getOriginalGroupIndex();
        this.originalTrackIndex = track.getOriginalTrackIndex();
        this.trackIndex = track.getTrackIndex();
        this.contentType = contentType;
        this.periodIndex = 0;
    }

    /**
     * Restores a track download from its saved state.
     */
    TrackDownload(long positionUs,
                  int type,
                  int originalTrackGroupIndex,
                  int originalTrackIndex,
                  int trackIndex,
                  boolean removeHdContent,
                  long bytesRead,
                  boolean completed,
                  int contentType,
                  long size) {
        this.positionUs = positionUs;
        // Requests resume from the saved position rather than from the start; the manifest, track
        // groups and chunk source are rebuilt on the next getNextChunk.
        this.nextPositionUs = this.positionUs;
        this.type = type;
        this.originalTrackGroupIndex = originalTrackGroupIndex;
        this.originalTrackIndex = originalTrackIndex;
        this.trackIndex = trackIndex;
        this.removeHdContent = removeHdContent;
        this.bytesRead = bytesRead;
        this.completed = completed;
        this.contentType = contentType;
        this.size = size;
        this.periodIndex = 0;
    }

    /**
     * On the first call it builds trackGroups and converts a V3-style record through V3Helper.
     * While V3Helper still reports the record as V3, no chunk is produced and completed is left
     * unchanged. Each returned chunk gets its output path and this track as owner, and moves
     * nextPositionUs to its media end. It also raises waitingForTasksCount under the lock,
     * matching the decrement in chunkDownloadCompleted.
     */
    @Nullable
    DownloadChunk getNextChunk(@NonNull Download parent, @NonNull DataSourceFactory dataSourceFactory) throws Exception {
        DownloadChunk result = null;
        if (!this.completed) {
            if (this.trackGroups == null) {
                if (contentType == 0) {
                    DefaultDashChunkSource.Factory dashChunkSourceFactory = new DefaultDashChunkSource.Factory(dataSourceFactory);
                    trackGroups = getTrackGroups(getDashManifest(parent, dataSourceFactory), periodIndex, dashChunkSourceFactory);
                    // Convert V3 TrackDownload
                    if (V3Helper.isV3TrackDownload(this) && dashManifest != null) {
                        V3Helper.convertTrackDownload(dashManifest, this);
                    }
                } else if (contentType == 2) {
                    DefaultSsChunkSource.Factory ssChunkSourceFactory = new DefaultSsChunkSource.Factory(dataSourceFactory);
                    trackGroups = getTrackGroups(getSmoothManifest(parent, dataSourceFactory), periodIndex, ssChunkSourceFactory);
                    // Convert V3 TrackDownload
                    if (V3Helper.isV3TrackDownload(this) && smoothManifest != null) {
                        V3Helper.convertTrackDownload(smoothManifest, this);
                    }
                }
            }

            if (this.trackGroups != null && !V3Helper.isV3TrackDownload(this)) {
                synchronized (this) {
                    result = readChunk(dataSourceFactory, trackGroups.get(originalTrackGroupIndex), -1L);
                    // Any null from readChunk ends the track, including a missing chunk source and a
                    // repeated range-based chunk.
                    completed = result == null;
                    if (result != null) {
                        result.file = createOutputPath(result, parent);
                        result.index = -1;
                        result.track = this;
                        // A negative media end leaves the position unchanged; otherwise, for example,
                        // a chunk ending at 4,000,000 µs makes the next request start at 4 s.
                        this.nextPositionUs = result.mediaEndUs < 0 ? this.nextPositionUs : result.mediaEndUs;
                        this.waitingForTasksCount++;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Prepares a DashMediaSource over the already parsed manifest only to create a MediaPeriod for
     * periodIndex and read its track groups. The listener ignores timeline updates and nothing is
     * played.
     */
    @NonNull
    private TrackGroupArray getTrackGroups(@NonNull DashManifest manifest, int periodIndex, @NonNull DefaultDashChunkSource.Factory dashChunkSourceFactory) {
        DashMediaSource streamedMediaSource = new DashMediaSource.Factory(dashChunkSourceFactory, null, true, 0)
                .setGroupTrickPlayAdaptations(false)
                .setSegmentsRetryCounter(RetryCounter.DEFAULT_VOD).createMediaSource(manifest);
        streamedMediaSource.prepareSource((source, timeline) -> {
        }, null);
        MediaPeriod period = streamedMediaSource.createPeriod(
                new MediaSource.MediaPeriodId(periodIndex),
                new DefaultAllocator(true, 65536), 0);
        return period.getTrackGroups();
    }

    /**
     * Same as the DASH variant but for a Smooth Streaming manifest: a throwaway SsMediaSource and
     * MediaPeriod exist only to expose the track groups.
     */
    @NonNull
    private TrackGroupArray getTrackGroups(@NonNull SsManifest manifest, int periodIndex, @NonNull SsChunkSource.Factory sSChunkSourceFactory) {
        SsMediaSource streamedMediaSource = new SsMediaSource.Factory(sSChunkSourceFactory, null)
                .setSegmentsRetryCounter(RetryCounter.DEFAULT_VOD).createMediaSource(manifest);
        streamedMediaSource.prepareSource((source, timeline) -> {
        }, null);
        MediaPeriod period = streamedMediaSource.createPeriod(
                new MediaSource.MediaPeriodId(periodIndex),
                new DefaultAllocator(true, 65536), 0);
        return period.getTrackGroups();
    }

    /**
     * The relative part of the path comes from UriUtils.getLca of the manifest's parent URI and
     * the chunk's parent URI, prefixed with "/host" when that ancestor has a host. With no common
     * ancestor, an empty path is passed when the two hosts differ, and null otherwise.
     * DownloadChunk.getFile combines it with the local base folder.
     */
    @NonNull
    private String createOutputPath(@NonNull DownloadChunk chunk, @NonNull Download parent) {
        Uri parsed = Uri.parse(parent.getRemoteUrl());
        Uri parsedParent = UriUtils.parent(parsed);
        Uri chunkParsedParent = UriUtils.parent(chunk.uri);
        parsedParent = UriUtils.getLca(parsedParent, chunkParsedParent);

        String path = null;
        if (parsedParent != null) {
            path = parsedParent.getPath();
            if (parsedParent.getHost() != null) {
                path = "/" + parsedParent.getHost() + parsedParent.getPath();
            }
        } else if (parsed.getHost() != null && chunkParsedParent.getHost() != null) {
            if (!parsed.getHost().equals(chunkParsedParent.getHost())) {
                // Different host, definitely no LCA
                path = "";
            }
        }

        return DownloadChunk.getFile(chunk, parent.getLocalBaseFolder().getAbsolutePath(), path).getAbsolutePath();
    }

    /**
     * customPositionUs is -1 for sequential reading. A value of 0 or more is the size-estimation
     * mode, which returns a DownloadChunk carrying the byte position and length of the chunk found
     * there. Returns null when no chunk source can be built, when the source has no further chunk,
     * or when a range-based chunk repeats the previous URI.
     */
    @Nullable
    private DownloadChunk readChunk(@NonNull DataSourceFactory dataSourceFactory, @NonNull TrackGroup trackGroup, long customPositionUs) throws IOException, InterruptedException {

        // The V3 conversion is repeated here because estimateSizeFromRanges can reach this method
        // before getNextChunk has run.
        if (chunkSource == null) {
            if (contentType == 0 && dashManifest != null) {
                // Handle V3 converted
                if (V3Helper.isV3TrackDownload(this)) {
                    V3Helper.convertTrackDownload(dashManifest, this);
                }

                if (!V3Helper.isV3TrackDownload(this)) {
                    DefaultDashChunkSource.Factory dashChunkSourceFactory = new DefaultDashChunkSource.Factory(dataSourceFactory);
                    // Maps type to ExoPlayer track type constants: video to 2, audio to 1, text to
                    // 3.
                    int trackType = -1;
                    switch (type) {
                        case 0:
                            trackType = 2;
                            break;
                        case 1:
                            trackType = 1;
                            break;
                        case 2:
                            trackType = 3;
                            break;
                    }
                    // Restricts the source to the single original group with a fixed selection of
                    // originalTrackIndex, so every chunk comes from the same representation.
                    this.chunkSource = dashChunkSourceFactory.createDashChunkSource(
                            new LoaderErrorThrower.Dummy(),
                            dashManifest,
                            periodIndex,
                            new int[]{originalTrackGroupIndex},
                            new FixedTrackSelection(trackGroup, originalTrackIndex),
                            trackType,
                            0L,
                            false,
                            false);
                }
            } else if (contentType == 2 && smoothManifest != null) {
                // Handle V3 converted
                if (V3Helper.isV3TrackDownload(this)) {
                    V3Helper.convertTrackDownload(smoothManifest, this);
                }

                if (!V3Helper.isV3TrackDownload(this)) {
                    // When the manifest carries a protection element, one encryption box holding
                    // its key ID describes the track's encrypted samples; otherwise null is
                    // passed.
                    TrackEncryptionBox[] trackEncryptionBoxes = null;
                    if (smoothManifest.protectionElement != null) {
                        byte[] keyId = getProtectionElementKeyId(smoothManifest.protectionElement.data);
                        trackEncryptionBoxes = new TrackEncryptionBox[]{
                                new TrackEncryptionBox(true, null, INITIALIZATION_VECTOR_SIZE, keyId, 0, 0, null)
                        };
                    }

                    DefaultSsChunkSource.Factory ssChunkSourceFactory = new DefaultSsChunkSource.Factory(dataSourceFactory);
                    chunkSource = ssChunkSourceFactory.createChunkSource(
                            new LoaderErrorThrower.Dummy(),
                            smoothManifest,
                            originalTrackGroupIndex,
                            new FixedTrackSelection(trackGroup, originalTrackIndex),
                            trackEncryptionBoxes);
                }
            }
        }

        if (chunkSource == null) {
            Log.e(TAG, "Cannot create chunk source of type: " + contentType);
            return null;
        }

        // Trimming to one entry before a new chunk is added keeps the list at two entries at most.
        if (mediaChunks == null) {
            mediaChunks = new LinkedList<>();
        } else {
            // Always keep only one chunk in the list.
            while (mediaChunks.size() > 1) {
                mediaChunks.remove(0);
            }
        }

        ChunkHolder nextChunkHolder = new ChunkHolder();
        BaseMediaChunk previous = mediaChunks.isEmpty() ? null : mediaChunks.getLast();
        // Uses customPositionUs when it is positive, otherwise nextPositionUs with -1 treated as
        // 0. For example, with custom -1 and next 6,000,000, the request is at 6 s; a custom value
        // of exactly 0 also falls back to nextPositionUs.
        long playbackPositionUs = customPositionUs > 0 ? customPositionUs : nextPositionUs < 0 ? 0 : nextPositionUs;
        // Passing the previous chunk's end as the buffered position makes the source return the
        // segment that follows it.
        long bufferedPositionUs = previous == null ? playbackPositionUs : ((MediaChunk) previous).endTimeUs;
        chunkSource.getNextChunk((MediaChunk) previous, playbackPositionUs, bufferedPositionUs, nextChunkHolder);
        Chunk nextChunk = nextChunkHolder.chunk;

        if (nextChunk == null) {
            return null;
        }

        // An initialization chunk is loaded immediately and handed to the source, which needs its
        // data to produce media chunks. On the normal path it is still returned for download, and
        // only media chunks are recorded in mediaChunks. In size-estimation mode the source is
        // asked again, this time for the media chunk at customPositionUs.
        if (nextChunk.type == 2) { // Initialization chunk - load it and pass it to the chunk source
            nextChunk.load();
            chunkSource.onChunkLoadCompleted(nextChunk);
            if (customPositionUs >= 0) { // Special handling for size estimation
                nextChunkHolder.clear();
                BaseMediaChunk previous2 = mediaChunks.isEmpty() ? null : mediaChunks.getLast();
                bufferedPositionUs = previous2 == null ? customPositionUs : ((MediaChunk) previous2).endTimeUs;
                chunkSource.getNextChunk((MediaChunk) previous2, customPositionUs, bufferedPositionUs, nextChunkHolder);
                nextChunk = nextChunkHolder.chunk;
                //noinspection ConstantConditions
                mediaChunks.add((BaseMediaChunk) nextChunk);
            }
        } else if (nextChunk.type == 1) {
            //noinspection ConstantConditions
            mediaChunks.add((BaseMediaChunk) nextChunk);
        }

        // Re-read because the size-estimation branch may have replaced the chunk in the holder.
        nextChunk = nextChunkHolder.chunk;

        // Only the normal path checks and records lastChunkUri, so a size-estimation call leaves
        // the sequential state untouched.
        if (customPositionUs < 0) {
            if (nextChunk.dataSpec.length > 0 &&
                    this.lastChunkUri != null &&
                    this.lastChunkUri.equals(nextChunk.dataSpec.uri)) {
                // This chunk has already been read, avoid duplicate
                return null;
            }
            this.lastChunkUri = nextChunk.dataSpec.uri;
        }

        DownloadChunk result = DownloadChunk.create(this.type, nextChunk);
        result.trackIndex = originalTrackIndex;

        // A chunk counts as a range request only when its DataSpec has a known positive length;
        // only then is the track's bytesRead carried over.
        result.rangeRequest = nextChunk.dataSpec.length > 0;
        if (result.rangeRequest) {
            result.bytesRead = bytesRead;
        }

        // The rebuilt chunk keeps the DataSpec's byte position and length, which
        // estimateSizeFromRanges adds up into the track size.
        if (customPositionUs >= 0) {
            // Keep the byte range of the chunk found at the custom position
            result = new DownloadChunk(
                    result.uri,
                    result.mediaType,
                    result.chunkType,
                    result.mediaStartUs,
                    result.mediaEndUs,
                    nextChunk.dataSpec.position,
                    nextChunk.dataSpec.length);
        }

        // Clearing the holder drops its reference to the chunk before returning.
        nextChunkHolder.clear();
        return result;
    }

    /**
     * Cached after the first parse. The local manifest copy is tried first and the remote URL is
     * used only when that fails. The local copy is still parsed with the remote URL as base, so
     * relative segment URLs resolve to the server. A local read failure is only logged; a remote
     * failure propagates as IOException.
     */
    @NonNull
    private DashManifest getDashManifest(@NonNull Download parent, @NonNull DataSourceFactory dataSourceFactory) throws IOException {
        if (dashManifest == null) {
            BufferedInputStream in = null;
            try {
                in = new BufferedInputStream(new FileInputStream(new File(Uri.parse(parent.getLocalManifestUrl()).getPath())));
                dashManifest = new MPDParser(PlayerSDK.PRESCAN_DASH_MANIFESTS, parent.getMergeVideoTracks()).parse(Uri.parse(parent.getRemoteUrl()), in);
            } catch (IOException e) {
                Log.e(TAG, "Error reading local manifest");
            } finally {
                IOUtils.closeQuietly(in);
            }
            if (dashManifest == null) {
                DataSource dataSource = dataSourceFactory.createDataSource();
                try {
                    long length = dataSource.open(new DataSpec(Uri.parse(parent.getRemoteUrl())));
                    DataSourceInputStream dataSourceInputStream = new DataSourceInputStream(dataSource, length);
                    dashManifest = new MPDParser(PlayerSDK.PRESCAN_DASH_MANIFESTS, parent.getMergeVideoTracks()).parse(Uri.parse(parent.getRemoteUrl()), dataSourceInputStream);
                } finally {
                    dataSource.close();
                }
            }
        }
        return dashManifest;
    }

    /**
     * Same local-then-remote lookup as getDashManifest, using SsManifestParser and caching the
     * result in smoothManifest.
     */
    @NonNull
    private SsManifest getSmoothManifest(@NonNull Download parent, @NonNull DataSourceFactory dataSourceFactory) throws IOException {
        if (smoothManifest == null) {
            BufferedInputStream in = null;
            try {
                in = new BufferedInputStream(new FileInputStream(new File(Uri.parse(parent.getLocalManifestUrl()).getPath())));
                smoothManifest = new SsManifestParser().parse(Uri.parse(parent.getRemoteUrl()), in);
            } catch (IOException e) {
                Log.e(TAG, "Error reading local manifest");
            } finally {
                IOUtils.closeQuietly(in);
            }
            if (smoothManifest == null) {
                DataSource dataSource = dataSourceFactory.createDataSource();
                try {
                    long length = dataSource.open(new DataSpec(Uri.parse(parent.getRemoteUrl())));
                    DataSourceInputStream dataSourceInputStream = new DataSourceInputStream(dataSource, length);
                    smoothManifest = new SsManifestParser().parse(Uri.parse(parent.getRemoteUrl()), dataSourceInputStream);
                } finally {
                    dataSource.close();
                }
            }
        }
        return smoothManifest;
    }

    /**
     * Called when a chunk download that belongs to this track download fails.
     */
    void chunkDownloadFailed(DownloadChunk chunk) {
        // Rewinds the request position to the failed chunk's start. For example, if nextPositionUs
        // is 12 s and the failed chunk starts at 8 s, the next request is at 8 s. Clearing
        // mediaChunks makes the source locate the segment by position. Clearing lastChunkUri stops
        // the retried chunk from being dropped. Resetting completed reopens a track that had
        // already finished. A failed initialization chunk drops the chunk source, which holds the
        // initialization and would not hand it out again; a new one does.
        synchronized (this) {
            if (chunk.chunkType == 2) {
                this.chunkSource = null;
            }
            this.nextPositionUs = Math.min(this.nextPositionUs, chunk.mediaStartUs);
            this.lastChunkUri = null;
            this.completed = false;
            this.waitingForTasksCount = 0;
            if (this.mediaChunks != null) {
                this.mediaChunks.clear();
            }
        }
    }

    /**
     * Called when a chunk download that belongs to this track download succeeds.
     */
    void chunkDownloadCompleted(DownloadChunk chunk, DownloadChunk highestQueuedChunk) {
        // Stores the earlier of the completed chunk's start and the highest queued chunk's start.
        // For example, starts of 10 s and 14 s store 10 s, so a resume never skips a chunk still
        // in flight.
        synchronized (this) {
            this.positionUs = Math.min(chunk.mediaStartUs, highestQueuedChunk.mediaStartUs);
            if (this.waitingForTasksCount > 0) {
                this.waitingForTasksCount--;
            }
        }
    }

    /**
     * Converts bits per second and milliseconds to bytes. For example, 800,000 bps over 10,000 ms
     * gives 100,000 bytes/s × 10 s = 1,000,000 bytes. A bitrate of zero or less gives 0.
     */
    void estimateSize(long durationMs, long bitrate) {
        if (bitrate <= 0) {
            this.size = 0;
        } else {
            this.size = (long) ((bitrate / 8d) * (durationMs / 1000d));
        }
    }

    /**
     * Sets size to the end offset of the chunk at the stream's end, which only works for
     * range-based tracks. For example, position 9,500,000 and length 500,000 give 10,000,000
     * bytes. Afterwards the chunk source, positions, last URI and chunk list are reset, so the
     * next getNextChunk starts at 0 whatever the earlier positions were. Returns false when there
     * is no manifest, the record is still V3, no positive length is found, or an exception is
     * caught and logged.
     */
    boolean estimateSizeFromRanges(@NonNull String manifestUrl, @NonNull DataSourceFactory dataSourceFactory, long durationMs) {
        // The track already holds its parsed manifest, so the manifest URL is not needed here.
        return estimateSizeFromRanges(dataSourceFactory, durationMs);
    }

    boolean estimateSizeFromRanges(@NonNull DataSourceFactory dataSourceFactory, long durationMs) {
        try {
            if (this.trackGroups == null) {
                if (contentType == 0 && dashManifest != null) {
                    DefaultDashChunkSource.Factory dashChunkSourceFactory = new DefaultDashChunkSource.Factory(dataSourceFactory);
                    trackGroups = getTrackGroups(this.dashManifest, periodIndex, dashChunkSourceFactory);
                    // Convert V3 TrackDownload
                    if (V3Helper.isV3TrackDownload(this)) {
                        V3Helper.convertTrackDownload(this.dashManifest, this);
                    }
                } else if (contentType == 2 && smoothManifest != null) {
                    DefaultSsChunkSource.Factory smoothChunkSourceFactory = new DefaultSsChunkSource.Factory(dataSourceFactory);
                    trackGroups = getTrackGroups(this.smoothManifest, periodIndex, smoothChunkSourceFactory);
                    // Convert V3 TrackDownload
                    if (V3Helper.isV3TrackDownload(this)) {
                        V3Helper.convertTrackDownload(this.smoothManifest, this);
                    }
                }
            }
            if (this.trackGroups == null || V3Helper.isV3TrackDownload(this)) {
                return false;
            }
            // Converts the duration to microseconds, so 60,000 ms asks for the chunk at 60,000,000
            // µs.
            DownloadChunk chunk = readChunk(dataSourceFactory, trackGroups.get(originalTrackGroupIndex), durationMs * 1000);
            this.chunkSource = null;
            this.positionUs = 0;
            this.nextPositionUs = 0;
            this.lastChunkUri = null;
            if (this.mediaChunks != null) {
                this.mediaChunks.clear();
            }
            if (chunk != null && chunk.length > 0) {
                this.size = chunk.position + chunk.length;
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while fetching last chunk: " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * Keeps only the bytes at even offsets as characters, which reads text stored two bytes per
     * character with the character byte first. It then base64-decodes the text between <KID> and
     * </KID> and reverses bytes 0–3, 4–5 and 6–7. This reorders the first three fields of a
     * GUID-style ID. Both tags must be present and the decoded ID must be at least 8 bytes.
     */
    @NonNull
    private static byte[] getProtectionElementKeyId(@NonNull byte[] initData) {
        StringBuilder initDataStringBuilder = new StringBuilder();
        for (int i = 0; i < initData.length; i += 2) {
            initDataStringBuilder.append((char) initData[i]);
        }
        String initDataString = initDataStringBuilder.toString();
        String keyIdString = initDataString.substring(
                initDataString.indexOf("<KID>") + "<KID>".length(),
                initDataString.indexOf("</KID>"));
        byte[] keyId = Base64.decode(keyIdString, Base64.DEFAULT);
        swap(keyId, 0, 3);
        swap(keyId, 1, 2);
        swap(keyId, 4, 5);
        swap(keyId, 6, 7);
        return keyId;
    }

    private static void swap(@NonNull byte[] data, int firstPosition, int secondPosition) {
        byte temp = data[firstPosition];
        data[firstPosition] = data[secondPosition];
        data[secondPosition] = temp;
    }

}
