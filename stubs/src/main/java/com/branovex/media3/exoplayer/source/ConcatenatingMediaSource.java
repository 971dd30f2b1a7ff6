/* Stand-in for the media3 fork's ConcatenatingMediaSource (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.source;

import android.os.Handler;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.MediaItem;
import com.branovex.media3.common.Timeline;
import com.branovex.media3.datasource.TransferListener;
import com.branovex.media3.exoplayer.upstream.Allocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A playlist of sources played one after the other: its timeline holds the windows of all its
 * sources in order (a source not prepared yet shows as one placeholder window). With lazy
 * preparation a source is prepared when a period of it is first needed (or prepareMediaSource is
 * called). Periods are {@link MaskingMediaPeriod}s that name their source. Playlist edits from any
 * thread are applied on the source thread once prepared; the optional runnable then runs on its
 * handler.
 */
public final class ConcatenatingMediaSource extends CompositeMediaSource<ConcatenatingMediaSource.Holder> {

    private static final Object FIRST_PERIOD_UID = new Object();
    private static final MediaItem PLACEHOLDER_ITEM = new MediaItem.Builder().setMediaId("ConcatenatingMediaSource").build();

    /** One entry of the playlist. */
    static final class Holder {
        final MediaSource mediaSource;
        final Object uid = new Object();
        @Nullable Timeline timeline;
        boolean childPrepared;
        /** prepareMediaSource asked for it (kept until the playlist itself is prepared). */
        boolean prepareRequested;
        boolean removed;
        int activePeriods;
        final List<MaskingMediaPeriod> pendingPeriods = new ArrayList<>();

        Holder(MediaSource mediaSource) {
            this.mediaSource = mediaSource;
        }
    }

    private final List<Holder> holders = new ArrayList<>();
    private final Map<MediaPeriod, Holder> periodHolders = new HashMap<>();
    private final boolean isAtomic;
    private final boolean useLazyPreparation;
    private ShuffleOrder shuffleOrder;

    public ConcatenatingMediaSource(MediaSource... mediaSources) {
        this(false, false, new ShuffleOrder.UnshuffledShuffleOrder(0), mediaSources);
    }

    public ConcatenatingMediaSource(boolean isAtomic, boolean useLazyPreparation, ShuffleOrder shuffleOrder,
            MediaSource... mediaSources) {
        // isAtomic and shuffleOrder are stored, but the playlist timeline ignores both, so windows
        // always follow list order; media3 uses the shuffle order for shuffled navigation and
        // treats an atomic concatenation as one unit for repeat and shuffle.
        this.isAtomic = isAtomic;
        this.useLazyPreparation = useLazyPreparation;
        this.shuffleOrder = shuffleOrder;
        for (MediaSource source : mediaSources) {
            holders.add(new Holder(source));
        }
    }

    // Playlist edits.

    private void edit(Runnable change, @Nullable Handler handler, @Nullable Runnable onCompletion) {
        Runnable task = () -> {
            synchronized (holders) {
                change.run();
            }
            if (isPrepared()) {
                publishTimeline();
            }
            if (onCompletion != null) {
                // With no handler the completion action runs inline on the thread that applied the
                // edit; media3 rejects a handler and action pair where only one of them is null.
                if (handler != null) {
                    handler.post(onCompletion);
                } else {
                    onCompletion.run();
                }
            }
        };
        if (isPrepared()) {
            // Once prepared, the edit runs only when the source thread reaches it, so getSize and
            // getMediaSource called right after an edit still see the old list; media3 updates its
            // public list at once on the calling thread.
            runOnSourceThread(task);
        } else {
            task.run();
        }
    }

    public void addMediaSource(MediaSource mediaSource) {
        addMediaSource(getSize(), mediaSource);
    }

    public void addMediaSource(int index, MediaSource mediaSource) {
        addMediaSource(index, mediaSource, null, null);
    }

    public void addMediaSource(int index, MediaSource mediaSource, @Nullable Handler handler,
            @Nullable Runnable onCompletionAction) {
        Holder holder = new Holder(mediaSource);
        edit(() -> {
            // An index past the end appends here, while media3's list insertion throws
            // IndexOutOfBoundsException.
            holders.add(Math.min(index, holders.size()), holder);
            maybePrepareEagerly(holder);
        }, handler, onCompletionAction);
    }

    public void addMediaSources(Collection<MediaSource> mediaSources) {
        List<Holder> added = new ArrayList<>();
        for (MediaSource source : mediaSources) {
            added.add(new Holder(source));
        }
        edit(() -> {
            holders.addAll(added);
            for (Holder holder : added) {
                maybePrepareEagerly(holder);
            }
        }, null, null);
    }

    public void removeMediaSource(int index) {
        edit(() -> {
            // An out-of-range index is ignored here, where media3's range removal throws.
            if (index < holders.size()) {
                Holder holder = holders.remove(index);
                holder.removed = true;
                maybeReleaseChild(holder);
            }
        }, null, null);
    }

    public void moveMediaSource(int currentIndex, int newIndex) {
        edit(() -> {
            if (currentIndex < holders.size() && newIndex < holders.size()) {
                holders.add(newIndex, holders.remove(currentIndex));
            }
        }, null, null);
    }

    public void clear() {
        edit(() -> {
            for (Holder holder : holders) {
                holder.removed = true;
                maybeReleaseChild(holder);
            }
            holders.clear();
        }, null, null);
    }

    public int getSize() {
        synchronized (holders) {
            return holders.size();
        }
    }

    public MediaSource getMediaSource(int index) {
        synchronized (holders) {
            return holders.get(index).mediaSource;
        }
    }

    /** Fork addition: prepares the source at the index now, or as soon as the playlist is prepared (to preload it). */
    public void prepareMediaSource(int index) {
        edit(() -> {
            if (index < holders.size()) {
                holders.get(index).prepareRequested = true;
                prepareHolder(holders.get(index));
            }
        }, null, null);
    }

    // Source.

    @Override
    public MediaItem getMediaItem() {
        return PLACEHOLDER_ITEM;
    }

    @Nullable
    @Override
    public Timeline getInitialTimeline() {
        synchronized (holders) {
            return new PlaylistTimeline(new ArrayList<>(holders));
        }
    }

    @Override
    public boolean isSingleWindow() {
        return false;
    }

    @Override
    protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
        super.prepareSourceInternal(mediaTransferListener);
        synchronized (holders) {
            for (Holder holder : holders) {
                maybePrepareEagerly(holder);
            }
        }
        publishTimeline();
    }

    @Override
    protected void releaseSourceInternal() {
        super.releaseSourceInternal();
        synchronized (holders) {
            for (Holder holder : holders) {
                holder.childPrepared = false;
                holder.timeline = null;
                holder.pendingPeriods.clear();
                holder.activePeriods = 0;
            }
        }
        periodHolders.clear();
    }

    private void maybePrepareEagerly(Holder holder) {
        if ((!useLazyPreparation || holder.prepareRequested) && isPrepared()) {
            prepareHolder(holder);
        }
    }

    private void prepareHolder(Holder holder) {
        if (!holder.childPrepared && !holder.removed && isPrepared()) {
            holder.childPrepared = true;
            prepareChildSource(holder, holder.mediaSource);
        }
    }

    private void maybeReleaseChild(Holder holder) {
        if (holder.removed && holder.activePeriods == 0 && holder.childPrepared) {
            holder.childPrepared = false;
            releaseChildSource(holder);
        }
    }

    @Override
    protected void onChildSourceInfoRefreshed(@Nullable Holder holder, MediaSource mediaSource, Timeline newTimeline) {
        if (holder == null) {
            return;
        }
        holder.timeline = newTimeline;
        if (!newTimeline.isEmpty()) {
            Timeline.Window window = newTimeline.getWindow(0, new Timeline.Window());
            long defaultPeriodPositionUs = window.defaultPositionUs == C.TIME_UNSET ? C.TIME_UNSET
                    : window.defaultPositionUs + window.positionInFirstPeriodUs;
            for (MaskingMediaPeriod pending : new ArrayList<>(holder.pendingPeriods)) {
                Object childUid = newTimeline.getUidOfPeriod(0);
                if (pending.getPreparePositionUs() == 0 && defaultPeriodPositionUs != C.TIME_UNSET) {
                    pending.overridePreparePositionUs(defaultPeriodPositionUs);
                }
                pending.createPeriod(new MediaPeriodId(childUid, pending.id.windowSequenceNumber));
            }
            holder.pendingPeriods.clear();
        }
        if (!holder.removed) {
            publishTimeline();
        }
    }

    @Override
    protected int getWindowIndexForChildWindowIndex(@Nullable Holder holder, int windowIndex) {
        int first = 0;
        synchronized (holders) {
            for (Holder entry : holders) {
                if (entry == holder) {
                    return first + windowIndex;
                }
                first += windowCountOf(entry);
            }
        }
        return windowIndex;
    }

    private void publishTimeline() {
        List<Holder> snapshot;
        synchronized (holders) {
            snapshot = new ArrayList<>(holders);
        }
        refreshSourceInfo(new PlaylistTimeline(snapshot));
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        @SuppressWarnings("unchecked")
        Pair<Object, Object> uid = (Pair<Object, Object>) id.periodUid;
        Holder holder = null;
        synchronized (holders) {
            for (Holder entry : holders) {
                if (entry.uid.equals(uid.first)) {
                    holder = entry;
                    break;
                }
            }
        }
        if (holder == null) {
            throw new IllegalStateException("Unknown period " + id.periodUid);
        }
        prepareHolder(holder);
        MaskingMediaPeriod period = new MaskingMediaPeriod(holder.mediaSource, new MediaPeriodId(uid.second,
                id.windowSequenceNumber), allocator, startPositionUs);
        holder.activePeriods++;
        periodHolders.put(period, holder);
        Object childUid = uid.second;
        if (childUid == FIRST_PERIOD_UID) {
            childUid = holder.timeline != null && !holder.timeline.isEmpty() ? holder.timeline.getUidOfPeriod(0) : null;
        }
        if (childUid != null) {
            period.createPeriod(new MediaPeriodId(childUid, id.windowSequenceNumber));
        } else {
            holder.pendingPeriods.add(period);
        }
        return period;
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        Holder holder = periodHolders.remove(mediaPeriod);
        MaskingMediaPeriod period = (MaskingMediaPeriod) mediaPeriod;
        period.releasePeriod();
        if (holder != null) {
            holder.pendingPeriods.remove(period);
            holder.activePeriods--;
            // Children are never disabled when their last period is released, and enableInternal
            // is inherited, so every prepared child is enabled; media3 skips enabling children in
            // enableInternal and disables each child that has no active periods.
            maybeReleaseChild(holder);
        }
    }

    private static int windowCountOf(Holder holder) {
        return holder.timeline != null && !holder.timeline.isEmpty() ? holder.timeline.getWindowCount() : 1;
    }

    /** The windows of all entries in order; an entry without a timeline is one placeholder window. */
    private static final class PlaylistTimeline extends Timeline {
        private final List<Holder> holders;
        private final int[] firstWindows;
        private final int[] firstPeriods;
        private final int windowCount;
        private final int periodCount;

        PlaylistTimeline(List<Holder> holders) {
            this.holders = holders;
            firstWindows = new int[holders.size()];
            firstPeriods = new int[holders.size()];
            int windows = 0;
            int periods = 0;
            for (int i = 0; i < holders.size(); i++) {
                firstWindows[i] = windows;
                firstPeriods[i] = periods;
                Timeline child = childOf(holders.get(i));
                windows += child == null ? 1 : child.getWindowCount();
                periods += child == null ? 1 : child.getPeriodCount();
            }
            windowCount = windows;
            periodCount = periods;
        }

        @Nullable
        private static Timeline childOf(Holder holder) {
            Timeline timeline = holder.timeline;
            return timeline != null && !timeline.isEmpty() ? timeline : null;
        }

        private int holderForWindow(int windowIndex) {
            int index = 0;
            while (index + 1 < firstWindows.length && firstWindows[index + 1] <= windowIndex) {
                index++;
            }
            return index;
        }

        private int holderForPeriod(int periodIndex) {
            int index = 0;
            while (index + 1 < firstPeriods.length && firstPeriods[index + 1] <= periodIndex) {
                index++;
            }
            return index;
        }

        @Override
        public int getWindowCount() {
            return windowCount;
        }

        @Override
        public Window getWindow(int windowIndex, Window window, long defaultPositionProjectionUs) {
            int h = holderForWindow(windowIndex);
            Holder holder = holders.get(h);
            Timeline child = childOf(holder);
            if (child == null) {
                window.set(holder.uid, holder.mediaSource.getMediaItem(), null, C.TIME_UNSET, C.TIME_UNSET,
                        C.TIME_UNSET, false, true, null, 0, C.TIME_UNSET, firstPeriods[h], firstPeriods[h], 0);
                window.isPlaceholder = true;
                return window;
            }
            child.getWindow(windowIndex - firstWindows[h], window, defaultPositionProjectionUs);
            window.uid = Pair.create(holder.uid, window.uid);
            window.firstPeriodIndex += firstPeriods[h];
            window.lastPeriodIndex += firstPeriods[h];
            return window;
        }

        @Override
        public int getPeriodCount() {
            return periodCount;
        }

        @Override
        public Period getPeriod(int periodIndex, Period period, boolean setIds) {
            int h = holderForPeriod(periodIndex);
            Holder holder = holders.get(h);
            Timeline child = childOf(holder);
            if (child == null) {
                return period.set(null, setIds ? Pair.create(holder.uid, FIRST_PERIOD_UID) : null, firstWindows[h],
                        C.TIME_UNSET, 0, com.branovex.media3.common.AdPlaybackState.NONE, true);
            }
            int childIndex = periodIndex - firstPeriods[h];
            child.getPeriod(childIndex, period, setIds);
            period.windowIndex += firstWindows[h];
            if (setIds) {
                period.uid = Pair.create(holder.uid, childIndex == 0 ? FIRST_PERIOD_UID : period.uid);
            }
            return period;
        }

        @Override
        public int getIndexOfPeriod(Object uid) {
            if (!(uid instanceof Pair)) {
                return C.INDEX_UNSET;
            }
            Pair<?, ?> pair = (Pair<?, ?>) uid;
            for (int h = 0; h < holders.size(); h++) {
                Holder holder = holders.get(h);
                if (!holder.uid.equals(pair.first)) {
                    continue;
                }
                if (pair.second == FIRST_PERIOD_UID) {
                    return firstPeriods[h];
                }
                Timeline child = childOf(holder);
                int childIndex = child == null ? C.INDEX_UNSET : child.getIndexOfPeriod(pair.second);
                return childIndex == C.INDEX_UNSET || childIndex == 0 ? C.INDEX_UNSET : firstPeriods[h] + childIndex;
            }
            return C.INDEX_UNSET;
        }

        @Override
        public Object getUidOfPeriod(int periodIndex) {
            int h = holderForPeriod(periodIndex);
            Holder holder = holders.get(h);
            Timeline child = childOf(holder);
            int childIndex = periodIndex - firstPeriods[h];
            return Pair.create(holder.uid, child == null || childIndex == 0 ? FIRST_PERIOD_UID : child.getUidOfPeriod(childIndex));
        }
    }
}
