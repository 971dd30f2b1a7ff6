/*
 * Fills in originalTrackGroupIndex and originalTrackIndex on a TrackDownload that lacks them, by
 * matching its trackIndex against track lists that TrackLoader builds from a DASH or Smooth
 * Streaming manifest. isV3TrackDownload tells which downloads need this: either index still at -1.
 * The public overloads differ only in how they build the lists; both choose the video, audio or
 * text matcher by the download's type. When no track matches, the download is left unchanged.
 */
package com.branovex.sdk.downloader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.logutils.Log;
import com.branovex.media3.exoplayer.dash.manifest.DashManifest;
import com.branovex.media3.exoplayer.smoothstreaming.manifest.SsManifest;
import com.branovex.sdk.downloader.v3retrofit.TrackLoader;

import java.util.List;

class V3Helper {
    private static final String TAG = "V3Helper";

    private V3Helper() {
    }

    /**
     * All three lists are built whatever the type; the DASH calls pass 0 as their extra argument.
     * A type other than 0, 1 or 2 leaves the download unchanged.
     */
    static void convertTrackDownload(@NonNull DashManifest manifest, @NonNull TrackDownload trackDownload) {
        TrackLoader trackLoader = new TrackLoader();
        List<VideoTrack> videoTrackList = trackLoader.getVideoTrackList(manifest, trackDownload.removeHdContent, 0);
        List<AudioTrack> audioTrackList = trackLoader.getAudioTrackList(manifest, 0);
        List<SubtitleTrack> textTrackList = trackLoader.getTextTrackList(manifest, 0);

        if (trackDownload.type == 0) {
            convertVideoTrackDownload(trackDownload, videoTrackList);
        } else if (trackDownload.type == 1) {
            convert(trackDownload, audioTrackList);
        } else if (trackDownload.type == 2) {
            convertTextTrackDownload(trackDownload, textTrackList);
        }
    }

    /**
     * Uses the same steps as the DASH overload, with removeHdContent from the download so the
     * video list is filtered the same way it was when the download was made.
     */
    static void convertTrackDownload(@NonNull SsManifest manifest, @NonNull TrackDownload trackDownload) {
        TrackLoader trackLoader = new TrackLoader();
        List<VideoTrack> videoTrackList = trackLoader.getVideoTrackList(manifest, trackDownload.removeHdContent);
        List<AudioTrack> audioTrackList = trackLoader.getAudioTrackList(manifest);
        List<SubtitleTrack> textTrackList = trackLoader.getTextTrackList(manifest);

        if (trackDownload.type == 0) {
            convertVideoTrackDownload(trackDownload, videoTrackList);
        } else if (trackDownload.type == 1) {
            convert(trackDownload, audioTrackList);
        } else if (trackDownload.type == 2) {
            convertTextTrackDownload(trackDownload, textTrackList);
        }
    }

    /**
     * Either index still at -1 is enough to treat the download as needing conversion.
     */
    static boolean isV3TrackDownload(@NonNull TrackDownload trackDownload) {
        return trackDownload.originalTrackGroupIndex == -1 || trackDownload.originalTrackIndex == -1;
    }


    /**
     * Only the first video track is searched, and the match is on a quality's track index, since a
     * video TrackDownload stands for one quality; an empty or null list changes nothing.
     */
    private static void convertVideoTrackDownload(@NonNull TrackDownload trackDownload, @Nullable List<VideoTrack> videoTrackList) {
        if (videoTrackList != null && !videoTrackList.isEmpty()) {
            VideoTrack videoTrack = videoTrackList.get(0);
            for (VideoTrackQuality videoTrackQuality : videoTrack.getQualities()) {
                if (videoTrackQuality.getTrackIndex() == trackDownload.trackIndex) {
                    trackDownload.originalTrackGroupIndex = videoTrack.getOriginalGroupIndex();
                    trackDownload.originalTrackIndex = videoTrackQuality.getOriginalTrackIndex();
                    Log.d(TAG, "Set video track " + trackDownload.trackIndex + ", group index = " + trackDownload.originalTrackGroupIndex + ", track index = " + trackDownload.originalTrackIndex);
                    return;
                }
            }
        }
    }

    /**
     * Audio tracks match on the track's own index, and the first match wins.
     */
    private static void convert(@NonNull TrackDownload trackDownload, @Nullable List<AudioTrack> audioTrackList) {
        if (audioTrackList != null) {
            for (AudioTrack audioTrack : audioTrackList) {
                if (audioTrack.getTrackIndex() == trackDownload.trackIndex) {
                    trackDownload.originalTrackGroupIndex = audioTrack.getOriginalGroupIndex();
                    trackDownload.originalTrackIndex = audioTrack.getOriginalTrackIndex();
                    Log.d(TAG, "Set audio track " + trackDownload.trackIndex + ", group index = " + trackDownload.originalTrackGroupIndex + ", track index = " + trackDownload.originalTrackIndex);
                    break;
                }
            }
        }
    }

    /**
     * Text tracks are matched the same way as audio, and a null list changes nothing.
     */
    private static void convertTextTrackDownload(@NonNull TrackDownload trackDownload, @Nullable List<SubtitleTrack> subtitleTrackList) {
        if (subtitleTrackList != null) {
            for (SubtitleTrack textTrack : subtitleTrackList) {
                if (textTrack.getTrackIndex() == trackDownload.trackIndex) {
                    trackDownload.originalTrackGroupIndex = textTrack.getOriginalGroupIndex();
                    trackDownload.originalTrackIndex = textTrack.getOriginalTrackIndex();
                    Log.d(TAG, "Set text track " + trackDownload.trackIndex + ", group index = " + trackDownload.originalTrackGroupIndex + ", track index = " + trackDownload.originalTrackIndex);
                    break;
                }
            }
        }
    }
}
