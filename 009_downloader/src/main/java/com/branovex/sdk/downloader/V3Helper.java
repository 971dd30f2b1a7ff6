/*
 * Maps a track download's SDK-level track index to the group and track indexes of the manifest the
 * download reads. Each convertTrackDownload overload builds the video, audio and text track lists
 * from a DASH or smooth streaming manifest through TrackLoader. It then hands the download to the
 * converter for its type. That converter searches the list for the entry whose track index equals
 * trackDownload.trackIndex and writes that entry's original group and track indexes into the
 * download. When nothing matches, the download is left unchanged, so isV3TrackDownload can still
 * report it as unresolved.
 */
package com.branovex.sdk.downloader;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.sdk.downloader.v3retrofit.TrackLoader;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest;

import java.util.Iterator;
import java.util.List;

class V3Helper {
    private static final String TAG = "V3Helper";

    /**
     * Holds only static helpers, so the private constructor keeps the class from being
     * instantiated.
     */
    private V3Helper() {
    }

    /**
     * Uses the V3 API to select the correct track. The resulting original track indexes
     * are then used to download the correct stream.
     *
     * @param manifest      A DASH manifest
     * @param trackDownload The track download that will be populated with the correct track
     *                      selection parameters.
     */
    static void convertTrackDownload(@NonNull final DashManifest manifest, @NonNull
        TrackDownload trackDownload) {
        // All three lists are built whatever the download type, and period 0 is passed, so only
        // the first period of a multi-period DASH manifest is searched.
        TrackLoader trackLoader = new TrackLoader();
        final List<VideoTrack> videos = trackLoader.getVideoTrackList(manifest,
            trackDownload.removeHdContent, 0);
        final List<AudioTrack> audios = trackLoader.getAudioTrackList(manifest, 0);
        final List<SubtitleTrack> textTracks = trackLoader.getTextTrackList(manifest, 0);
        // 0 = video, 1 = audio, 2 = text
        if (trackDownload.type == 0) {
            convertVideoTrackDownload(trackDownload, videos);
        } else if (trackDownload.type == 1) {
            convert(trackDownload, audios);
        } else if (trackDownload.type == 2) {
            convertTextTrackDownload(trackDownload, textTracks);
        }
    }

    /**
     * Uses the V3 API to select the correct track. The resulting original track indexes
     * are then used to download the correct stream.
     *
     * @param manifest      A smooth streaming manifest
     * @param trackDownload The track download that will be populated with the correct track
     *                      selection parameters.
     */
    static void convertTrackDownload(@NonNull final SsManifest manifest, @NonNull
        TrackDownload trackDownload) {
        // Smooth streaming track lists take no period argument; apart from that the flow matches
        // the DASH overload.
        TrackLoader trackLoader = new TrackLoader();

        final List<VideoTrack> videos = trackLoader.getVideoTrackList(manifest,
            trackDownload.removeHdContent);
        final List<AudioTrack> audios = trackLoader.getAudioTrackList(manifest);
        final List<SubtitleTrack> textTracks = trackLoader.getTextTrackList(manifest);
        // 0 = video, 1 = audio, 2 = text
        if (trackDownload.type == 0) {
            convertVideoTrackDownload(trackDownload, videos);
        } else if (trackDownload.type == 1) {
            convert(trackDownload, audios);
        } else if (trackDownload.type == 2) {
            convertTextTrackDownload(trackDownload, textTracks);
        }
    }

    /**
     * True when either original index is still -1, which means the download has not been resolved
     * to manifest indexes and needs one of the convertTrackDownload overloads first.
     */
    static boolean isV3TrackDownload(@NonNull TrackDownload td) {
        return td.originalTrackGroupIndex == -1 || td.originalTrackIndex == -1;
    }


    /**
     * Resolves the download against the qualities of one video track; a null or empty list returns
     * early and leaves the original indexes as they were.
     */
    private static void convertVideoTrackDownload(@NonNull TrackDownload trackDownload,
                                                  @Nullable List<VideoTrack> videos) {
        if (videos == null || videos.isEmpty()) {
            return;
        }
        // Only the first video track is searched, so qualities held by any later video track can
        // never match.
        VideoTrack videoTrack = videos.get(0);
        for (VideoTrackQuality quality : videoTrack.getQualities()) {
            // Example: with trackDownload.trackIndex 2 and qualities whose track indexes are 0, 1
            // and 2, the third quality matches; the group index then comes from the video track
            // and the track index from that quality.
            if (quality.getTrackIndex() != trackDownload.trackIndex) {
                continue;
            }
            trackDownload.originalTrackGroupIndex = videoTrack.getOriginalGroupIndex();
            trackDownload.originalTrackIndex = quality.getOriginalTrackIndex();
            Log.d(TAG, "Set video track " + trackDownload.trackIndex + ", group index = " +
                trackDownload.originalTrackGroupIndex + ", track index = " +
                trackDownload.originalTrackIndex);
            // Returning on the first match means a later entry with the same track index is
            // ignored.
            return;
        }
    }

    /**
     * Audio counterpart of the video converter; it walks every audio track, and both the group and
     * track indexes come from the matching track itself.
     */
    private static void convert(@NonNull TrackDownload trackDownload,
                                @Nullable final List<AudioTrack> audios) {
        if (audios == null) {
            return;
        }
        for (AudioTrack audioTrack : audios) {
            if (audioTrack.getTrackIndex() != trackDownload.trackIndex) {
                continue;
            }
            trackDownload.originalTrackGroupIndex = audioTrack.getOriginalGroupIndex();
            trackDownload.originalTrackIndex = audioTrack.getOriginalTrackIndex();
            Log.d(TAG, "Set audio track " + trackDownload.trackIndex + ", group index = " +
                trackDownload.originalTrackGroupIndex + ", track index = " +
                trackDownload.originalTrackIndex);
            return;
        }
    }

    /**
     * Text counterpart; a null list returns early, and an empty list simply finds no match.
     */
    private static void convertTextTrackDownload(@NonNull TrackDownload trackDownload,
                                                 @Nullable List<SubtitleTrack> textTracks) {
        if (textTracks == null) {
            return;
        }
        for (SubtitleTrack textTrack : textTracks) {
            if (textTrack.getTrackIndex() != trackDownload.trackIndex) {
                continue;
            }
            trackDownload.originalTrackGroupIndex = textTrack.getOriginalGroupIndex();
            trackDownload.originalTrackIndex = textTrack.getOriginalTrackIndex();
            Log.d(TAG, "Set text track " + trackDownload.trackIndex + ", group index = " +
                trackDownload.originalTrackGroupIndex + ", track index = " +
                trackDownload.originalTrackIndex);
            return;
        }
    }
}
