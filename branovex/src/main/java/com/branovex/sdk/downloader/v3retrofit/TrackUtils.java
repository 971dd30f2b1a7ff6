/*
 * Turns parsed DASH and Smooth Streaming manifests into the player's video, audio and subtitle
 * track lists. Each getter first calls a filterFor overload, which walks the manifest's groups of
 * the wanted type and keeps the entries a caller-supplied selector accepts. That selector is
 * queried through a per-group output object that records accepted indices. The getters then wrap
 * each kept entry in a track model and record the group and entry positions it came from, so a
 * choice can later be mapped back to the manifest.
 */
package com.branovex.sdk.downloader.v3retrofit;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.exoplayer.mediacodec.MediaCodecUtil;
import com.branovex.media3.exoplayer.dash.manifest.AdaptationSet;
import com.branovex.media3.exoplayer.dash.manifest.DashManifest;
import com.branovex.media3.exoplayer.dash.manifest.Period;
import com.branovex.media3.exoplayer.dash.manifest.Representation;
import com.branovex.media3.exoplayer.smoothstreaming.manifest.SsManifest;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

class TrackUtils {

    private static final String TAG = "TrackUtils";

    /**
     * One kept DASH representation, with its position in the period. The period index itself is
     * not stored, so an Element is only meaningful alongside the period it was filtered from.
     */
    static final class Element {
        /**
         * Position of the representation within its adaptation set's representation list, not
         * within the whole period.
         */
        final int index;
        /**
         * The index of the adaptation set within period
         */
        final int adaptationSet;
        /**
         * The representation taken from adaptationSet.representations at the position held in
         * index.
         */
        final Representation element;

        private Element(int index, int adaptationSet, Representation representation) {
            this.index = index;
            this.adaptationSet = adaptationSet;
            this.element = representation;
        }
    }

    /**
     * Smooth Streaming counterpart of Element; it also keeps the stream element so its name and
     * language can be read when the format lacks them.
     */
    private static final class SmoothStreamingElement {
        /**
         * Position of the format within streamElement.formats.
         */
        final int index;
        /**
         * Position of the stream element within manifest.streamElements.
         */
        final int elementIndex;
        final Format element;
        final SsManifest.StreamElement streamElement;

        private SmoothStreamingElement(int index, int elementIndex, SsManifest.StreamElement streamElement, Format element) {
            this.index = index;
            this.elementIndex = elementIndex;
            this.element = element;
            this.streamElement = streamElement;
        }
    }

    /**
     * Walks adaptation sets in order and representations in order within each set, so the result
     * is sorted by adaptation set; the video getters depend on that ordering to group qualities. A
     * null selector output, from no selector or a failed selection, keeps every representation of
     * the set. A non-null output that recorded nothing for the set drops all of it.
     */
    static List<Element> filterFor(@NonNull DashManifest manifest,
                                   int period,
                                   int trackType,
                                   @Nullable DashTrackSelector trackSelector) {

        final Period p = manifest.getPeriod(period);
        List<Element> elements = new ArrayList<>();
        for (int i = 0; i < p.adaptationSets.size(); i++) {
            final AdaptationSet adaptationSet = p.adaptationSets.get(i);
            if (adaptationSet.type == trackType) {
                // A fresh output is built for each matching adaptation set, so indices collected
                // for one set never leak into another.
                final DashTrackSelectorOutput selector = selectTracks(manifest, period, i, trackSelector);
                for (int j = 0; j < adaptationSet.representations.size(); j++) {
                    final Representation representation = adaptationSet.representations.get(j);
                    if (selector == null || selector.contains(j)) {
                        elements.add(new Element(j, i, representation));
                    } else if (trackType == C.TRACK_TYPE_VIDEO && representation != null) {
                        // Log this so that people can debug their track selector implementations
                        if (representation.format != null) {
                            Format format = representation.format;
                            // Bitrate is divided with integer division, so for example 2,500,000
                            // bit/s is logged as 2500kbps and 999 bit/s as 0kbps.
                            Log.i(TAG, "Removed video representation: " + format.width + "x" + format.height + "@" + format.bitrate / 1000 + "kbps");
                        }
                    }
                }
            }
        }
        return elements;
    }

    /**
     * Same filtering as the DASH overload, over stream elements and their formats instead of
     * adaptation sets and representations. The output is likewise ordered by stream element. No
     * log is written for dropped formats.
     */
    static List<SmoothStreamingElement> filterFor(@NonNull SsManifest manifest,
                                                  int trackType,
                                                  @Nullable SmoothStreamingTrackSelector trackSelector) {

        List<SmoothStreamingElement> elements = new ArrayList<>();
        for (int elementIndex = 0; elementIndex < manifest.streamElements.length; elementIndex++) {
            SsManifest.StreamElement streamElement = manifest.streamElements[elementIndex];
            if (streamElement.type == trackType) {
                final SmoothStreamingTrackSelectorOutput selector = selectTracks(manifest, elementIndex, trackSelector);
                for (int i = 0; i < streamElement.formats.length; i++) {
                    Format representation = streamElement.formats[i];
                    if (selector == null || selector.contains(i)) {
                        elements.add(new SmoothStreamingElement(i, elementIndex, streamElement, representation));
                    }
                }
            }
        }
        return elements;
    }

    /**
     * Yields the manifest's duration for the period, or C.TIME_UNSET when the manifest does not
     * know it.
     */
    static long getPeriodDurationUs(DashManifest manifest, int periodIndex) {
        return (manifest.getPeriodDurationUs(periodIndex) == C.TIME_UNSET) ? C.TIME_UNSET :
                manifest.getPeriodDurationUs(periodIndex);
    }

    /**
     * Builds one VideoTrack per adaptation set that has at least one kept representation; sets
     * whose representations were all dropped produce no track. If filterFor yields elements from
     * sets 0, 0 and 2, the result is two tracks: group 0 with two qualities, then group 2 with
     * one.
     */
    static List<VideoTrack> getVideoTracks(@NonNull DashManifest manifest, int periodIndex,
                                           @Nullable DashTrackSelector videoTrackSelector) {
        final ArrayList<VideoTrack> videoTracks = new ArrayList<>();
        // we group the qualities by their adaptation sets so that each adaptation set
        // becomes one video track holding the qualities of that set
        int currentAdaptationIndex = -1;
        for (Element element : filterFor(manifest, periodIndex, C.TRACK_TYPE_VIDEO, videoTrackSelector)) {
            // A change of set index marks a new group. This grouping is correct only because
            // filterFor returns all elements of a set consecutively. Starting at -1 guarantees the
            // first element always opens a track, since set indices start at 0.
            if (currentAdaptationIndex != element.adaptationSet) {
                // we detected a new adaptation set
                currentAdaptationIndex = element.adaptationSet;
                VideoTrack videoTrack = new VideoTrack();
                // the adaptation set determines the video group
                videoTrack.setOriginalGroupIndex(element.adaptationSet);
                videoTracks.add(videoTrack);
            }

            if (videoTracks.size() - 1 >= 0) {
                // the last track belongs to the current adaptation set
                final VideoTrack videoTrack = videoTracks.get(videoTracks.size() - 1);
                // Each quality keeps its representation position, so a chosen quality can be
                // traced back to adaptation set plus representation.
                VideoTrackQuality tq = new VideoTrackQuality(element.element.format);
                tq.setOriginalTrackIndex(element.index);
                videoTrack.addQuality(tq);
            }
        }

        return videoTracks;
    }

    /**
     * Same grouping as the DASH overload, one VideoTrack per stream element with its kept formats
     * as qualities. It relies on the same consecutive ordering from filterFor.
     */
    static List<VideoTrack> getVideoTracks(@NonNull SsManifest manifest,
                                           @Nullable SmoothStreamingTrackSelector videoTrackSelector) {
        final ArrayList<VideoTrack> videoTracks = new ArrayList<>();
        // we group the qualities by their stream elements so that each stream element
        // becomes one video track holding the qualities of that element
        int currentAdaptationIndex = -1;
        for (SmoothStreamingElement element : filterFor(manifest, C.TRACK_TYPE_VIDEO, videoTrackSelector)) {
            if (currentAdaptationIndex != element.elementIndex) {
                // we detected a new stream element
                currentAdaptationIndex = element.elementIndex;
                VideoTrack videoTrack = new VideoTrack();
                // the stream element determines the video group
                videoTrack.setOriginalGroupIndex(element.elementIndex);
                videoTracks.add(videoTrack);
            }

            if (videoTracks.size() - 1 >= 0) {
                // the last track belongs to the current stream element
                final VideoTrack videoTrack = videoTracks.get(videoTracks.size() - 1);
                VideoTrackQuality tq = new VideoTrackQuality(element.element);
                tq.setOriginalTrackIndex(element.index);
                videoTrack.addQuality(tq);
            }
        }

        return videoTracks;
    }

    /**
     * Produces one AudioTrack per kept representation, with no grouping. trackIndex counts 0, 1,
     * 2… across all adaptation sets, while the original indices keep the manifest position. With
     * kept representations 0 and 1 of set 1 and representation 0 of set 3, the track indices are
     * 0, 1, 2 and the origins are (1,0), (1,1), (3,0).
     */
    static List<AudioTrack> getAudioTracks(@NonNull DashManifest manifest,
                                           int periodIndex,
                                           @Nullable DashTrackSelector audioTrackSelector) {
        final ArrayList<AudioTrack> qualities = new ArrayList<>();
        // Every audio track of the period gets the same period duration, which may be
        // C.TIME_UNSET.
        final long durationUs = getPeriodDurationUs(manifest, periodIndex);
        int counter = 0;
        for (Element element : filterFor(manifest, periodIndex, C.TRACK_TYPE_AUDIO, audioTrackSelector)) {
            final AudioTrack tq = new AudioTrack(durationUs, element.element.format);
            tq.setTrackIndex(counter++);
            tq.setOriginalGroupIndex(element.adaptationSet);
            tq.setOriginalTrackIndex(element.index);
            qualities.add(tq);
        }
        return qualities;
    }

    /**
     * Like the DASH overload, but duration comes from the whole Smooth Streaming manifest. The
     * name comes from the stream element the format belongs to.
     */
    static List<AudioTrack> getAudioTracks(@NonNull SsManifest manifest,
                                           @Nullable SmoothStreamingTrackSelector audioTrackSelector) {

        final ArrayList<AudioTrack> qualities = new ArrayList<>();
        int counter = 0;
        for (SmoothStreamingElement element : filterFor(manifest, C.TRACK_TYPE_AUDIO, audioTrackSelector)) {
            final AudioTrack tq = new AudioTrack(manifest.durationUs, element.element);
            tq.setTrackIndex(counter++);
            tq.setOriginalGroupIndex(element.elementIndex);
            tq.setOriginalTrackIndex(element.index);
            tq.setName(element.streamElement.name);
            // Only a missing format language is replaced; a language present in the format always
            // wins over the stream element's.
            if (element.element.language == null) {
                // no language set from the codec information we take what is
                // set in smooth streaming element
                tq.setLanguage(element.streamElement.language);
            }
            qualities.add(tq);
        }
        return qualities;
    }

    /**
     * Keeps the tracks whose codec check reports support, in their original order; an empty input
     * gives an empty list. A track whose check throws DecoderQueryException is logged and left
     * out, just like an unsupported one. The original trackIndex values are not renumbered, so the
     * result can have gaps.
     */
    static List<AudioTrack> filterSupportedAudioTracks(@NonNull List<AudioTrack> tracks) {
        final List<AudioTrack> result = new ArrayList<>();
        for (AudioTrack track : tracks) {
            try {
                if (track.isSupportedCodec()) {
                    result.add(track);
                }
            } catch (MediaCodecUtil.DecoderQueryException e) {
                Log.w(TAG, "Unable ot check codec support for audio track: " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Produces one SubtitleTrack per kept text representation, numbered with a running counter
     * across adaptation sets, as the audio getter does.
     */
    static List<SubtitleTrack> getSubtitleTracks(@NonNull DashManifest manifest, int periodIndex,
                                                 @Nullable DashTrackSelector subtitleTrackSelector) {
        final ArrayList<SubtitleTrack> qualities = new ArrayList<>();
        int counter = 0;
        for (Element element : filterFor(manifest, periodIndex, C.TRACK_TYPE_TEXT, subtitleTrackSelector)) {
            SubtitleTrack tq = new SubtitleTrack(element.element.format);
            tq.setOriginalGroupIndex(element.adaptationSet);
            tq.setOriginalTrackIndex(element.index);
            tq.setTrackIndex(counter++);
            qualities.add(tq);
        }
        return qualities;
    }

    /**
     * Smooth Streaming subtitles follow the audio pattern: the stream element's language is used
     * only when the format has none, and the name always comes from the stream element.
     */
    static List<SubtitleTrack> getSubtitleTracks(@NonNull SsManifest manifest,
                                                 @Nullable SmoothStreamingTrackSelector subtitleTrackSelector) {
        final ArrayList<SubtitleTrack> qualities = new ArrayList<>();
        int counter = 0;
        for (SmoothStreamingElement element : filterFor(manifest, C.TRACK_TYPE_TEXT, subtitleTrackSelector)) {
            SubtitleTrack tq = new SubtitleTrack(element.element);
            tq.setOriginalGroupIndex(element.elementIndex);
            tq.setOriginalTrackIndex(element.index);
            tq.setTrackIndex(counter++);
            if (element.element.language == null) {
                tq.setLanguage(element.streamElement.language);
            }
            tq.setName(element.streamElement.name);
            qualities.add(tq);
        }
        return qualities;
    }

    /**
     * Lets the selector report choices for the whole period into an output bound to one adaptation
     * set, which then records only the indices for that set. A null return means no filtering:
     * filterFor keeps everything, both when no selector is given and when the selector throws
     * DecoderQueryException. A query failure therefore widens the selection rather than emptying
     * it.
     */
    static DashTrackSelectorOutput selectTracks(@NonNull DashManifest manifest,
                                                int periodIndex,
                                                int adaptationSetIndex,
                                                @Nullable DashTrackSelector trackSelector) {

        if (trackSelector == null) {
            return null;
        }
        try {
            final DashTrackSelectorOutput selectorOutput = new DashTrackSelectorOutput(periodIndex, adaptationSetIndex);
            trackSelector.selectTracks(manifest, periodIndex, selectorOutput);
            return selectorOutput;
        } catch (MediaCodecUtil.DecoderQueryException e) {
            Log.w(TAG, "Error while filtering elements: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Smooth Streaming version: the selector sees the whole manifest and the output keeps only
     * indices for one stream element. It returns null, meaning keep all, on a missing selector or
     * a DecoderQueryException.
     */
    private static SmoothStreamingTrackSelectorOutput selectTracks(@NonNull SsManifest manifest,
                                                                   int elementIndex,
                                                                   @Nullable SmoothStreamingTrackSelector trackSelector) {
        if (trackSelector == null) {
            return null;
        }
        try {
            final SmoothStreamingTrackSelectorOutput selectorOutput = new SmoothStreamingTrackSelectorOutput(elementIndex);
            trackSelector.selectTracks(manifest, selectorOutput);
            return selectorOutput;
        } catch (MediaCodecUtil.DecoderQueryException e) {
            Log.w(TAG, "Error while filtering elements: " + e.getMessage(), e);
            return null;
        }
    }


    /**
     * Collects the representation indices a DASH selector accepts for one fixed period and
     * adaptation set. Reports for any other period or set are silently ignored.
     */
    private static final class DashTrackSelectorOutput implements DashTrackSelector.Output {

        private final int periodIndex;
        private final int adaptationSetIndex;
        /**
         * A TreeSet, so an index reported more than once, for example as both fixed and adaptive,
         * is stored once.
         */
        private final Set<Integer> indices;

        DashTrackSelectorOutput(int periodIndex, int adaptationSetIndex) {
            this.periodIndex = periodIndex;
            this.adaptationSetIndex = adaptationSetIndex;
            this.indices = new TreeSet<>();
        }

        /**
         * Returns false for every index when the selector reported nothing for this set, which
         * makes filterFor drop the whole set.
         */
        boolean contains(int index) {
            return indices.contains(index);
        }

        @Override
        public void adaptiveTrack(DashManifest manifest, int periodIndex, int adaptationSetIndex, int[] representationIndices) {
            if (periodIndex == this.periodIndex && adaptationSetIndex == this.adaptationSetIndex) {
                for (int i : representationIndices) {
                    indices.add(i);
                }
            }
        }

        @Override
        public void fixedTrack(DashManifest manifest, int periodIndex, int adaptationSetIndex, int representationIndex) {
            if (periodIndex == this.periodIndex && adaptationSetIndex == this.adaptationSetIndex) {
                indices.add(representationIndex);
            }
        }
    }

    /**
     * Collects the format indices a Smooth Streaming selector accepts for one stream element.
     * Reports for other elements are ignored.
     */
    private static class SmoothStreamingTrackSelectorOutput implements SmoothStreamingTrackSelector.Output {
        private final Set<Integer> indices;
        private final int elementIndex;

        SmoothStreamingTrackSelectorOutput(int elementIndex) {
            this.elementIndex = elementIndex;
            this.indices = new TreeSet<>();
        }

        boolean contains(int index) {
            return indices.contains(index);
        }

        @Override
        public void adaptiveTrack(SsManifest manifest, int element, int[] tracks) {
            if (element == elementIndex) {
                for (int i : tracks) {
                    indices.add(i);
                }
            }
        }

        @Override
        public void fixedTrack(SsManifest manifest, int element, int track) {
            if (element == elementIndex) {
                indices.add(track);
            }
        }
    }
}
