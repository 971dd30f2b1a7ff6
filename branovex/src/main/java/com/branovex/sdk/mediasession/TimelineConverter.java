/*
 * Adapts timelines from the com.branovex.media3.common package into androidx Media3 Timeline
 * objects. toMedia3Timeline wraps a source timeline in an anonymous view that forwards counts and
 * uid lookups directly. It converts each window or period only when a caller asks for an index,
 * through toMedia3Window and toMedia3Period, so nothing is copied up front.
 */
package com.branovex.sdk.mediasession;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.media3.common.Timeline;

@SuppressLint("UnsafeOptInUsageError")
final class TimelineConverter {

    /**
     * Copies only the default position, duration, first and last period indices and the dynamic,
     * seekable and placeholder flags; every other field keeps the value of a newly constructed Window.
     */
    @NonNull
    public static Timeline.Window toMedia3Window(@NonNull com.branovex.media3.common.Timeline.Window window) {
        return toMedia3Window(window, new Timeline.Window());
    }

    @NonNull
    private static Timeline.Window toMedia3Window(@NonNull com.branovex.media3.common.Timeline.Window window, @NonNull Timeline.Window media3Window) {

        media3Window.defaultPositionUs = window.getDefaultPositionUs();
        media3Window.durationUs = window.getDurationUs();
        media3Window.isDynamic = window.isDynamic;
        media3Window.isSeekable = window.isSeekable;
        media3Window.isPlaceholder = window.isPlaceholder;
        media3Window.firstPeriodIndex = window.firstPeriodIndex;
        media3Window.lastPeriodIndex = window.lastPeriodIndex;

        return media3Window;
    }

    /**
     * Copies duration, position in window, window index, id, uid and placeholder flag; the uid is
     * the same object reference, so it can be handed back to getIndexOfPeriod, which passes it
     * straight to the source timeline.
     */
    @NonNull
    public static Timeline.Period toMedia3Period(@NonNull com.branovex.media3.common.Timeline.Period period) {
        return toMedia3Period(period, new Timeline.Period());
    }

    @NonNull
    private static Timeline.Period toMedia3Period(@NonNull com.branovex.media3.common.Timeline.Period period, @NonNull Timeline.Period media3Period) {

        media3Period.durationUs = period.getDurationUs();
        media3Period.positionInWindowUs = period.getPositionInWindowUs();
        media3Period.windowIndex = period.windowIndex;
        media3Period.id = period.id;
        media3Period.uid = period.uid;
        media3Period.isPlaceholder = period.isPlaceholder;

        return media3Period;
    }

    @NonNull
    public static Timeline toMedia3Timeline(@NonNull com.branovex.media3.common.Timeline timeline) {
        return new Timeline() {
            @Override
            public int getWindowCount() {
                return timeline.getWindowCount();
            }

            @NonNull
            @Override
            public Window getWindow(int windowIndex, @NonNull Window window, long defaultPositionProjectionUs) {
                com.branovex.media3.common.Timeline.Window exo2Window = new com.branovex.media3.common.Timeline.Window();

                timeline.getWindow(windowIndex, exo2Window, defaultPositionProjectionUs);

                return toMedia3Window(exo2Window, window);
            }

            @Override
            public int getPeriodCount() {
                return timeline.getPeriodCount();
            }

            @NonNull
            @Override
            public Period getPeriod(int periodIndex, @NonNull Period period, boolean setIds) {
                com.branovex.media3.common.Timeline.Period exo2Period = new com.branovex.media3.common.Timeline.Period();

                timeline.getPeriod(periodIndex, exo2Period, setIds);

                return toMedia3Period(exo2Period, period);
            }

            @Override
            public int getIndexOfPeriod(@NonNull Object uid) {
                return timeline.getIndexOfPeriod(uid);
            }

            @NonNull
            @Override
            public Object getUidOfPeriod(int periodIndex) {
                return timeline.getUidOfPeriod(periodIndex);
            }
        };
    }
}
