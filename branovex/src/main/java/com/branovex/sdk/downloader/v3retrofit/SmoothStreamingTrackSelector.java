/*
 * Reports which tracks of each stream element in a smooth streaming manifest should be offered for
 * the target type, through an Output. Video elements get one adaptive callback when more than one
 * track is chosen, then a fixed callback per chosen track. Here includeAll only decides whether
 * video tracks pass the display-based format filter. Audio is always filtered by codec support,
 * and text always reports every track.
 */
package com.branovex.sdk.downloader.v3retrofit;

import android.content.Context;

import com.branovex.android.player.PlayerController;
import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.exoplayer.mediacodec.MediaCodecUtil;
import com.branovex.media3.exoplayer.smoothstreaming.manifest.SsManifest;

import java.util.Arrays;

/**
 * Selects representations from a smooth streaming manifest.
 */
class SmoothStreamingTrackSelector {

    /**
     * Indexes are positions in manifest.streamElements and in that element's formats array.
     */
    interface Output {

        void adaptiveTrack(SsManifest manifest, int elementIndex, int[] trackIndices);

        void fixedTrack(SsManifest manifest, int elementIndex, int trackIndex);

    }

    private final int targetType;
    private final boolean allowHdContent;
    private final boolean includeAll;
    private final Context context;

    SmoothStreamingTrackSelector(Context context, boolean allowHdContent, boolean includeAll, int targetType) {
        this.allowHdContent = allowHdContent;

        this.context = context;
        this.includeAll = includeAll;
        this.targetType = targetType;
    }

    /**
     * Every stream element whose type equals targetType is visited, so a manifest with several
     * video elements produces callbacks for each of them.
     */
    void selectTracks(SsManifest manifest, Output output) throws MediaCodecUtil.DecoderQueryException {
        for (int streamElementIndex = 0; streamElementIndex < manifest.streamElements.length;
             streamElementIndex++) {
            SsManifest.StreamElement streamElement = manifest.streamElements[streamElementIndex];
            if (streamElement.type != targetType) {
                continue;
            }
            int numberOfTracks = streamElement.formats.length;
            if (targetType == C.TRACK_TYPE_VIDEO) {
                int[] trackIndices;
                // Unlike the DASH selector, includeAll matters only in this video branch.
                if (!includeAll) {
                    trackIndices = VideoFormatSelectorUtil.selectVideoFormatsForDefaultDisplay(context, Arrays.<Format>asList(streamElement
                        .formats), null, !allowHdContent);
                } else {
                    trackIndices = new int[numberOfTracks];
                    for (int i = 0; i < numberOfTracks; ++i) {
                        trackIndices[i] = i;
                    }
                }
                int numberOfRepresentations = trackIndices.length;
                // Example: four formats with includeAll give {0, 1, 2, 3}, so adaptiveTrack is
                // called once and then fixedTrack four times.
                if (numberOfRepresentations > 1) {
                    output.adaptiveTrack(manifest, streamElementIndex, trackIndices);
                }
                for (int trackIndex : trackIndices) {
                    output.fixedTrack(manifest, streamElementIndex, trackIndex);
                }

            } else if (targetType == C.TRACK_TYPE_AUDIO){
                for (int trackIndex = 0; trackIndex < numberOfTracks; trackIndex++) {
                    Format format = streamElement.formats[trackIndex];
                    // The codec check runs even when includeAll is set, so unsupported audio
                    // formats are never reported.
                    boolean isSupported = PlayerController.isSupportedAudioCodec(format.codecs);
                    if (isSupported) {
                        output.fixedTrack(manifest, streamElementIndex, trackIndex);
                    }
                }

            } else if (targetType == C.TRACK_TYPE_TEXT) {
                for (int trackIndex = 0; trackIndex < numberOfTracks; trackIndex++) {
                    output.fixedTrack(manifest, streamElementIndex, trackIndex);
                }

            }
        }
    }
}
