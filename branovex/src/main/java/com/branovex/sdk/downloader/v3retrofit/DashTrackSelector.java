/*
 * Walks one period of a DASH manifest and reports which representations of the target track type
 * should be offered, by calling an Output. For each adaptation set of the target type, video sets
 * first get one adaptive callback when more than one representation is chosen, and then one fixed
 * callback per chosen representation. Audio and text sets get fixed callbacks only. With
 * includeAll every representation is reported. Without it, video goes through a display-based
 * format filter and audio is kept only when its codec is supported.
 */
package com.branovex.sdk.downloader.v3retrofit;

import android.content.Context;
import android.support.annotation.NonNull;

import com.branovex.android.player.PlayerController;
import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.exoplayer.dash.manifest.AdaptationSet;
import com.branovex.media3.exoplayer.dash.manifest.DashManifest;
import com.branovex.media3.exoplayer.dash.manifest.Period;
import com.branovex.media3.exoplayer.dash.manifest.Representation;
import com.branovex.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects representations from a DASH manifest.
 */
class DashTrackSelector {

    /**
     * Receives the selections; all indexes are positions inside the manifest's period, adaptation
     * set list and representation list, so the receiver can look the entries back up.
     */
    interface Output {

        void adaptiveTrack(DashManifest manifest, int periodIndex, int adaptationSetIndex, int[] representations);

        void fixedTrack(DashManifest manifest, int periodIndex, int adaptationSetIndex, int trackIndex);

    }

    /**
     * Compared with each adaptation set's type, using the C.TRACK_TYPE_* constants, so only sets
     * of this one type are reported.
     */
    private final int targetType;
    /**
     * Passed negated as the HD-removal flag to the video format filter; it has no effect when
     * includeAll is set.
     */
    private final boolean allowHdContent;
    /**
     * Chooses between reporting every representation and the filtered selection.
     */
    private final boolean includeAll;
    private final Context context;

    DashTrackSelector(Context context, boolean allowHdContent, boolean includeAll, int targetType) {
        this.allowHdContent = allowHdContent;

        this.context = context;
        this.includeAll = includeAll;
        this.targetType = targetType;
    }

    /**
     * The period index is passed straight to manifest.getPeriod, so it must be a valid period of
     * the manifest.
     */
    void selectTracks(DashManifest manifest, int periodIndex, Output output) throws MediaCodecUtil.DecoderQueryException {
        if (includeAll) {
            selectAll(manifest, periodIndex, output);
        } else {
            selectFiltered(manifest, periodIndex, output);
        }
    }

    private void selectFiltered(DashManifest manifest, int periodIndex, Output output) throws MediaCodecUtil
        .DecoderQueryException
    {
        Period period = manifest.getPeriod(periodIndex);
        for (int adaptationIndex = 0; adaptationIndex < period.adaptationSets.size();
             adaptationIndex++) {
            AdaptationSet adaptationSet = period.adaptationSets.get(adaptationIndex);
            if (adaptationSet.type != targetType) {
                continue;
            }
            if (adaptationSet.type == C.TRACK_TYPE_VIDEO) {
                // The returned indexes point into the representations list, because getFormatList
                // keeps the representations' order.
                int[] representations = VideoFormatSelectorUtil.selectVideoFormatsForDefaultDisplay(context, getFormatList(adaptationSet.representations), null, !allowHdContent);
                int numberOfRepresentations = representations.length;
                // Example: if the filter keeps representations 0 and 2, adaptiveTrack gets {0, 2},
                // then fixedTrack is called for 0 and for 2; with a single kept index only
                // fixedTrack is called.
                if (numberOfRepresentations > 1) {
                    output.adaptiveTrack(manifest, periodIndex, adaptationIndex, representations);
                }
                for (int representationIndex : representations) {
                    output.fixedTrack(manifest, periodIndex, adaptationIndex, representationIndex);
                }

            } else if (adaptationSet.type == C.TRACK_TYPE_AUDIO) {
                for (int representationIndex = 0; representationIndex < adaptationSet
                    .representations.size(); representationIndex++) {
                    Representation representation = adaptationSet.representations.get(representationIndex);
                    Format format = representation.format;
                    // Representations whose codecs the player reports as unsupported are skipped,
                    // so an audio set can yield no callbacks at all.
                    boolean isSupported = PlayerController.isSupportedAudioCodec(format.codecs);
                    if (isSupported) {
                        output.fixedTrack(manifest, periodIndex, adaptationIndex, representationIndex);
                    }
                }

            } else if (adaptationSet.type == C.TRACK_TYPE_TEXT) {
                for (int representationIndex = 0; representationIndex < adaptationSet
                    .representations.size(); representationIndex++) {
                    output.fixedTrack(manifest, periodIndex, adaptationIndex, representationIndex);
                }

            }
        }
    }

    /**
     * Reports every representation with no codec or HD filtering.
     */
    private void selectAll(DashManifest manifest, int periodIndex, Output output) {
        Period period = manifest.getPeriod(periodIndex);
        for (int adaptationIndex = 0; adaptationIndex < period.adaptationSets.size(); adaptationIndex++) {
            AdaptationSet adaptationSet = period.adaptationSets.get(adaptationIndex);
            if (adaptationSet.type != targetType) {
                continue;
            }
            if (adaptationSet.type == C.TRACK_TYPE_VIDEO) {
                // Identity index array, for example 3 representations give {0, 1, 2}.
                int[] representations = new int[adaptationSet.representations.size()];
                for (int i = 0; i < representations.length; ++i) {
                    representations[i] = i;
                }
                int numberOfRepresentations = representations.length;
                if (numberOfRepresentations > 1) {
                    output.adaptiveTrack(manifest, periodIndex, adaptationIndex, representations);
                }
                for (int representationIndex : representations) {
                    output.fixedTrack(manifest, periodIndex, adaptationIndex, representationIndex);
                }

            } else {
                // Any non-video type that equals targetType lands here, not only audio or text,
                // and gets one fixed callback per representation.
                for (int representationIndex = 0; representationIndex < adaptationSet
                    .representations.size(); representationIndex++) {
                    output.fixedTrack(manifest, periodIndex, adaptationIndex, representationIndex);
                }

            }
        }
    }

    @NonNull
    private List<Format> getFormatList(@NonNull List<Representation> representations) {
        List<Format> formats = new ArrayList<>();
        for (Representation representation: representations) {
            formats.add(representation.format);
        }
        return formats;
    }
}
