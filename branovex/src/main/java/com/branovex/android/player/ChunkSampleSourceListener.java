/*
 * Receives media source load and format events and passes them on to the PlayerController. Load
 * start, completion, cancel, error and upstream discard go to the controller's player listeners,
 * with the track type converted to the renderer track type. Downstream format changes go to the
 * controller's per-type format change methods instead. Load errors are also wrapped in a
 * DownloadException and handed to the controller's own error handling after the listeners are
 * told. For muxed formats reported on the default track type, a video-only format is derived from
 * the codec list and reported as a video format change.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.network.ConnectivityRegainedException;
import com.branovex.android.player.exceptions.DownloadException;
import com.branovex.android.utils.TrackTypeUtils;
import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.MimeTypes;
import com.branovex.media3.exoplayer.source.LoadEventInfo;
import com.branovex.media3.exoplayer.source.MediaLoadData;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.media3.exoplayer.source.MediaSourceEventListener;

import java.io.IOException;

/**
 * This class is a bridge between various ExoPlayer internal classes which triggers down- or
 * upstream related events.
 */
public class ChunkSampleSourceListener implements MediaSourceEventListener {

    /**
     * Every callback goes through this controller; it is set once in the constructor.
     */
    @NonNull
    private final PlayerController playerController;

    /**
     * Constructor.
     *
     * @param playerController The playercontoller to be used for event distribution. This can't be
     *                         null.
     */
    public ChunkSampleSourceListener(@NonNull PlayerController playerController) {
        this.playerController = playerController;
    }

    @NonNull
    private Format deriveVideoFormat(@NonNull Format trackFormat) {
        // Stays null when the format has no codec string, which makes the method return the input
        // unchanged.
        String videoOnlyCodecs = null;
        if (trackFormat.codecs != null) {
            // Splits on commas with any surrounding whitespace, and the second alternative drops
            // trailing whitespace; a list like "avc1.64001f, mp4a.40.2" yields the two codecs as
            // separate entries.
            String[] codecArray = trackFormat.codecs.split("(\\s*,\\s*)|(\\s*$)");
            StringBuilder videoCodecBuilder = new StringBuilder();
            for (String codec : codecArray) {
                // Keeps only the entries that the MIME type lookup classifies as video, joined by
                // commas without spaces; in the example above only avc1.64001f remains.
                if (MimeTypes.getTrackTypeOfCodec(codec) == C.TRACK_TYPE_VIDEO) {
                    if (videoCodecBuilder.length() > 0) {
                        videoCodecBuilder.append(",");
                    }
                    videoCodecBuilder.append(codec);
                }
            }
            videoOnlyCodecs = videoCodecBuilder.toString();
        }

        // If no video codec remains, for instance with an audio-only codec list, the original
        // format is returned as it is.
        if (videoOnlyCodecs != null && !videoOnlyCodecs.isEmpty()) {
            // The new format carries only the listed fields plus a sample MIME type derived from
            // the kept codecs; other properties of the muxed format, such as language or container
            // MIME type, are not copied.
            return new Format.Builder()
                    .setId(trackFormat.id)
                    .setSampleMimeType(MimeTypes.getMediaMimeType(videoOnlyCodecs))
                    .setCodecs(videoOnlyCodecs)
                    .setAverageBitrate(trackFormat.bitrate)
                    .setMaxInputSize(trackFormat.maxInputSize)
                    .setWidth(trackFormat.width)
                    .setHeight(trackFormat.height)
                    .setFrameRate(trackFormat.frameRate)
                    .setInitializationData(trackFormat.initializationData)
                    .setDrmInitData(trackFormat.drmInitData)
                    .build();
        } else {
            return trackFormat;
        }

    }

    @Override
    public void onLoadStarted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        // The DataSpec, time range and attempt counters are passed through as received; only the
        // track type is translated for the listeners.
        playerController.getPlayerListeners().fireDownloadStarted(loadEventInfo.dataSpec,
                TrackTypeUtils.convertExoTrackTypeToRendererTrackType(mediaLoadData.trackType),
                mediaLoadData.dataType, mediaLoadData.trackSelectionReason,
                mediaLoadData.trackFormat, mediaLoadData.mediaStartTimeMs, mediaLoadData.mediaEndTimeMs,
                loadEventInfo.currentAttempt, loadEventInfo.maxAttempts, loadEventInfo.responseHeaders);
    }

    @Override
    public void onLoadCompleted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        playerController.getPlayerListeners().fireDownloadCompleted(loadEventInfo.dataSpec,
                TrackTypeUtils.convertExoTrackTypeToRendererTrackType(mediaLoadData.trackType),
                mediaLoadData.dataType, loadEventInfo.bytesLoaded, mediaLoadData.trackSelectionReason,
                mediaLoadData.trackFormat, mediaLoadData.mediaStartTimeMs, mediaLoadData.mediaEndTimeMs,
                loadEventInfo.elapsedRealtimeMs, loadEventInfo.loadDurationMs,
                loadEventInfo.currentAttempt, loadEventInfo.maxAttempts, loadEventInfo.responseHeaders);
    }

    @Override
    public void onLoadCanceled(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        playerController.getPlayerListeners().fireDownloadCanceled(loadEventInfo.dataSpec,
                TrackTypeUtils.convertExoTrackTypeToRendererTrackType(mediaLoadData.trackType),
                mediaLoadData.dataType, loadEventInfo.bytesLoaded, mediaLoadData.trackSelectionReason,
                mediaLoadData.trackFormat, mediaLoadData.mediaStartTimeMs, mediaLoadData.mediaEndTimeMs,
                loadEventInfo.elapsedRealtimeMs, loadEventInfo.loadDurationMs,
                loadEventInfo.currentAttempt, loadEventInfo.maxAttempts, loadEventInfo.responseHeaders);
    }

    @Override
    public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        // Connectivity-regained errors reach neither the listeners nor the controller's error
        // handling.
        if (error instanceof ConnectivityRegainedException) {
            // Don't fire any errors here
            return;
        }
        int trackType = TrackTypeUtils.convertExoTrackTypeToRendererTrackType(mediaLoadData.trackType);
        // One DownloadException is created, and both the listener notification and the controller
        // receive that same object.
        DownloadException downloadException = DownloadException.create(trackType, error);
        playerController.getPlayerListeners().fireDownloadError(loadEventInfo.dataSpec, trackType,
                mediaLoadData.dataType, loadEventInfo.bytesLoaded, mediaLoadData.trackSelectionReason,
                mediaLoadData.trackFormat, mediaLoadData.mediaStartTimeMs, mediaLoadData.mediaEndTimeMs,
                loadEventInfo.elapsedRealtimeMs, loadEventInfo.loadDurationMs,
                loadEventInfo.currentAttempt, loadEventInfo.maxAttempts, loadEventInfo.responseHeaders, downloadException);
        // Called only after the listeners have been notified, passing along the attempt counters
        // and wasCanceled.
        playerController.onStreamingLoadError(trackType, mediaLoadData.dataType,
                loadEventInfo.currentAttempt, loadEventInfo.maxAttempts, wasCanceled, downloadException);
    }

    @Override
    public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
        // Only the track type and time range are forwarded; the window index and period id are
        // dropped.
        playerController.getPlayerListeners().fireUpstreamDiscarded(
                TrackTypeUtils.convertExoTrackTypeToRendererTrackType(mediaLoadData.trackType),
                mediaLoadData.mediaStartTimeMs, mediaLoadData.mediaEndTimeMs);
    }

    @Override
    public void onDownstreamFormatChanged(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
        // Switches on the raw media track type, not the converted renderer type used by the other
        // callbacks.
        switch (mediaLoadData.trackType) {
            case C.TRACK_TYPE_AUDIO:
                playerController.audioFormatChange(mediaLoadData.trackFormat, mediaLoadData.trackSelectionReason, mediaLoadData.mediaStartTimeMs);
                break;
            case C.TRACK_TYPE_VIDEO:
                playerController.videoFormatChange(mediaLoadData.trackFormat, mediaLoadData.trackSelectionReason, mediaLoadData.mediaStartTimeMs);
                break;
            case C.TRACK_TYPE_TEXT:
                playerController.subtitleFormatChange(mediaLoadData.trackFormat, mediaLoadData.trackSelectionReason, mediaLoadData.mediaStartTimeMs);
                break;
            case C.TRACK_TYPE_DEFAULT:
                // A null format on the default type is ignored, while audio, video and text
                // formats are passed on as received.
                if (mediaLoadData.trackFormat != null) {
                    // We may see a video format here.
                    // In case the format is muxed (aka combined video and audio tracks) we only
                    // use the video part of it.

                    playerController.videoFormatChange(deriveVideoFormat(mediaLoadData.trackFormat), mediaLoadData.trackSelectionReason, mediaLoadData.mediaStartTimeMs);
                }
                break;
            // Other track types, such as metadata, produce no format change notification.
            default:
                break;
        }
    }
}
