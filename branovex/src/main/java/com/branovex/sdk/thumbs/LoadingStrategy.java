/*
 * Holds an ordered list of loading waves and a start delay, and lets callers walk thumbnails in
 * each wave's order. A caller iterates the strategy to get its waves, then asks each wave for an
 * iterator over a ThumbnailIndex, passing a LoadStrategyState. The state object keeps one
 * WaveState per wave, so when the same wave runs again over a new index it can carry on from where
 * it stopped, by matching image URIs between the previous index and the new one. TimeWave and
 * PercentageWave advance by a time step, StepWave by an index step, and EntriesIterator fans out
 * from a root position. Strategies are assembled with Builder, which validates each wave's
 * parameter.
 */
package com.branovex.sdk.thumbs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.util.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

/**
 * Loading strategy for loading thumbs.
 *
 * A loading strategy is a list of waves, each wave has a type and some
 * parameters indicating which thumbnails it selects.
 */
public class LoadingStrategy implements Iterable<LoadingStrategy.Wave> {
    /**
     * Log tag for the warnings raised when a wave cannot carry its position over from one index to
     * the next.
     */
    private static final String TAG = "LoadingStrategy";

    /**
     * Waves in the order they were added through the builder; iterator() hands them out in this
     * order.
     */
    @NonNull private final List<Wave> waves;
    /**
     * Copied from the builder; it keeps the builder's default unless loadStartDelayMs(long) was
     * called.
     */
    private final long loadStartDelayMs;

    /**
     * Iterator that returns the ThumbnailEntry instances of a list starting from the
     * root index and then alternating between entries on both sides of it, moving
     * further away from the root.
     */
    public static class EntriesIterator implements Iterator<ThumbnailEntry> {
        private final List<ThumbnailEntry> thumbnails;
        private final int rootIndex;
        /**
         * Position that the following next() call will return, or -1 once the walk is over.
         */
        private int next;

        /**
         * The root index is returned first without a range check, so a non-empty list needs a root
         * within [0, size). An empty list marks the iterator finished at once.
         */
        EntriesIterator(@NonNull List<ThumbnailEntry> entries, int rootThumbnailIndex) {
            thumbnails = entries;
            if (thumbnails.size() > 0) {
                rootIndex = rootThumbnailIndex;
                next = rootThumbnailIndex;
            } else {
                rootIndex = next = -1;
            }
        }

        @Override
        public boolean hasNext() {
            return next >= 0;
        }

        @Override
        public ThumbnailEntry next() {
            if (!hasNext())
                throw new NoSuchElementException();

            int current = next;
            // Reflects the current position across the root, e.g. root 2 and current 3 give 1, and
            // root 2 and current 1 give 3, bumped to 4 below. With size 5 and root 2 the order is
            // 2, 3, 1, 4, 0.
            int nextIndex = current + (rootIndex - current) * 2;
            // Positions at or right of the root move one further, so each right-hand step lands
            // one beyond the mirrored left-hand step and no index is visited twice.
            if (nextIndex >= rootIndex) // Else do left search first
                nextIndex += 1;
            // When one side of the root is used up, the walk continues one step at a time on the
            // other side. For example, root 4 in a list of 5 gives 4, 3, 2, 1, 0.
            if (nextIndex < 0)
                nextIndex = current + 1; // No left sub-tree, go right
            else if (nextIndex >= thumbnails.size())
                nextIndex = current - 1; // No right sub-tree, go left

            // Happens only when both sides are used up, which ends the walk after the current
            // entry is returned.
            if (nextIndex >= thumbnails.size() || nextIndex < 0)
                next = -1;  // Incorrect index
            else
                next = nextIndex;

            // The following position is computed before the entry is returned, so hasNext()
            // already reflects what comes after this entry.
            return thumbnails.get(current);
        }
    }

    /**
     * Describes a wave.
     */
    abstract static class Wave {
        /**
         * Builds an iterator to start going over the thumbnails of a ThumbnailIndex
         * @param thumbnailIndex The thumbnail index to use
         * @param loadStrategyState The state related to the current process
         * @return the iterator
         */
        @NonNull
        public Iterator<ThumbnailEntry> iterator(@NonNull ThumbnailIndex thumbnailIndex, @NonNull LoadStrategyState loadStrategyState) {
            // State is looked up per wave object, so repeated calls for the same wave and
            // LoadStrategyState share one WaveState, and with it the continuation data kept by the
            // subclass iterators.
            LoadStrategyState.WaveState waveState = loadStrategyState.getStateForWave(Wave.this);
            if (waveState == null) {
                // Initialize the state on first use
                waveState = new LoadStrategyState.WaveState();
                loadStrategyState.setStateForWave(Wave.this, waveState);
            }
            // The subclass gets the WaveState, which is never null, so its iterator can read and
            // update the data carried over from earlier runs.
            return getIterator(thumbnailIndex, waveState);
        }

        /**
         * Here the method is overridden from a subclass of Wave, for example
         * {@link TimeWave}
         * @param thumbnailIndex the index to iterate
         * @param waveState the state related to this wave
         * @return the iterator over the thumbnails selected by this wave
         */
        @NonNull
        protected abstract Iterator<ThumbnailEntry> getIterator(@NonNull ThumbnailIndex thumbnailIndex,
            @NonNull LoadStrategyState.WaveState waveState);

        /**
         * Iterator that starts at the index given by {@link #getFirstIndex(ThumbnailIndex)}
         * and continues with the indexes given by {@link #getNextIndex(ThumbnailIndex, int)}.
         * @param <T> the type of the wave state
         */
        protected abstract static class WaveIterator<T> implements Iterator<ThumbnailEntry> {
            @NonNull private final ThumbnailIndex thumbnails;
            @NonNull private final LoadStrategyState.WaveState waveState;
            /**
             * Null means the start position has not been resolved yet. A value below 0 means the
             * iteration is over. Otherwise it is the index the following next() returns.
             */
            @Nullable private Integer current;

            WaveIterator(@NonNull ThumbnailIndex thumbnailIndex, @NonNull LoadStrategyState.WaveState waveState) {
                this.thumbnails = thumbnailIndex;
                this.waveState = waveState;
            }

            /**
             * @return the last ThumbnailIndex seen before this one, could be null
             */
            @Nullable
            protected ThumbnailIndex getLastThumbnailIndex() {
                // Returns whatever the shared WaveState holds. The continuation logic in
                // subclasses treats a null or empty result as a fresh start.
                return waveState.lastIndex;
            }

            /**
             * @return get the wave state, initializing it if not already done.
             */
            @NonNull
            protected T getWaveState() {
                // The subclass state is created lazily and stored in the shared WaveState, so
                // later iterators of the same wave reuse it instead of starting over.
                if (waveState.state == null) {
                    waveState.state = initializeState();
                }
                // Unchecked cast. It holds as long as the shared WaveState is only ever filled by
                // initializeState of the same iterator type.
                return (T)waveState.state;
            }

            /**
             * Here we want to continue the iteration according to the previous thumbnails seen.
             * Subclasses will override this method to get the first index after the last entry seen.
             * @param newIndex the new index that is coming
             * @return index where to start of in the new index passed (-1 if none)
             */
            protected int getFirstIndex(@NonNull ThumbnailIndex newIndex) {
                return 0;
            }

            @Override
            public boolean hasNext() {
                maybeInitialize();
                // Calls maybeInitialize first, so the start index is resolved on whichever of
                // hasNext() or next() runs first.
                return current != null && current >= 0;
            }

            /**
             * Resolves the start position once. getFirstIndex runs only for a non-empty index and
             * may change the subclass state as a side effect.
             */
            private void maybeInitialize() {
                if (current == null) {
                    if (thumbnails.size() > 0) {
                        int firstIndex = getFirstIndex(thumbnails);
                        // A start index outside [0, size), including the -1 that subclasses return
                        // for a pending partial step, makes the iterator empty.
                        if (firstIndex >= 0 && firstIndex < thumbnails.size()) {
                            current = firstIndex;
                        } else {
                            current = -1;
                        }
                    } else {
                        current = -1;
                    }
                }
            }

            @Override
            public ThumbnailEntry next() {
                maybeInitialize();
                if (!hasNext())
                    throw new NoSuchElementException();

                // The current position is copied before getNextIndex replaces it, because
                // getNextIndex sees the index being returned and computes its successor from it.
                int cur = current;
                current = getNextIndex(thumbnails, current);
                return thumbnails.getByIndex(cur);
            }

            /**
             * Here subclasses will initialize the wave state the first time we process a thumbnail index
             * @return the new wave state
             */
            @NonNull
            protected abstract T initializeState();

            /**
             * Returns the next index to process after @currentIndex
             * @param thumbnails the thumbnail index
             * @param currentIndex the current thumbnail index
             * @return the index to continue the iteration with (-1 if none)
             */
            protected abstract int getNextIndex(@NonNull ThumbnailIndex thumbnails, int currentIndex);
        }
    }

    /**
     * Wave that loads thumbnails from first to last with an increment of 'timeUs'
     * between thumbnails.
     */
    static class TimeWave extends Wave {
        /**
         * Step in microseconds. The builder only accepts non-negative times, so this value is
         * never below zero when built that way.
         */
        private final long timeUs;

        public TimeWave(int time, TimeUnit timeUnit) {
            // The int amount is widened to a microsecond count through TimeUnit, e.g. 5 SECONDS
            // becomes 5000000.
            this.timeUs = timeUnit.toMicros(time);
        }

        @NonNull
        @Override
        protected Iterator<ThumbnailEntry> getIterator(@NonNull ThumbnailIndex thumbnailIndex, @NonNull LoadStrategyState.WaveState waveState) {
            return new TimeIterator(thumbnailIndex, timeUs, waveState);
        }

        @NonNull
        @Override
        public String toString() {
            return "TimeWave{" +
                "timeUs=" + timeUs +
                '}';
        }

        /**
         * Takes a wave time and returns thumbnails in a range of the index
         */
        private static class TimeIterator extends WaveIterator<TimeIterator.State> {
            /**
             * Time distance between loaded thumbnails. PercentageWave computes it from the index
             * duration.
             */
            private final long timeStepUs;

            private static final class State {
                /** Timestamp of the last thumbnail the wave continued from. */
                long lastTime = 0;
                /**
                 * Part of the time step already covered in a previous index.
                 * If zero a step is not pending, if non-zero the iteration
                 * does not continue in the new index.
                 */
                long partialTime = 0;
            }

            /**
             * Look for an entry in the @newIndex that has matching one in the @oldIndex
             * @param oldIndex the old index
             * @param timeUs the timestamp of the entry to match in the old index
             * @param newIndex the new index where the iteration is being carried on
             * @return the timestamp of the matching element (-1 if not found)
             */
            long findMatchingEntry(@Nullable ThumbnailIndex oldIndex, long timeUs, @NonNull ThumbnailIndex newIndex) {
                // A missing or empty index on either side means no continuity can be found, and
                // the caller treats -1 as no match.
                if (oldIndex == null || oldIndex.size() == 0 || newIndex.size() == 0) {
                    return -1;
                }
                // Takes the entry at the given time in the old index, then looks for an entry in
                // the new index with an equal image URI.
                ThumbnailEntry entry = oldIndex.get(timeUs, 0, false, 0);
                if (entry != null && entry.imageUri != null) {
                    // Linear scan. The first URI match wins and its timestamp, in the new index's
                    // timeline, is returned.
                    for (int i = 0; i < newIndex.size(); i++) {
                        ThumbnailEntry newEntry = newIndex.getByIndex(i);
                        if (newEntry != null && entry.imageUri.equals(newEntry.imageUri)) {
                            return newEntry.timestampUs;
                        }
                    }
                }
                return -1;
            }

            @Override
            protected int getFirstIndex(@NonNull ThumbnailIndex thumbnailIndex) {
                ThumbnailIndex lastThumbnailIndex = getLastThumbnailIndex();
                // Without a previously seen index, the wave starts at index 0.
                if (lastThumbnailIndex == null || lastThumbnailIndex.size() == 0)
                    return super.getFirstIndex(thumbnailIndex);

                State state = getWaveState();
                // Strategy is just the following:
                // - check if there's one thumbnail in the new index having the same URI of the last thumbnail loaded in the old index
                // - if yes, then use it as next time
                // - if not then try to find a suitable one by using the partial step and looking the approx thumbnail
                long newTime = findMatchingEntry(lastThumbnailIndex, state.lastTime, thumbnailIndex);
                // The timestamp of the old index's last entry marks how far the old index reached,
                // and decides whether the next step would have fallen inside it.
                ThumbnailEntry lastOldEntry = lastThumbnailIndex.getByIndex(lastThumbnailIndex.size() - 1);

                // No entry in the new index shares the URI of the last position, so the position
                // is moved forward by the remaining step inside the old index and matched again
                // from there.
                if (newTime < 0) {
                    long timeToNextThumb = (timeStepUs - state.partialTime);
                    // Example with a 10 s step, partialTime 0, lastTime 50 s and the old index
                    // ending at 55 s: 60 s is not below 55 s, so the else branch adds 5 s to
                    // partialTime and matches the entry at 55 s.
                    if (timeToNextThumb + (state.lastTime) < lastOldEntry.timestampUs) {
                        state.lastTime = findMatchingEntry(lastThumbnailIndex, timeToNextThumb + state.lastTime, thumbnailIndex);
                        if (state.lastTime < 0) {
                            // When continuity is lost, both fields are reset, and the lookup below
                            // then starts from time 0 of the new index.
                            Log.w(TAG, "No thumbnail state continuity!");
                            state.lastTime = 0;
                            state.partialTime = 0;
                        } else {
                            state.partialTime = 0;
                        }
                    } else {
                        // Move partial wave thumbnail
                        state.partialTime += lastOldEntry.timestampUs - state.lastTime;
                        // Matches the old index's end position in the new index. partialTime stays
                        // non-zero, so this index yields no thumbnails for this wave.
                        long timeInNewIndex = findMatchingEntry(lastThumbnailIndex, state.partialTime + state.lastTime, thumbnailIndex);
                        if (timeInNewIndex < 0) {
                            Log.w(TAG, "No thumbnail state continuity!");
                            state.lastTime = 0;
                            state.partialTime = 0;
                        } else {
                            state.lastTime = timeInNewIndex;
                        }
                    }
                } else {
                    // In the direct URI match, partialTime is left as it was, so a step still
                    // pending from earlier keeps the wave silent here too.
                    state.lastTime = newTime;
                }

                // A pending partial step returns -1, which maybeInitialize turns into an empty
                // iteration. Otherwise the wave resumes at the new index's thumbnail for lastTime.
                if (state.partialTime != 0)
                    return -1;
                else
                    return thumbnailIndex.getThumbnailIndex(state.lastTime, 0);
            }

            public TimeIterator(@NonNull ThumbnailIndex thumbnails, long timeStepUs, @NonNull LoadStrategyState.WaveState waveState) {
                super(thumbnails, waveState);
                this.timeStepUs = timeStepUs;
            }

            @NonNull
            @Override
            protected State initializeState() {
                // Both fields start at 0: no previous position and no pending step.
                State state = new State();
                state.partialTime = 0;
                state.lastTime = 0;
                return state;
            }

            @Override
            protected int getNextIndex(@NonNull ThumbnailIndex thumbnails, int currentIndex) {
                // The walk ends on an empty index or an index past the end.
                if (thumbnails.size() == 0 || currentIndex >= thumbnails.size())
                    return -1;
                // A zero step (a zero time, or a percentage of a short index) moves on by one
                // thumbnail, as the retry below would never move the target time.
                if (timeStepUs <= 0)
                    return currentIndex + 1 < thumbnails.size() ? currentIndex + 1 : -1;

                ThumbnailEntry currentThumbnail = thumbnails.getByIndex(currentIndex);
                long currentTime = currentThumbnail.timestampUs;
                int nextThumbnailIndex = -1;
                // The target is one step after the current thumbnail's own timestamp, not after
                // the time that was asked for, so gaps do not build up.
                long nextTime = currentTime + timeStepUs;
                while (nextThumbnailIndex == -1) {
                    int nextIndex = thumbnails.getThumbnailIndex(nextTime, 2);
                    if (nextIndex < thumbnails.size() && nextIndex >= 0) {
                        ThumbnailEntry nextEntry = thumbnails.getByIndex(nextIndex);
                        if (nextEntry == null) {
                            // No such entry
                            break;
                        }
                        // A lookup that lands on the current entry, or on one less than a full
                        // step away, is rejected. For example, if the target 10 s from an entry at
                        // 0 s lands on an entry at 8 s, the target moves to 20 s and the lookup
                        // runs again.
                        if (nextIndex == currentIndex || Math.abs(nextEntry.timestampUs - currentTime) < timeStepUs) {
                            // Not corresponding to intended step, try increasing next
                            if (nextIndex < thumbnails.size() - 1) {
                                // Retrying is allowed only while the lookup has not reached the
                                // last entry. Reaching it with no valid candidate ends the wave.
                                nextTime += timeStepUs;
                                continue;
                            } else
                                break;  // No more thumbs available
                        } else {
                            nextThumbnailIndex = nextIndex;
                        }
                    } else {
                        break;
                    }
                }
                // Stays -1 when no entry meets the step, ending the iteration after the current
                // thumbnail.
                return nextThumbnailIndex;
            }
        }

    }

    /**
     * Wave that looks for thumbnails with a given percentage of the total video duration.
     */
    static class PercentageWave extends Wave {
        /**
         * Fraction of the index's time span. The builder keeps it within [0, 1].
         */
        private final float percentageIncrement;

        PercentageWave(float percentageIncrement) {
            this.percentageIncrement = percentageIncrement;
        }

        @NonNull
        @Override
        public String toString() {
            return "PercentageWave{" +
                "percentageIncrement=" + percentageIncrement +
                '}';
        }

        @NonNull
        @Override
        protected Iterator<ThumbnailEntry> getIterator(@NonNull ThumbnailIndex thumbnailIndex, @NonNull LoadStrategyState.WaveState loadStrategyState) {
            // The step is recomputed from each index given. With entries from 0 s to 600 s and
            // 0.1, TimeIterator walks in 60 s steps. An empty index gives a step of 0, but its
            // iterator is empty anyway.
            long time = 0;
            if (thumbnailIndex.size() > 0) {
                ThumbnailEntry first = thumbnailIndex.getByIndex(0);
                ThumbnailEntry last = thumbnailIndex.getByIndex(thumbnailIndex.size() - 1);
                long duration = last.timestampUs - first.timestampUs;
                time = (long)(duration * percentageIncrement);
            }
            // Reuses the time-based iterator together with this wave's own WaveState, so
            // continuity across indexes works the same way as for TimeWave.
            return new TimeWave.TimeIterator(thumbnailIndex, time, loadStrategyState);
        }
    }

    /**
     * Wave that loads every 'step'-th thumbnail of the index.
     */
    static class StepWave extends Wave {
        /**
         * Distance in positions between loaded thumbnails. The builder requires at least 1.
         */
        private final int step;

        @NonNull
        @Override
        protected Iterator<ThumbnailEntry> getIterator(@NonNull ThumbnailIndex thumbnailIndex, @NonNull LoadStrategyState.WaveState loadStrategyState) {
            return new StepIterator(thumbnailIndex, step, loadStrategyState);
        }

        @NonNull
        @Override
        public String toString() {
            return "StepWave{" +
                "step=" + step +
                '}';
        }

        StepWave(int step) {
            this.step = step;
        }

        private static class StepIterator extends WaveIterator<StepIterator.State> {
            /**
             * Index distance added in getNextIndex.
             */
            private final int step;

            private static final class State {
                /** Index of the last thumbnail the wave continued from. */
                int lastIndex = 0;
                /**
                 * Part of the step already covered in a previous index.
                 * If zero a step is not pending, if non-zero the iteration
                 * does not continue in the new index.
                 */
                int partialStep = 0;
            }

            /**
             * Look for an entry in the @newIndex that has matching one in the @oldIndex
             * @param oldIndex the old index
             * @param index the index of the entry to match in the old index
             * @param newIndex the new index where the iteration is being carried on
             * @return the index of the matching element (-1 if not found)
             */
            int findMatchingEntry(@Nullable ThumbnailIndex oldIndex, int index, @NonNull ThumbnailIndex newIndex) {
                // Like the time variant, but it works on positions and returns the position of the
                // match in the new index, not a timestamp.
                if (oldIndex == null || oldIndex.size() == 0 || newIndex.size() == 0) {
                    return -1;
                }
                // A position outside the old index cannot be matched, which covers steps that run
                // past its end.
                if (index < 0 || index >= oldIndex.size())
                    return -1;

                ThumbnailEntry entry = oldIndex.getByIndex(index);
                if (entry != null && entry.imageUri != null) {
                    // The first entry in the new index with the same image URI gives the result.
                    for (int i = 0; i < newIndex.size(); i++) {
                        ThumbnailEntry newEntry = newIndex.getByIndex(i);
                        if (newEntry != null && entry.imageUri.equals(newEntry.imageUri)) {
                            return i;
                        }
                    }
                }
                return -1;
            }

            public StepIterator(@NonNull ThumbnailIndex thumbnails, int step, @NonNull LoadStrategyState.WaveState waveState) {
                super(thumbnails, waveState);
                this.step = step;
            }

            @Override
            protected int getFirstIndex(@NonNull ThumbnailIndex thumbnailIndex) {
                ThumbnailIndex lastThumbnailIndex = getLastThumbnailIndex();
                if (lastThumbnailIndex == null || lastThumbnailIndex.size() == 0)
                    return super.getFirstIndex(thumbnailIndex);

                State state = getWaveState();
                // Strategy is just the following:
                // - check if there's one thumbnail in the new index having the same URI of the last thumbnail loaded in the old index
                // - if yes, then use it as next index
                // - if not then try to find a suitable one by using the partial step and looking the approx thumbnail
                int newIndex = findMatchingEntry(lastThumbnailIndex, state.lastIndex, thumbnailIndex);

                // With no URI match, the position moves on by the remaining step within the old
                // index. For example, with step 3, lastIndex 2, partialStep 0 and an old size of
                // 10, old entry 5 is matched in the new index.
                if (newIndex < 0) {
                    int stepToNextThumb = (step - state.partialStep);
                    if (stepToNextThumb + (state.lastIndex) < lastThumbnailIndex.size()) {
                        state.lastIndex = findMatchingEntry(lastThumbnailIndex, stepToNextThumb + state.lastIndex, thumbnailIndex);
                        if (state.lastIndex < 0) {
                            Log.w(TAG, "No thumbnail state continuity!");
                            state.lastIndex = 0;
                            state.partialStep = 0;
                        } else {
                            state.partialStep = 0;
                        }
                    } else {
                        // Move partial wave thumbnail
                        state.partialStep += lastThumbnailIndex.size() - 1 - state.lastIndex;
                        // The summed position is matched in the new index. Because partialStep is
                        // now non-zero, the wave yields nothing for this index.
                        int indexInNewIndex = findMatchingEntry(lastThumbnailIndex, state.partialStep + state.lastIndex, thumbnailIndex);
                        if (indexInNewIndex < 0) {
                            Log.w(TAG, "No thumbnail state continuity!");
                            state.lastIndex = 0;
                            state.partialStep = 0;
                        } else {
                            state.lastIndex = indexInNewIndex;
                        }
                    }
                } else {
                    state.lastIndex = newIndex;
                }

                // As in TimeIterator, -1 makes the iteration empty, and 0 or more resumes at that
                // position of the new index.
                if (state.partialStep != 0)
                    return -1;
                else
                    return state.lastIndex;
            }

            @NonNull
            @Override
            protected State initializeState() {
                // Starts at position 0 with no pending step.
                State state = new State();
                state.lastIndex = 0;
                state.partialStep = 0;
                return state;
            }

            @Override
            protected int getNextIndex(@NonNull ThumbnailIndex thumbnails, int currentIndex) {
                // A sum that overflows int turns negative and is rejected by the >= 0 check, so
                // the walk simply ends.
                int nextIndex = currentIndex + step;
                if (nextIndex < thumbnails.size() && nextIndex >= 0)
                    return nextIndex;
                else
                    return -1;
            }
        }
    }

    /**
     * The strategy keeps the builder's own list rather than a copy, so waves added to that builder
     * after get() also appear in strategies it already built.
     */
    private LoadingStrategy(Builder builder) {
        this.waves = builder.waves;
        this.loadStartDelayMs = builder.loadStartDelayMs;
    }

    /**
     * Returns the builder value unchanged. This class never reads it itself.
     */
    public long getLoadStartDelayMs() {
        return loadStartDelayMs;
    }

    @NonNull
    @Override
    public Iterator<Wave> iterator() {
        // The waves come out in the order they were added, and the same wave objects are handed
        // out on every call. This matters because wave state is kept per wave object.
        return waves.iterator();
    }

    /**
     * Builder for a {@link LoadingStrategy}.
     */
    public static final class Builder {
        /**
         * LinkedList holding the waves in the order they were added.
         */
        final List<Wave> waves;
        long loadStartDelayMs;

        /** Creates an instance with empty data. */
        public Builder() {
            this.waves = new LinkedList<>();
            // Default delay used until loadStartDelayMs(long) is called.
            this.loadStartDelayMs = C.TIME_UNSET;
        }

        /** Creates a new builder with a prefilled data from other instance */
        public Builder(@Nullable LoadingStrategy loadingStrategy) {
            // Starts from the defaults, so passing null behaves like the no-argument constructor.
            this();
            if (loadingStrategy != null) {
                // Copies the list of wave references. The new builder's list is separate, but the
                // Wave objects are shared with the source strategy.
                this.waves.addAll(loadingStrategy.waves);
                this.loadStartDelayMs = loadingStrategy.loadStartDelayMs;
            }
        }

        /**
         * Adds a time wave that will load thumbnails identified
         * by an increment of 'time' between thumbnails.
         * @param time the time distance from which thumbnails will be loaded
         * @param timeUnit the time unit used for the increment time
         * @return this builder
         */
        public Builder addTimeWave(int time, @NonNull TimeUnit timeUnit) {
            // Zero passes this check, and values up to Integer.MAX_VALUE are accepted before
            // conversion to microseconds.
            if (time < 0)
                throw new IllegalArgumentException("Time must be >= 0");
            waves.add(new TimeWave(time, timeUnit));
            return this;
        }

        /**
         * Adds a percentage wave that will load thumbnails identified
         * by an increment of 'percentage' of the duration between thumbnails.
         * @param percentage the percentage time distance from which thumbnails will be loaded
         * @return this builder
         */
        public Builder addPercentageWave(float percentage) {
            // Both ends are inclusive, so 0.0 and 1.0 are accepted.
            if (percentage < 0.0 || percentage > 1.0)
                throw new IllegalArgumentException("Percentage must be in the range [0, 1]");
            waves.add(new PercentageWave(percentage));
            return this;
        }

        /**
         * Set the step wave parameters so it will load thumbnails identified
         * by an increment of 'step' between thumbnails at
         * each wave
         * @param step the step distance from which thumbnails will be loaded
         * @return this builder
         */
        public Builder addStepWave(int step) {
            // A step of at least 1 makes each getNextIndex call move forward by at least one
            // position.
            if (step < 1)
                throw new IllegalArgumentException("Step must be >= 1");
            waves.add(new StepWave(step));
            return this;
        }

        /**
         * Any value is stored as given, without validation.
         */
        public Builder loadStartDelayMs(long loadStartDelayMs) {
            this.loadStartDelayMs = loadStartDelayMs;
            return this;
        }

        /**
         * Each call builds a new strategy that shares this builder's wave list.
         */
        public LoadingStrategy get() {
            return new LoadingStrategy(this);
        }
    }
}
