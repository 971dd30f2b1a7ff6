/* Stand-in for the media3 fork's SinglePeriodTimeline (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.source;

import androidx.annotation.Nullable;

import com.branovex.media3.common.AdPlaybackState;
import com.branovex.media3.common.C;
import com.branovex.media3.common.MediaItem;
import com.branovex.media3.common.Timeline;

/** A timeline of one window holding one period. */
public final class SinglePeriodTimeline extends Timeline {

    /** The uid of the single period (the same in every instance, so republishing keeps it). */
    private static final Object UID = new Object();

    private final long presentationStartTimeMs;
    private final long windowStartTimeMs;
    private final long elapsedRealtimeEpochOffsetMs;
    private final long periodDurationUs;
    private final long windowDurationUs;
    private final long windowPositionInPeriodUs;
    private final long windowDefaultStartPositionUs;
    private final boolean isSeekable;
    private final boolean isDynamic;
    private final boolean suppressPositionProjection;
    @Nullable private final Object manifest;
    private final MediaItem mediaItem;
    @Nullable private final MediaItem.LiveConfiguration liveConfiguration;
    private AdPlaybackState adPlaybackState = AdPlaybackState.NONE;

    public SinglePeriodTimeline(long durationUs, boolean isSeekable, boolean isDynamic, boolean isLive,
            @Nullable Object manifest, MediaItem mediaItem) {
        this(C.TIME_UNSET, C.TIME_UNSET, C.TIME_UNSET, durationUs, durationUs, 0, 0, isSeekable, isDynamic,
                false, manifest, mediaItem,
                isLive ? (mediaItem.liveConfiguration != null ? mediaItem.liveConfiguration : MediaItem.LiveConfiguration.UNSET) : null);
    }

    /** Older form taking a tag instead of a media item. */
    public SinglePeriodTimeline(long durationUs, boolean isSeekable, boolean isDynamic, boolean isLive,
            @Nullable Object manifest, @Nullable Object tag) {
        this(durationUs, isSeekable, isDynamic, isLive, manifest,
                new MediaItem.Builder().setMediaId("SinglePeriodTimeline").setTag(tag).build());
    }

    public SinglePeriodTimeline(long presentationStartTimeMs, long windowStartTimeMs,
            long elapsedRealtimeEpochOffsetMs, long periodDurationUs, long windowDurationUs,
            long windowPositionInPeriodUs, long windowDefaultStartPositionUs, boolean isSeekable,
            boolean isDynamic, boolean suppressPositionProjection, @Nullable Object manifest,
            MediaItem mediaItem, @Nullable MediaItem.LiveConfiguration liveConfiguration) {
        this.presentationStartTimeMs = presentationStartTimeMs;
        this.windowStartTimeMs = windowStartTimeMs;
        this.elapsedRealtimeEpochOffsetMs = elapsedRealtimeEpochOffsetMs;
        this.periodDurationUs = periodDurationUs;
        this.windowDurationUs = windowDurationUs;
        this.windowPositionInPeriodUs = windowPositionInPeriodUs;
        this.windowDefaultStartPositionUs = windowDefaultStartPositionUs;
        this.isSeekable = isSeekable;
        this.isDynamic = isDynamic;
        this.suppressPositionProjection = suppressPositionProjection;
        this.manifest = manifest;
        this.mediaItem = mediaItem;
        this.liveConfiguration = liveConfiguration;
    }

    @Override
    public int getWindowCount() {
        return 1;
    }

    @Override
    public Window getWindow(int windowIndex, Window window, long defaultPositionProjectionUs) {
        if (windowIndex != 0) {
            throw new IndexOutOfBoundsException();
        }
        long defaultPositionUs = windowDefaultStartPositionUs;
        if (isDynamic && !suppressPositionProjection && defaultPositionProjectionUs != 0) {
            if (windowDurationUs == C.TIME_UNSET) {
                defaultPositionUs = C.TIME_UNSET;
            } else {
                defaultPositionUs += defaultPositionProjectionUs;
                if (defaultPositionUs > windowDurationUs) {
                    defaultPositionUs = C.TIME_UNSET;
                }
            }
        }
        return window.set(Window.SINGLE_WINDOW_UID, mediaItem, manifest, presentationStartTimeMs,
                windowStartTimeMs, elapsedRealtimeEpochOffsetMs, isSeekable, isDynamic, liveConfiguration,
                defaultPositionUs, windowDurationUs, 0, 0, windowPositionInPeriodUs);
    }

    @Override
    public int getPeriodCount() {
        return 1;
    }

    @Override
    public Period getPeriod(int periodIndex, Period period, boolean setIds) {
        if (periodIndex != 0) {
            throw new IndexOutOfBoundsException();
        }
        // Media3's class always gives the period AdPlaybackState.NONE; here the period carries
        // whatever state was last set. Because that field is not final, a timeline that has
        // already been published reports new ad groups after setAdPlaybackState is called.
        return period.set(null, setIds ? UID : null, 0, periodDurationUs, -windowPositionInPeriodUs, adPlaybackState,
                false);
    }

    /** Gives the period ad groups (it has none otherwise). */
    public void setAdPlaybackState(AdPlaybackState adPlaybackState) {
        this.adPlaybackState = adPlaybackState;
    }

    @Override
    public int getIndexOfPeriod(Object uid) {
        return UID.equals(uid) ? 0 : C.INDEX_UNSET;
    }

    @Override
    public Object getUidOfPeriod(int periodIndex) {
        if (periodIndex != 0) {
            throw new IndexOutOfBoundsException();
        }
        return UID;
    }
}
