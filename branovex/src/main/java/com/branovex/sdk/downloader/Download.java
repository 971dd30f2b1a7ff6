/*
 * Describes one download: its remote source, local folder, available and selected tracks, and the
 * chunks still to fetch. A setup step fills the track lists and chunk descriptions through the
 * package-private setters, and the caller selects a video quality plus audio and subtitle indices.
 * The download loop then calls getNextDownloadChunk repeatedly until it returns null. Size queries
 * sum chunk lengths and per-track totals for the current selection and cache the sum until a
 * selection or chunk change clears it. Request headers and query parameters live in two fixed
 * Bundles whose contents are replaced, never reassigned.
 */
package com.branovex.sdk.downloader;

import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.network.DataSourceFactory;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.Track;
import com.branovex.android.player.models.VideoTrackQuality;

import java.io.File;
import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A downloaded unit. A download can be in various states.
 *
 */
@SuppressWarnings("WeakerAccess")
public class Download implements Serializable {
    /**
     * Lifecycle values accepted by the State annotation; the field starts at STATE_IDLE and
     * changes only through setState.
     */
    public static final int STATE_QUEUED = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_ERROR = 2;
    public static final int STATE_DONE = 3;
    /**
     * Download was just created and not yet queued
     */
    public static final int STATE_IDLE = 4;
    private static final String TAG = "Download";
    @NonNull
    private final String id;
    @NonNull
    private final String remoteUrl;
    private final boolean mergeVideoTracks;
    @Nullable
    private AudioTrack[] audioTracks;
    @Nullable
    private SubtitleTrack[] subtitleTracks;
    @Nullable
    private VideoTrackQuality[] videoTrackQualities;
    @Nullable
    private TrackDownload[] videoTrackDownloads;
    @Nullable
    private VideoTrackQuality[] trickPlayTrackQualities;
    @Nullable
    private TrackDownload[] trickPlayTrackDownloads;
    @Nullable
    private TrackDownload[] audioTrackDownloads;
    @Nullable
    private TrackDownload[] subtitleTrackDownloads;
    @Nullable
    private int[] selectedAudioTracks;
    @Nullable
    private int[] selectedSubtitleTracks;
    /**
     * Index into videoTrackQualities and videoTrackDownloads, and the value matched against a
     * chunk's trackIndex for media type 0; -1 means no quality is selected, so no video chunk or
     * video track size matches.
     */
    private int selectedVideoTrackQuality = -1;
    @NonNull
    private final File localBaseFolder;
    @Nullable
    private String localManifestUrl;
    @Nullable
    private DownloadChunk[] chunks;
    /**
     * Starts idle; setState stores any int it is given, because the IntDef is checked only by lint
     * at compile time.
     */
    @State
    private int state = STATE_IDLE;
    private int contentType = -1;
    @Nullable
    private DrmConfiguration drmConfiguration;
    /**
     * Holds -1 until setBytesDownloaded runs, and that setter clamps to zero or more, so the
     * chunk-sum fallback in getDownloadedSize applies only before the first explicit value.
     */
    private long bytesDownloaded = -1;
    /**
     * Holds -1 when the estimated size must be recomputed; every selection setter and chunk change
     * sets it back to -1.
     */
    private long totalSizeCache = -1;
    /**
     * Counter behind generateChunkIndex, starting at 0 and only ever incremented.
     */
    private int lastChunkIndex;
    /**
     * Final so callers of getHeaderParams and getQueryParams always hold the live Bundle; the
     * setters clear and refill it in place.
     */
    @NonNull
    private final Bundle headersBundle = new Bundle();
    @NonNull
    private final Bundle queryParamsBundle = new Bundle();

    public Download(@NonNull String id, @NonNull String remoteUrl, @NonNull File localBaseFolder, boolean mergeVideoTracks) {
        this.id = id;
        this.remoteUrl = remoteUrl;
        this.localBaseFolder = localBaseFolder;
        this.mergeVideoTracks = mergeVideoTracks;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public String getRemoteUrl() {
        return remoteUrl;
    }

    @NonNull
    public File getLocalBaseFolder() {
        return localBaseFolder;
    }

    public boolean getMergeVideoTracks() {
        return mergeVideoTracks;
    }

    @Nullable
    public VideoTrackQuality[] getVideoTrackQualities() {
        return videoTrackQualities;
    }

    void setVideoTrackQualities(@NonNull List<VideoTrackQuality> videoTrackQualities) {
        VideoTrackQuality[] a = new VideoTrackQuality[videoTrackQualities.size()];
        setVideoTrackQualities(videoTrackQualities.toArray(a));
    }

    void setVideoTrackQualities(@Nullable VideoTrackQuality[] videoTrackQualities) {
        this.videoTrackQualities = videoTrackQualities;
    }

    /**
     * An explicit bytesDownloaded takes priority; otherwise the bytesRead of every chunk is
     * summed, whether or not its track is selected, and null chunks give 0.
     */
    public long getDownloadedSize() {
        if (bytesDownloaded >= 0) {
            return bytesDownloaded;
        }
        if (chunks == null) {
            return 0;
        }
        long s = 0;
        for (DownloadChunk chunk : chunks) {
            s += chunk.bytesRead;
        }
        return s;
    }

    long getBytesDownloaded() {
        // Maps the -1 "unset" sentinel (and 0) to 0 so callers never see a negative count.
        return bytesDownloaded > 0 ? bytesDownloaded : 0;
    }

    @Nullable
    public AudioTrack[] getAudioTracks() {
        return audioTracks;
    }

    void setAudioTracks(@NonNull List<AudioTrack> audioTracks) {
        AudioTrack[] a = new AudioTrack[audioTracks.size()];
        //noinspection SuspiciousToArrayCall
        setAudioTracks(audioTracks.toArray(a));
    }

    void setAudioTracks(@Nullable AudioTrack[] audioTracks) {
        this.audioTracks = audioTracks;
    }

    @Nullable
    public SubtitleTrack[] getSubtitleTracks() {
        return subtitleTracks;
    }

    void setSubtitleTracks(@NonNull List<SubtitleTrack> subtitleTracks) {
        SubtitleTrack[] a = new SubtitleTrack[subtitleTracks.size()];
        setSubtitleTracks(subtitleTracks.toArray(a));
    }

    void setSubtitleTracks(@Nullable SubtitleTrack[] subtitleTracks) {
        this.subtitleTracks = subtitleTracks;
    }

    public int getSelectedVideoTrackQuality() {
        return selectedVideoTrackQuality;
    }

    /**
     * Clearing the cache first makes the next getEstimatedSize recount with the new quality.
     */
    public void setSelectedVideoTrackQuality(int selectedVideoTrackQuality) {
        this.totalSizeCache = -1;
        this.selectedVideoTrackQuality = selectedVideoTrackQuality;
    }

    @Nullable
    public int[] getSelectedAudioTracks() {
        return selectedAudioTracks;
    }

    /**
     * The array is stored by reference and sorted in place, so the caller's own array is reordered
     * as well. Sorting is needed because getEstimatedSize and getNextDownloadChunk look indices up
     * with Arrays.binarySearch, which gives undefined results on unsorted input.
     */
    public void setSelectedAudioTracks(@Nullable int[] selectedAudioTracks) {
        this.selectedAudioTracks = selectedAudioTracks;
        this.totalSizeCache = -1;
        if (this.selectedAudioTracks != null) {
            Arrays.sort(this.selectedAudioTracks);
        }
    }

    @Nullable
    public int[] getSelectedSubtitleTracks() {
        return selectedSubtitleTracks;
    }

    /**
     * Same rule as the audio setter: the caller's array is kept and sorted in place, ready for
     * binary searches, and the cached size is cleared.
     */
    public void setSelectedSubtitleTracks(@Nullable int[] selectedSubtitleTracks) {
        this.selectedSubtitleTracks = selectedSubtitleTracks;
        this.totalSizeCache = -1;
        if (this.selectedSubtitleTracks != null) {
            Arrays.sort(this.selectedSubtitleTracks);
        }
    }

    @Nullable
    public String getLocalManifestUrl() {
        if (localManifestUrl != null && !localManifestUrl.startsWith("file://")) {
            return "file://" + localManifestUrl;
        }
        return localManifestUrl;
    }

    @SuppressWarnings("SameParameterValue")
    void setLocalManifestUrl(@Nullable String localManifestUrl) {
        this.localManifestUrl = localManifestUrl;
    }

    int getContentType() {
        return contentType;
    }

    void setContentType(int contentType) {
        this.contentType = contentType;
    }

    @Nullable
    public DrmConfiguration getDrmConfiguration() {
        return drmConfiguration;
    }

    void setDrmConfiguration(@Nullable DrmConfiguration drmConfiguration) {
        this.drmConfiguration = drmConfiguration;
    }

    @Nullable
    DownloadChunk[] getChunks() {
        return chunks;
    }

    void setChunks(@Nullable DownloadChunk[] chunks) {
        this.totalSizeCache = -1;
        this.chunks = chunks;
    }

    /**
     * Appends rather than replaces, keeping the existing chunks first so their order in
     * getNextDownloadChunk is unchanged; a null argument leaves both the chunks and the cache
     * untouched.
     */
    void addChunks(@Nullable DownloadChunk[] chunks) {
        if (chunks != null) {
            if (this.chunks == null) {
                // The first batch goes through setChunks, which stores the given array itself
                // rather than a copy.
                setChunks(chunks);
            } else {
                DownloadChunk[] concatenated = new DownloadChunk[this.chunks.length + chunks.length];
                System.arraycopy(this.chunks, 0, concatenated, 0, this.chunks.length);
                System.arraycopy(chunks, 0, concatenated, this.chunks.length, chunks.length);
                this.chunks = concatenated;
            }
            this.totalSizeCache = -1;
        }
    }

    public int getState() {
        return state;
    }

    void setState(@SuppressWarnings("SameParameterValue") int state) {
        this.state = state;
    }

    @Deprecated
    public long getTotalSize() {
        return getEstimatedSize();
    }

    /**
     * Returns the total download size (or an estimate of it if chunk sizes are available)
     *
     * @return the size
     */
    public long getEstimatedSize() {
        // With no chunks the result is 0 even when per-track downloads exist, because the track
        // totals below are added only after this check.
        if (chunks == null) {
            return 0;
        }
        // A cached 0 is a valid result, which is why the test is >= 0 and the "unset" marker is
        // -1.
        if (totalSizeCache >= 0) {
            return totalSizeCache;
        }
        int videoTrack = getSelectedVideoTrackQuality();
        int[] audioTracks = getSelectedAudioTracks();
        int[] textTracks = getSelectedSubtitleTracks();
        long s = 0;
        // Chunks with a negative length are skipped. Only chunks whose media type and track index
        // match the current selection count, plus every type 3 chunk. Example: video quality 1 and
        // audio [0, 2] selected, with chunks (type 0, track 1, 500), (type 1, track 2, 200) and
        // (type 2, track 0, 50) and no subtitles selected, sums to 700.
        for (DownloadChunk chunk : chunks) {
            if (chunk.length < 0) {
                continue;
            }
            if (chunk.mediaType == 0 && chunk.trackIndex == videoTrack) {
                s += chunk.length;
            } else if (chunk.mediaType == 1 && audioTracks != null && Arrays.binarySearch(audioTracks, chunk.trackIndex) >= 0) {
                s += chunk.length;
            } else if (chunk.mediaType == 2 && textTracks != null && Arrays.binarySearch(textTracks, chunk.trackIndex) >= 0) {
                s += chunk.length;
            } else if (chunk.mediaType == 3) {
                // always include this
                s += chunk.length;
            }
        }
        // Video track downloads are indexed directly by the selected quality, and the bound is
        // checked against videoTrackQualities, so both arrays are expected to line up entry for
        // entry.
        if (videoTrackQualities != null && videoTrackDownloads != null && videoTrack >= 0 && videoTrack < videoTrackQualities.length) {
            TrackDownload videoTrackDownload = videoTrackDownloads[videoTrack];
            s += videoTrackDownload.size;
        }
        // Audio and subtitle track downloads are found by their trackIndex field, not by array
        // position; a selected index with no matching entry adds nothing.
        if (audioTracks != null && audioTrackDownloads != null) {
            for (int selectedTrackIndex : audioTracks) {
                TrackDownload audioTrackDownload = findSelectedTrack(audioTrackDownloads, selectedTrackIndex);
                if (audioTrackDownload != null) {
                    s += audioTrackDownload.size;
                }
            }
        }
        if (textTracks != null && subtitleTrackDownloads != null) {
            for (int selectedTrackIndex : textTracks) {
                TrackDownload textTrackDownload = findSelectedTrack(subtitleTrackDownloads, selectedTrackIndex);
                if (textTrackDownload != null) {
                    s += textTrackDownload.size;
                }
            }
        }
        totalSizeCache = s;
        return s;
    }

    /**
     * Linear scan that returns the first entry with the requested trackIndex, or null when the
     * array is null or nothing matches.
     */
    @Nullable
    private TrackDownload findSelectedTrack(TrackDownload[] trackDownloads, int trackIndex) {
        if (trackDownloads == null) {
            return null;
        }
        for (TrackDownload dl : trackDownloads) {
            if (dl.trackIndex == trackIndex) {
                return dl;
            }
        }
        return null;
    }

    /**
     * Per-track totals win over chunk lengths: video by array position, audio and subtitles by
     * trackIndex. When none applies, the length of the first chunk with the same media type and
     * track index is returned, else 0. Null chunks give 0 before any track total is checked.
     */
    public long getSize(int mediaType, int trackIndex) {
        if (chunks == null) {
            return 0;
        }
        if (mediaType == 0) {
            if (videoTrackDownloads != null && trackIndex < videoTrackDownloads.length) {
                return videoTrackDownloads[trackIndex].size;
            }
        } else if (mediaType == 1) {
            TrackDownload dl = findSelectedTrack(audioTrackDownloads, trackIndex);
            if (dl != null) {
                return dl.size;
            }
        } else if (mediaType == 2) {
            TrackDownload dl = findSelectedTrack(subtitleTrackDownloads, trackIndex);
            if (dl != null) {
                return dl.size;
            }
        }
        for (DownloadChunk chunk : chunks) {
            if (chunk.mediaType == mediaType && chunk.trackIndex == trackIndex) {
                return chunk.length;
            }
        }
        return 0;
    }

    void setBytesDownloaded(long bytesDownloaded) {
        this.bytesDownloaded = Math.max(0, bytesDownloaded);
    }

    /**
     * Returns the next piece of work, or null when everything selected is started or finished.
     * Pre-built chunks come first, in array order, skipping started or finished ones and any track
     * outside the selection, with types 3 and 4 taken regardless of selection. Only then are the
     * selected video, audio and subtitle track downloads asked, in that order, each producing a
     * chunk on demand from this download and the factory.
     */
    @Nullable
    DownloadChunk getNextDownloadChunk(DataSourceFactory dataSourceFactory) throws Exception {
        // Null chunks end the search at once, so the per-track downloads below are reached only
        // after a chunk array has been set, even an empty one.
        if (chunks == null) {
            return null;
        }
        int selectedVideoTrackQuality = getSelectedVideoTrackQuality();
        int[] selectedAudioTracks = getSelectedAudioTracks();
        int[] selectedSubtitleTracks = getSelectedSubtitleTracks();
        // This returns the next chunk or null
        // if there is no chunk returns null
        for (DownloadChunk chunk : chunks) {
            if (chunk.finished || chunk.started) {
                continue;
            }
            // Always take the other media type chunk
            if (chunk.mediaType == 3 || chunk.mediaType == 4) {
                return chunk;
            }
            if (chunk.mediaType == 0 && chunk.trackIndex == selectedVideoTrackQuality) {
                return chunk;
            }
            if (selectedAudioTracks != null && chunk.mediaType == 1 && Arrays.binarySearch(selectedAudioTracks, chunk.trackIndex) >= 0) {
                return chunk;
            }
            if (selectedSubtitleTracks != null && chunk.mediaType == 2 && Arrays.binarySearch(selectedSubtitleTracks, chunk.trackIndex) >= 0) {
                return chunk;
            }

        }
        // There are no other chunks from the legacy code, so lets process other types...
        if (videoTrackQualities != null && videoTrackDownloads != null && selectedVideoTrackQuality >= 0 && selectedVideoTrackQuality < videoTrackQualities.length) {
            TrackDownload videoTrackDownload = videoTrackDownloads[selectedVideoTrackQuality];
            DownloadChunk nextChunk = videoTrackDownload.getNextChunk(this, dataSourceFactory);
            if (nextChunk != null) {
                return nextChunk;
            }
        }
        // Audio tracks are asked in ascending index order, because the setter sorted the
        // selection, and the first track that still yields a chunk is returned.
        if (selectedAudioTracks != null && audioTrackDownloads != null) {
            for (int selectedTrackIndex : selectedAudioTracks) {
                TrackDownload audioTrackDownload = findSelectedTrack(audioTrackDownloads, selectedTrackIndex);
                if (audioTrackDownload != null) {
                    DownloadChunk nextChunk = audioTrackDownload.getNextChunk(this, dataSourceFactory);
                    if (nextChunk != null) {
                        return nextChunk;
                    }
                } else {
                    // A selected index missing from the track downloads is logged and skipped so
                    // the remaining tracks still get downloaded.
                    Log.e(TAG, "Unable to find audio track with track index " + selectedTrackIndex);
                }
            }
        }
        if (selectedSubtitleTracks != null && subtitleTrackDownloads != null) {
            for (int selectedTrackIndex : selectedSubtitleTracks) {
                TrackDownload textTrackDownload = findSelectedTrack(subtitleTrackDownloads, selectedTrackIndex);
                if (textTrackDownload != null) {
                    DownloadChunk nextChunk = textTrackDownload.getNextChunk(this, dataSourceFactory);
                    if (nextChunk != null) {
                        return nextChunk;
                    }
                } else {
                    Log.e(TAG, "Unable to find text track with track index " + selectedTrackIndex);
                }
            }
        }
        return null;
    }

    /**
     * True only when a DRM configuration with an offline id exists and the SDK's default key store
     * holds an entry for that id; without an offline id it is false.
     */
    boolean drmLicenseLoaded() {
        boolean drmLicenseLoaded = false;
        if (drmConfiguration != null && drmConfiguration.offlineId != null) {
            drmLicenseLoaded = PlayerSDK.DEFAULT_KEY_STORE.get(drmConfiguration.offlineId) != null;
        }
        return drmLicenseLoaded;
    }

    /**
     * Looks up by the track's own index rather than by array position, stopping at the first match
     * and returning null when none is found.
     */
    @Nullable
    private Track getTrackByIndex(@Nullable Track[] tracks, int trackIndex) {
        Track track = null;
        if (tracks != null) {
            for (int i = 0; i < tracks.length && track == null; i++) {
                if (tracks[i].getTrackIndex() == trackIndex) {
                    track = tracks[i];
                }
            }
        }
        return track;
    }

    /**
     * Post-increment: the first call returns 0, then 1, 2 and so on, so each call yields a new
     * index for this download.
     */
    int generateChunkIndex() {
        return lastChunkIndex++;
    }

    /**
     * Identity covers the source, folder, track lists, selections, manifest URL and chunks. State,
     * content type, DRM, byte counts, track downloads and the header and query Bundles are
     * ignored, so two downloads at different progress can compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Download download = (Download) o;

        if (selectedVideoTrackQuality != download.selectedVideoTrackQuality) return false;
        if (!id.equals(download.id)) return false;
        if (!remoteUrl.equals(download.remoteUrl)) return false;
        if (!localBaseFolder.equals(download.localBaseFolder)) return false;
        if (!Arrays.equals(audioTracks, download.audioTracks)) return false;
        if (!Arrays.equals(subtitleTracks, download.subtitleTracks))
            return false;
        if (!Arrays.equals(videoTrackQualities, download.videoTrackQualities))
            return false;
        if (!Arrays.equals(selectedAudioTracks, download.selectedAudioTracks))
            return false;
        if (!Arrays.equals(selectedSubtitleTracks, download.selectedSubtitleTracks))
            return false;
        if (localManifestUrl != null ? !localManifestUrl.equals(download.localManifestUrl) : download.localManifestUrl != null)
            return false;
        return Arrays.equals(chunks, download.chunks);
    }

    /**
     * Combines exactly the fields equals compares, so equal downloads hash alike; changing a
     * selection or the chunks changes the hash.
     */
    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + remoteUrl.hashCode();
        result = 31 * result + localBaseFolder.hashCode();
        result = 31 * result + Arrays.hashCode(audioTracks);
        result = 31 * result + Arrays.hashCode(subtitleTracks);
        result = 31 * result + Arrays.hashCode(videoTrackQualities);
        result = 31 * result + Arrays.hashCode(selectedAudioTracks);
        result = 31 * result + Arrays.hashCode(selectedSubtitleTracks);
        result = 31 * result + selectedVideoTrackQuality;
        result = 31 * result + (localManifestUrl != null ? localManifestUrl.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(chunks);
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return "Download{" +
                "id='" + id + '\'' +
                ", remoteUrl='" + remoteUrl + '\'' +
                ", state=" + state +
                ", localBaseFolder=" + localBaseFolder +
                '}';
    }

    /**
     * Converts the selected position into the quality's original track index; with no qualities,
     * or a selection of -1 or past the end, it returns 0.
     */
    int getSelectedVideoTrackQualityOriginal() {
        if (videoTrackQualities != null && videoTrackQualities.length > selectedVideoTrackQuality && selectedVideoTrackQuality >= 0) {
            return videoTrackQualities[selectedVideoTrackQuality].getOriginalTrackIndex();
        }
        return 0;
    }

    /**
     * Resolves each selected index to its track, silently dropping indices with no match, so the
     * result can be shorter than the selection; it follows the sorted selection order and is null
     * only when nothing is selected.
     */
    @Nullable
    Track[] getSelectedAudioTracksOriginal() {
        if (selectedAudioTracks == null) {
            return null;
        }
        ArrayList<Track> tracks = new ArrayList<>();
        for (int selectedAudioTrack : selectedAudioTracks) {
            Track track = getTrackByIndex(audioTracks, selectedAudioTrack);
            if (track != null) {
                tracks.add(track);
            }
        }
        return tracks.toArray(new Track[tracks.size()]);
    }

    /**
     * Same resolution as the audio version, applied to the subtitle tracks.
     */
    @Nullable
    Track[] getSelectedSubtitleTracksOriginal() {
        if (selectedSubtitleTracks == null) {
            return null;
        }
        ArrayList<Track> tracks = new ArrayList<>();
        for (int index : selectedSubtitleTracks) {
            Track track = getTrackByIndex(subtitleTracks, index);
            if (track != null) {
                tracks.add(track);
            }
        }
        return tracks.toArray(new Track[tracks.size()]);
    }

    TrackDownload[] getVideoTrackDownloads() {
        return videoTrackDownloads;
    }

    void setVideoTrackDownloads(TrackDownload[] videoTrackDownloads) {
        this.videoTrackDownloads = videoTrackDownloads;
    }

    void setTrickPlayTrackQualities(@NonNull List<VideoTrackQuality> trickPlayTrackQualities) {
        this.trickPlayTrackQualities = trickPlayTrackQualities.toArray(new VideoTrackQuality[0]);
    }

    void setTrickPlayTrackDownloads(TrackDownload[] trickPlayTrackDownloads) {
        this.trickPlayTrackDownloads = trickPlayTrackDownloads;
    }

    TrackDownload[] getAudioTrackDownloads() {
        return audioTrackDownloads;
    }

    void setAudioTrackDownloads(TrackDownload[] trackDownloads) {
        this.audioTrackDownloads = trackDownloads;
    }

    void setSubtitleTrackDownloads(TrackDownload[] textTrackDownloads) {
        this.subtitleTrackDownloads = textTrackDownloads;
    }

    void setSubtitleTrackDownloads(List<TrackDownload> textTrackDownloads) {
        TrackDownload[] a = new TrackDownload[textTrackDownloads.size()];
        setSubtitleTrackDownloads(textTrackDownloads.toArray(a));
    }

    public TrackDownload[] getSubtitleTrackDownloads() {
        return subtitleTrackDownloads;
    }

    @NonNull
    public Bundle getHeaderParams() {
        return headersBundle;
    }

    /**
     * Replaces all current headers with the map's entries and skips any entry whose key or value
     * is null; a null or empty map leaves the Bundle empty.
     */
    void setHeaderParams(@Nullable Map<String, String> params) {
        fillBundleWithMap(headersBundle, params);
    }

    /**
     * Replaces rather than merges: existing headers are cleared first, and a null Bundle simply
     * leaves none.
     */
    public void setHeaderParams(@Nullable Bundle headers) {
        replaceBundleContents(headersBundle, headers);
    }

    @NonNull
    public Bundle getQueryParams() {
        return queryParamsBundle;
    }

    /**
     * Same replace-and-filter rule as the header map setter, applied to query parameters.
     */
    void setQueryParams(@Nullable Map<String, String> params) {
        fillBundleWithMap(queryParamsBundle, params);
    }

    public void setQueryParams(@Nullable Bundle queryParams) {
        replaceBundleContents(queryParamsBundle, queryParams);
    }

    /**
     * dest is cleared before copying, so the result mirrors from exactly, or is empty when from is
     * null or empty.
     */
    private static void replaceBundleContents(@NonNull Bundle dest, @Nullable Bundle from) {
        dest.clear();
        if (from != null && from.size() > 0) {
            dest.putAll(from);
        }
    }

    /**
     * Only non-null string pairs are copied, each with putString, after the Bundle has been
     * emptied.
     */
    private static void fillBundleWithMap(@NonNull Bundle bundle, @SuppressWarnings("SameParameterValue") @Nullable Map<String, String> map) {
        bundle.clear();
        if (map == null || map.size() == 0) {
            return;
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }

    }

    /**
     * Source retention means the annotation exists only for lint checks on int state values and is
     * gone at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STATE_QUEUED, STATE_LOADING, STATE_ERROR, STATE_DONE, STATE_IDLE})
    public @interface State {
    }
}
