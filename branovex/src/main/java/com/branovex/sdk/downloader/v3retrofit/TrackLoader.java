package com.branovex.sdk.downloader.v3retrofit;

import android.support.annotation.NonNull;

import com.branovex.android.PlayerSDK;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.media3.common.C;
import com.branovex.media3.exoplayer.dash.manifest.DashManifest;
import com.branovex.media3.exoplayer.smoothstreaming.manifest.SsManifest;

import java.util.List;

/**
 * A class that can be used to load supported tracks from a manifest.
 * This can be used match tracks with each other and download them.
 *
 *@deprecated Use the TrackUtils to load the tracks of a manifest.
 */
@Deprecated
public class TrackLoader {
    /**
     * Returns the available video tracks of a DASH manifest.
     *
     * @param removeHdContent true if you want to filter out all high resolution content. High
     *                        resolution content is
     *                        defined by: {@link com.branovex.android.player.models.VideoTrackQuality#isHighDefinition()}
     * @return a non null list with track selections, can be empty.
     */
    @NonNull
    public List<VideoTrack> getVideoTrackList(@NonNull final DashManifest manifest, boolean
        removeHdContent, int period) {
        final DashTrackSelector trackSelector = new DashTrackSelector(PlayerSDK.getContext(),
            !removeHdContent, false, C.TRACK_TYPE_VIDEO);
        return TrackUtils.getVideoTracks(manifest, period, trackSelector);
    }

    /**
     * Returns the list of available audio tracks from a DASH stream that be played by the SDK and
     * the hardware. This can be useful for determining if a media can be played at all on a
     * device.
     *
     * @return a non null list
     */
    @NonNull
    public List<AudioTrack> getAudioTrackList(@NonNull final DashManifest manifest, int period) {
        final DashTrackSelector trackSelector = new DashTrackSelector(PlayerSDK.getContext(),
            true, true, C.TRACK_TYPE_AUDIO);
        return TrackUtils.filterSupportedAudioTracks(TrackUtils.getAudioTracks(manifest, period,
                trackSelector));
    }

    /**
     * Gets the available text tracks of the manifest.
     *
     * @param manifest a DASH manifest, must not be null
     * @return a non null list
     */
    @NonNull
    public List<SubtitleTrack> getTextTrackList(@NonNull final DashManifest manifest, int period) {
        final DashTrackSelector trackSelector = new DashTrackSelector(PlayerSDK.getContext(),
            true, true, C.TRACK_TYPE_TEXT);
        return TrackUtils.getSubtitleTracks(manifest, period, trackSelector);
    }

    /**
     * Returns the available video tracks of a smooth streaming manifest.
     *
     * @param removeHdContent true if you want to filter out all high resolution content. High
     *                        resolution content is
     *                        defined by: {@link com.branovex.android.player.models.VideoTrackQuality#isHighDefinition()}
     * @return a non null list with track selections, can be empty.
     */
    @NonNull
    public List<VideoTrack> getVideoTrackList(@NonNull final SsManifest manifest, boolean
        removeHdContent) {
        final SmoothStreamingTrackSelector trackSelector = new SmoothStreamingTrackSelector(PlayerSDK.getContext(),
            !removeHdContent, false, C.TRACK_TYPE_VIDEO);
        return TrackUtils.getVideoTracks(manifest, trackSelector);
    }

    /**
     * Returns the list of available audio tracks from a smooth streaming stream that be played by the SDK and
     * the hardware. This can be useful for determining if a media can be played at all on a
     * device.
     *
     * @return a non null list
     */
    @NonNull
    public List<AudioTrack> getAudioTrackList(@NonNull final SsManifest manifest) {
        final SmoothStreamingTrackSelector trackSelector = new SmoothStreamingTrackSelector(PlayerSDK.getContext(),
            true, true, C.TRACK_TYPE_AUDIO);
        return TrackUtils.filterSupportedAudioTracks(TrackUtils.getAudioTracks(manifest,
            trackSelector));
    }

    /**
     * Gets the available text tracks of the manifest.
     *
     * @param manifest a smooth streaming manifest, must not be null
     * @return a non null list
     */
    @NonNull
    public List<SubtitleTrack> getTextTrackList(@NonNull final SsManifest manifest) {
        final SmoothStreamingTrackSelector trackSelector = new SmoothStreamingTrackSelector(PlayerSDK.getContext(),
            true, true, C.TRACK_TYPE_TEXT);
        return TrackUtils.getSubtitleTracks(manifest, trackSelector);
    }
}
