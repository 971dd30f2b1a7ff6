/* Stand-in for the media3 fork's ClippingMediaSource (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.source;

import com.branovex.media3.common.C;
import com.branovex.media3.common.Timeline;

/**
 * Plays a part of another source's (single) window: from startPositionUs to endPositionUs
 * (C.TIME_END_OF_SOURCE for the end). The clipped window starts at the clip start and its period
 * ends at the clip end, so playback ends there.
 */
public final class ClippingMediaSource extends WrappingMediaSource {

    private final long startUs;
    private final long endUs;

    public ClippingMediaSource(MediaSource mediaSource, long startPositionUs, long endPositionUs) {
        super(mediaSource);
        // Media3 rejects a negative start with an IllegalArgumentException; this stub clamps it to
        // 0.
        this.startUs = Math.max(0, startPositionUs);
        this.endUs = endPositionUs;
    }

    @Override
    protected void onChildSourceInfoRefreshed(Timeline newTimeline) {
        // Media3 throws an IllegalClippingException when the child timeline has other than one
        // period or the start lies past the end; this stub does neither check.
        refreshSourceInfo(newTimeline.isEmpty() ? newTimeline : new ClippedTimeline(newTimeline, startUs, endUs));
    }

    private static final class ClippedTimeline extends Timeline {
        private final Timeline child;
        private final long startUs;
        private final long endUs;

        ClippedTimeline(Timeline child, long startUs, long endUs) {
            this.child = child;
            this.startUs = startUs;
            this.endUs = endUs;
        }

        private long clippedEndUs(long childDurationUs) {
            if (endUs == C.TIME_END_OF_SOURCE || endUs == C.TIME_UNSET) {
                return childDurationUs;
            }
            return childDurationUs == C.TIME_UNSET ? endUs : Math.min(endUs, childDurationUs);
        }

        @Override
        public int getWindowCount() {
            return child.getWindowCount();
        }

        @Override
        public Window getWindow(int windowIndex, Window window, long defaultPositionProjectionUs) {
            child.getWindow(windowIndex, window, defaultPositionProjectionUs);
            if (windowIndex != 0) {
                return window;
            }
            long end = clippedEndUs(window.durationUs);
            window.durationUs = end == C.TIME_UNSET ? C.TIME_UNSET : Math.max(0, end - startUs);
            window.positionInFirstPeriodUs += startUs;
            if (window.defaultPositionUs != C.TIME_UNSET) {
                long position = Math.max(0, window.defaultPositionUs - startUs);
                window.defaultPositionUs = window.durationUs == C.TIME_UNSET ? position : Math.min(position, window.durationUs);
            }
            return window;
        }

        @Override
        public int getPeriodCount() {
            return child.getPeriodCount();
        }

        @Override
        public Period getPeriod(int periodIndex, Period period, boolean setIds) {
            child.getPeriod(periodIndex, period, setIds);
            if (periodIndex == 0) {
                Window window = child.getWindow(0, new Window());
                long end = clippedEndUs(window.durationUs);
                if (end != C.TIME_UNSET) {
                    period.durationUs = window.positionInFirstPeriodUs + end;
                }
                period.positionInWindowUs -= startUs;
            }
            return period;
        }

        @Override
        public int getIndexOfPeriod(Object uid) {
            return child.getIndexOfPeriod(uid);
        }

        @Override
        public Object getUidOfPeriod(int periodIndex) {
            return child.getUidOfPeriod(periodIndex);
        }
    }
}
