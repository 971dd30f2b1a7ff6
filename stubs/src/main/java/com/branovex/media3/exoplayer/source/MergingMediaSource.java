/* Stand-in for the media3 fork's MergingMediaSource (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.source;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.MediaItem;
import com.branovex.media3.common.Timeline;
import com.branovex.media3.common.TrackGroup;
import com.branovex.media3.datasource.TransferListener;
import com.branovex.media3.exoplayer.SeekParameters;
import com.branovex.media3.exoplayer.trackselection.ExoTrackSelection;
import com.branovex.media3.exoplayer.upstream.Allocator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays several sources together (e.g. content and side-loaded subtitles): the timeline is the
 * first source's, published once every source has one; each period holds the track groups of all
 * sources' periods, in source order, and is prepared when all of them are.
 */
public final class MergingMediaSource extends CompositeMediaSource<Integer> {

    private final MediaSource[] mediaSources;
    private final Timeline[] timelines;

    public MergingMediaSource(MediaSource... mediaSources) {
        this.mediaSources = mediaSources;
        this.timelines = new Timeline[mediaSources.length];
    }

    @Override
    public MediaItem getMediaItem() {
        return mediaSources.length > 0 ? mediaSources[0].getMediaItem() : MediaItem.EMPTY;
    }

    @Override
    protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
        super.prepareSourceInternal(mediaTransferListener);
        for (int i = 0; i < mediaSources.length; i++) {
            prepareChildSource(i, mediaSources[i]);
        }
    }

    @Override
    protected void releaseSourceInternal() {
        super.releaseSourceInternal();
        java.util.Arrays.fill(timelines, null);
    }

    @Override
    protected void onChildSourceInfoRefreshed(@Nullable Integer childIndex, MediaSource mediaSource, Timeline newTimeline) {
        // Unlike media3, which records a merge error when a child's period count differs from the
        // first child's, this stub accepts any set of timelines and only publishes the first one
        // once every child has sent one.
        timelines[childIndex] = newTimeline;
        for (Timeline timeline : timelines) {
            if (timeline == null) {
                return;
            }
        }
        refreshSourceInfo(timelines[0]);
    }

    @Override
    public long getLiveEdge(boolean includeSafetyOffset) {
        return mediaSources.length > 0 ? mediaSources[0].getLiveEdge(includeSafetyOffset) : C.TIME_UNSET;
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        MediaPeriod[] periods = new MediaPeriod[mediaSources.length];
        int periodIndex = timelines[0] != null ? timelines[0].getIndexOfPeriod(id.periodUid) : 0;
        for (int i = 0; i < periods.length; i++) {
            MediaPeriodId childId = id;
            if (i > 0 && timelines[i] != null && !timelines[i].isEmpty()) {
                // This stub clamps the index into each child's range, e.g. index 3 against a
                // two-period child picks index 1; media3 expects matching period counts and uses
                // the same index for every child.
                int index = Math.max(0, Math.min(periodIndex, timelines[i].getPeriodCount() - 1));
                childId = id.copyWithPeriodUid(timelines[i].getUidOfPeriod(index));
            }
            periods[i] = mediaSources[i].createPeriod(childId, allocator, startPositionUs);
        }
        return new MergingPeriod(periods);
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        MergingPeriod merging = (MergingPeriod) mediaPeriod;
        for (int i = 0; i < mediaSources.length; i++) {
            mediaSources[i].releasePeriod(merging.periods[i]);
        }
    }

    private static final class MergingPeriod implements MediaPeriod, MediaPeriod.Callback {
        final MediaPeriod[] periods;
        @Nullable private Callback callback;
        private int pendingPrepares;
        private TrackGroupArray trackGroups = TrackGroupArray.EMPTY;
        private int[] groupOwners = new int[0];

        MergingPeriod(MediaPeriod[] periods) {
            this.periods = periods;
        }

        @Override
        public void prepare(Callback callback, long positionUs) {
            this.callback = callback;
            pendingPrepares = periods.length;
            for (MediaPeriod period : periods) {
                period.prepare(this, positionUs);
            }
        }

        @Override
        public void onPrepared(MediaPeriod mediaPeriod) {
            if (--pendingPrepares > 0) {
                return;
            }
            List<TrackGroup> groups = new ArrayList<>();
            List<Integer> owners = new ArrayList<>();
            for (int i = 0; i < periods.length; i++) {
                TrackGroupArray childGroups = periods[i].getTrackGroups();
                for (int j = 0; j < childGroups.length; j++) {
                    groups.add(childGroups.get(j));
                    owners.add(i);
                }
            }
            trackGroups = new TrackGroupArray(groups.toArray(new TrackGroup[0]));
            groupOwners = new int[owners.size()];
            for (int i = 0; i < groupOwners.length; i++) {
                groupOwners[i] = owners.get(i);
            }
            if (callback != null) {
                callback.onPrepared(this);
            }
        }

        @Override
        public void onContinueLoadingRequested(MediaPeriod mediaPeriod) {
            if (callback != null) {
                callback.onContinueLoadingRequested(this);
            }
        }

        @Override
        public void maybeThrowPrepareError() throws IOException {
            for (MediaPeriod period : periods) {
                period.maybeThrowPrepareError();
            }
        }

        @Override
        public TrackGroupArray getTrackGroups() {
            return trackGroups;
        }

        @Override
        public long selectTracks(ExoTrackSelection[] selections, boolean[] mayRetainStreamFlags, SampleStream[] streams,
                boolean[] streamResetFlags, long positionUs) {
            long result = positionUs;
            for (int p = 0; p < periods.length; p++) {
                ExoTrackSelection[] childSelections = new ExoTrackSelection[selections.length];
                SampleStream[] childStreams = new SampleStream[selections.length];
                for (int i = 0; i < selections.length; i++) {
                    if (selections[i] != null) {
                        int group = trackGroups.indexOf(selections[i].getTrackGroup());
                        if (group != C.INDEX_UNSET && groupOwners[group] == p) {
                            childSelections[i] = selections[i];
                            childStreams[i] = streams[i];
                        }
                    }
                }
                long position = periods[p].selectTracks(childSelections, mayRetainStreamFlags, childStreams,
                        streamResetFlags, positionUs);
                // This stub keeps only the first child's returned position and passes every child
                // the original position; media3 passes the first child's position on to the others
                // and throws if any child enables at a different one.
                if (p == 0) {
                    result = position;
                }
                for (int i = 0; i < selections.length; i++) {
                    if (childSelections[i] != null) {
                        streams[i] = childStreams[i];
                    }
                }
            }
            for (int i = 0; i < selections.length; i++) {
                if (selections[i] == null) {
                    streams[i] = null;
                }
            }
            return result;
        }

        @Override
        public void discardBuffer(long positionUs, boolean toKeyframe) {
            for (MediaPeriod period : periods) {
                period.discardBuffer(positionUs, toKeyframe);
            }
        }

        @Override
        public long readDiscontinuity() {
            // This stub reads only the first period; media3 reads every enabled child and seeks
            // the others to the first discontinuity it finds.
            return periods[0].readDiscontinuity();
        }

        @Override
        public long seekToUs(long positionUs) {
            long result = periods[0].seekToUs(positionUs);
            for (int i = 1; i < periods.length; i++) {
                // This stub ignores the other children's seek results, whereas media3 throws when
                // a child seeks to a different position than the first.
                periods[i].seekToUs(result);
            }
            return result;
        }

        @Override
        public long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters) {
            return periods[0].getAdjustedSeekPositionUs(positionUs, seekParameters);
        }

        @Override
        public long getBufferedPositionUs() {
            // This stub reports the first period only; media3 combines the buffered positions of
            // all children through a composite loader.
            return periods[0].getBufferedPositionUs();
        }

        @Override
        public long getNextLoadPositionUs() {
            return periods[0].getNextLoadPositionUs();
        }

        @Override
        public boolean continueLoading(long positionUs) {
            boolean any = false;
            for (MediaPeriod period : periods) {
                any |= period.continueLoading(positionUs);
            }
            return any;
        }

        @Override
        public boolean isLoading() {
            for (MediaPeriod period : periods) {
                if (period.isLoading()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void reevaluateBuffer(long positionUs) {
            for (MediaPeriod period : periods) {
                period.reevaluateBuffer(positionUs);
            }
        }

        @Override
        public long getBackBufferedPositionUs() {
            return periods[0].getBackBufferedPositionUs();
        }

        @Nullable
        @Override
        public Object getManifest() {
            return periods[0].getManifest();
        }
    }
}
