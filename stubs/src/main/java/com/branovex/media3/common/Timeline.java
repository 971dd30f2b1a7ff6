/* Stand-in for the media3 fork's Timeline (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.common;

import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * The structure of what is being played: windows (what the user sees and seeks in) made of
 * periods (the pieces of media, e.g. DASH periods). Subclasses give the counts and fill the
 * Window and Period holders.
 */
public abstract class Timeline {

    /** A timeline with no windows and no periods. */
    public static final Timeline EMPTY = new Timeline() {
        @Override
        public int getWindowCount() {
            return 0;
        }

        @Override
        public Window getWindow(int windowIndex, Window window, long defaultPositionProjectionUs) {
            throw new IndexOutOfBoundsException();
        }

        @Override
        public int getPeriodCount() {
            return 0;
        }

        @Override
        public Period getPeriod(int periodIndex, Period period, boolean setIds) {
            throw new IndexOutOfBoundsException();
        }

        @Override
        public int getIndexOfPeriod(Object uid) {
            return C.INDEX_UNSET;
        }

        @Override
        public Object getUidOfPeriod(int periodIndex) {
            throw new IndexOutOfBoundsException();
        }
    };

    /** One window: its media item and manifest, time bounds and the periods it spans. */
    public static final class Window {

        /** Uid given to windows of a single-window timeline. */
        public static final Object SINGLE_WINDOW_UID = new Object();

        public Object uid = SINGLE_WINDOW_UID;
        public MediaItem mediaItem = MediaItem.EMPTY;
        /** The tag of the media item (its local configuration's tag), or null. */
        @Nullable public Object tag;
        @Nullable public Object manifest;
        public long presentationStartTimeMs = C.TIME_UNSET;
        public long windowStartTimeMs = C.TIME_UNSET;
        public long elapsedRealtimeEpochOffsetMs = C.TIME_UNSET;
        public boolean isSeekable;
        public boolean isDynamic;
        @Nullable public MediaItem.LiveConfiguration liveConfiguration;
        public boolean isPlaceholder;
        public long defaultPositionUs;
        public long durationUs = C.TIME_UNSET;
        public int firstPeriodIndex;
        public int lastPeriodIndex;
        public long positionInFirstPeriodUs;

        public Window() {
        }

        /** Sets every field and returns this window. */
        public Window set(Object uid, @Nullable MediaItem mediaItem, @Nullable Object manifest,
                long presentationStartTimeMs, long windowStartTimeMs,
                long elapsedRealtimeEpochOffsetMs, boolean isSeekable, boolean isDynamic,
                @Nullable MediaItem.LiveConfiguration liveConfiguration, long defaultPositionUs,
                long durationUs, int firstPeriodIndex, int lastPeriodIndex,
                long positionInFirstPeriodUs) {
            this.uid = uid;
            this.mediaItem = mediaItem != null ? mediaItem : MediaItem.EMPTY;
            this.tag = this.mediaItem.localConfiguration != null
                    ? this.mediaItem.localConfiguration.tag : null;
            this.manifest = manifest;
            this.presentationStartTimeMs = presentationStartTimeMs;
            this.windowStartTimeMs = windowStartTimeMs;
            this.elapsedRealtimeEpochOffsetMs = elapsedRealtimeEpochOffsetMs;
            this.isSeekable = isSeekable;
            this.isDynamic = isDynamic;
            this.liveConfiguration = liveConfiguration;
            this.defaultPositionUs = defaultPositionUs;
            this.durationUs = durationUs;
            this.firstPeriodIndex = firstPeriodIndex;
            this.lastPeriodIndex = lastPeriodIndex;
            this.positionInFirstPeriodUs = positionInFirstPeriodUs;
            this.isPlaceholder = false;
            return this;
        }

        public long getDefaultPositionMs() {
            return C.usToMs(defaultPositionUs);
        }

        public long getDefaultPositionUs() {
            return defaultPositionUs;
        }

        public long getDurationMs() {
            return C.usToMs(durationUs);
        }

        public long getDurationUs() {
            return durationUs;
        }

        public long getPositionInFirstPeriodMs() {
            return C.usToMs(positionInFirstPeriodUs);
        }

        public long getPositionInFirstPeriodUs() {
            return positionInFirstPeriodUs;
        }

        /** Wall-clock "now" of a live window: elapsedRealtime plus the epoch offset. */
        public long getCurrentUnixTimeMs() {
            return elapsedRealtimeEpochOffsetMs == C.TIME_UNSET ? System.currentTimeMillis()
                    : android.os.SystemClock.elapsedRealtime() + elapsedRealtimeEpochOffsetMs;
        }

        /** A live window is a dynamic one with live settings. */
        public boolean isLive() {
            return liveConfiguration != null;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            Window o = (Window) obj;
            return Objects.equals(uid, o.uid) && Objects.equals(mediaItem, o.mediaItem)
                    && Objects.equals(manifest, o.manifest)
                    && Objects.equals(liveConfiguration, o.liveConfiguration)
                    && presentationStartTimeMs == o.presentationStartTimeMs
                    && windowStartTimeMs == o.windowStartTimeMs
                    && elapsedRealtimeEpochOffsetMs == o.elapsedRealtimeEpochOffsetMs
                    && isSeekable == o.isSeekable && isDynamic == o.isDynamic
                    && isPlaceholder == o.isPlaceholder && defaultPositionUs == o.defaultPositionUs
                    && durationUs == o.durationUs && firstPeriodIndex == o.firstPeriodIndex
                    && lastPeriodIndex == o.lastPeriodIndex
                    && positionInFirstPeriodUs == o.positionInFirstPeriodUs;
        }

        @Override
        public int hashCode() {
            return Objects.hash(uid, mediaItem, manifest, windowStartTimeMs, isSeekable, isDynamic,
                    durationUs, firstPeriodIndex, lastPeriodIndex, positionInFirstPeriodUs);
        }
    }

    /** One period: its window, duration, offset in the window and ad structure. */
    public static final class Period {

        @Nullable public Object id;
        @Nullable public Object uid;
        public int windowIndex;
        public long durationUs = C.TIME_UNSET;
        public long positionInWindowUs;
        public boolean isPlaceholder;
        public AdPlaybackState adPlaybackState = AdPlaybackState.NONE;

        public Period() {
        }

        /** Sets every field (no ads) and returns this period. */
        public Period set(@Nullable Object id, @Nullable Object uid, int windowIndex, long durationUs,
                long positionInWindowUs) {
            return set(id, uid, windowIndex, durationUs, positionInWindowUs, AdPlaybackState.NONE,
                    false);
        }

        /** Sets every field and returns this period. */
        public Period set(@Nullable Object id, @Nullable Object uid, int windowIndex, long durationUs,
                long positionInWindowUs, AdPlaybackState adPlaybackState, boolean isPlaceholder) {
            this.id = id;
            this.uid = uid;
            this.windowIndex = windowIndex;
            this.durationUs = durationUs;
            this.positionInWindowUs = positionInWindowUs;
            this.adPlaybackState = adPlaybackState;
            this.isPlaceholder = isPlaceholder;
            return this;
        }

        public long getDurationMs() {
            return C.usToMs(durationUs);
        }

        public long getDurationUs() {
            return durationUs;
        }

        public long getPositionInWindowMs() {
            return C.usToMs(positionInWindowUs);
        }

        public long getPositionInWindowUs() {
            return positionInWindowUs;
        }

        public int getAdGroupCount() {
            return adPlaybackState.adGroupCount;
        }

        public AdPlaybackState.AdGroup getAdGroup(int adGroupIndex) {
            return adPlaybackState.getAdGroup(adGroupIndex);
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            Period o = (Period) obj;
            return Objects.equals(id, o.id) && Objects.equals(uid, o.uid)
                    && windowIndex == o.windowIndex && durationUs == o.durationUs
                    && positionInWindowUs == o.positionInWindowUs && isPlaceholder == o.isPlaceholder
                    && Objects.equals(adPlaybackState, o.adPlaybackState);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, uid, windowIndex, durationUs, positionInWindowUs, isPlaceholder);
        }
    }

    protected Timeline() {
    }

    public final boolean isEmpty() {
        return getWindowCount() == 0;
    }

    public abstract int getWindowCount();

    /** Fills {@code window} for the index; the projection moves the default position forward. */
    public abstract Window getWindow(int windowIndex, Window window, long defaultPositionProjectionUs);

    public final Window getWindow(int windowIndex, Window window) {
        return getWindow(windowIndex, window, 0);
    }

    public abstract int getPeriodCount();

    /** Fills {@code period}; with {@code setIds} false the id and uid may be left null. */
    public abstract Period getPeriod(int periodIndex, Period period, boolean setIds);

    public final Period getPeriod(int periodIndex, Period period) {
        return getPeriod(periodIndex, period, false);
    }

    public Period getPeriodByUid(Object periodUid, Period period) {
        return getPeriod(getIndexOfPeriod(periodUid), period, true);
    }

    /** The index of the period with this uid, or C.INDEX_UNSET. */
    public abstract int getIndexOfPeriod(Object uid);

    public abstract Object getUidOfPeriod(int periodIndex);

    /** First window index (shuffling is not supported: the order is always the natural one). */
    public int getFirstWindowIndex(boolean shuffleModeEnabled) {
        return isEmpty() ? C.INDEX_UNSET : 0;
    }

    public int getLastWindowIndex(boolean shuffleModeEnabled) {
        return isEmpty() ? C.INDEX_UNSET : getWindowCount() - 1;
    }

    /** The next window in natural order (Player.REPEAT_MODE_* honoured), or C.INDEX_UNSET. */
    public int getNextWindowIndex(int windowIndex, int repeatMode, boolean shuffleModeEnabled) {
        if (repeatMode == Player.REPEAT_MODE_ONE) {
            return windowIndex;
        }
        // Any repeat mode other than ONE or ALL is handled here as OFF in this stub, while
        // media3's Timeline throws IllegalStateException for an unknown repeat mode.
        if (windowIndex == getLastWindowIndex(shuffleModeEnabled)) {
            return repeatMode == Player.REPEAT_MODE_ALL ? getFirstWindowIndex(shuffleModeEnabled)
                    : C.INDEX_UNSET;
        }
        return windowIndex + 1;
    }

    public int getPreviousWindowIndex(int windowIndex, int repeatMode, boolean shuffleModeEnabled) {
        if (repeatMode == Player.REPEAT_MODE_ONE) {
            return windowIndex;
        }
        // As in getNextWindowIndex, an unknown repeat mode acts as OFF here instead of throwing
        // IllegalStateException as media3 does.
        if (windowIndex == getFirstWindowIndex(shuffleModeEnabled)) {
            return repeatMode == Player.REPEAT_MODE_ALL ? getLastWindowIndex(shuffleModeEnabled)
                    : C.INDEX_UNSET;
        }
        return windowIndex - 1;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Timeline)) {
            return false;
        }
        Timeline other = (Timeline) obj;
        if (other.getWindowCount() != getWindowCount() || other.getPeriodCount() != getPeriodCount()) {
            return false;
        }
        Window window = new Window();
        Window otherWindow = new Window();
        for (int i = 0; i < getWindowCount(); i++) {
            if (!getWindow(i, window).equals(other.getWindow(i, otherWindow))) {
                return false;
            }
        }
        Period period = new Period();
        Period otherPeriod = new Period();
        for (int i = 0; i < getPeriodCount(); i++) {
            if (!getPeriod(i, period, true).equals(other.getPeriod(i, otherPeriod, true))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        Window window = new Window();
        Period period = new Period();
        int result = 7;
        result = 31 * result + getWindowCount();
        for (int i = 0; i < getWindowCount(); i++) {
            result = 31 * result + getWindow(i, window).hashCode();
        }
        result = 31 * result + getPeriodCount();
        for (int i = 0; i < getPeriodCount(); i++) {
            result = 31 * result + getPeriod(i, period, true).hashCode();
        }
        return result;
    }
}
