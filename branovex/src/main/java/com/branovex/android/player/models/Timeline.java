/*
 * The SDK's own, immutable view of what the player has loaded: a list of windows (one per
 * playlist item or ad), each holding its periods and the PlayerConfig it was opened with. A
 * period carries its tracks, DASH descriptors and event streams, and HLS date ranges. The
 * timeline manager builds one from each media3 timeline; periods are numbered across all windows
 * in the same order as in the media3 timeline, so the player's current period index can be used
 * with getPeriod.
 */
package com.branovex.android.player.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.DashDescriptor;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.models.hls.HlsDateRange;
import com.branovex.android.player.models.mpd.EventStream;
import com.branovex.media3.common.C;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The timeline of the loaded content.
 */
public final class Timeline {

    /**
     * A timeline without windows.
     */
    @NonNull
    public static final Timeline EMPTY = new Builder().get();

    @NonNull
    private final List<Window> windows;
    @NonNull
    private final List<Period> periods;

    private Timeline(@NonNull List<Window> windows) {
        this.windows = Collections.unmodifiableList(new ArrayList<>(windows));
        List<Period> all = new ArrayList<>();
        for (Window window : windows) {
            all.addAll(window.periods);
        }
        this.periods = Collections.unmodifiableList(all);
    }

    public boolean isEmpty() {
        return windows.isEmpty();
    }

    @NonNull
    public List<Window> getWindows() {
        return windows;
    }

    /**
     * The window at the given index, or null when the index is out of range.
     */
    @Nullable
    public Window getWindow(int windowIndex) {
        return windowIndex >= 0 && windowIndex < windows.size() ? windows.get(windowIndex) : null;
    }

    /**
     * Number of periods over all windows.
     */
    public int getPeriodCount() {
        return periods.size();
    }

    /**
     * The period at the given index counted over all windows, or null when the index is out of
     * range.
     */
    @Nullable
    public Period getPeriod(int periodIndex) {
        return periodIndex >= 0 && periodIndex < periods.size() ? periods.get(periodIndex) : null;
    }

    public static final class Builder {
        @NonNull
        private final List<Window> windows = new ArrayList<>();

        public Builder() {
        }

        @NonNull
        public Builder addWindow(@NonNull Window window) {
            windows.add(window);
            return this;
        }

        @NonNull
        public Timeline get() {
            return new Timeline(windows);
        }
    }

    /**
     * One playable item of the timeline.
     */
    public static final class Window {
        private final long durationUs;
        private final boolean dynamic;
        private final long positionInFirstPeriodUs;
        private final long defaultPositionUs;
        private final long windowStartTimeMs;
        @Nullable
        private final PlayerConfig config;
        @NonNull
        private final List<Period> periods;

        private Window(@NonNull Builder builder) {
            this.durationUs = builder.durationUs;
            this.dynamic = builder.dynamic;
            this.positionInFirstPeriodUs = builder.positionInFirstPeriodUs;
            this.defaultPositionUs = builder.defaultPositionUs;
            this.windowStartTimeMs = builder.windowStartTimeMs;
            this.config = builder.config;
            this.periods = Collections.unmodifiableList(new ArrayList<>(builder.periods));
        }

        public long getDurationUs() {
            return durationUs;
        }

        /**
         * True for a window that may still change, as in a live stream.
         */
        public boolean isDynamic() {
            return dynamic;
        }

        public long getPositionInFirstPeriodUs() {
            return positionInFirstPeriodUs;
        }

        public long getDefaultPositionUs() {
            return defaultPositionUs;
        }

        /**
         * The wall-clock start time of the window in milliseconds, or C.TIME_UNSET when unknown.
         */
        public long getWindowStartTimeMs() {
            return windowStartTimeMs;
        }

        /**
         * The PlayerConfig this window was opened with.
         */
        @Nullable
        public PlayerConfig getConfig() {
            return config;
        }

        @NonNull
        public List<Period> getPeriods() {
            return periods;
        }

        public static final class Builder {
            private long durationUs = C.TIME_UNSET;
            private boolean dynamic;
            private long positionInFirstPeriodUs;
            private long defaultPositionUs;
            private long windowStartTimeMs = C.TIME_UNSET;
            @Nullable
            private PlayerConfig config;
            @NonNull
            private final List<Period> periods = new ArrayList<>();

            public Builder() {
            }

            @NonNull
            public Builder durationUs(long durationUs) {
                this.durationUs = durationUs;
                return this;
            }

            @NonNull
            public Builder dynamic(boolean dynamic) {
                this.dynamic = dynamic;
                return this;
            }

            @NonNull
            public Builder positionInFirstPeriodUs(long positionInFirstPeriodUs) {
                this.positionInFirstPeriodUs = positionInFirstPeriodUs;
                return this;
            }

            @NonNull
            public Builder defaultPositionUs(long defaultPositionUs) {
                this.defaultPositionUs = defaultPositionUs;
                return this;
            }

            @NonNull
            public Builder startTimeMs(long windowStartTimeMs) {
                this.windowStartTimeMs = windowStartTimeMs;
                return this;
            }

            @NonNull
            public Builder config(@Nullable PlayerConfig config) {
                this.config = config;
                return this;
            }

            @NonNull
            public Builder addPeriod(@NonNull Period period) {
                periods.add(period);
                return this;
            }

            @NonNull
            public Window get() {
                return new Window(this);
            }
        }
    }

    /**
     * One period of a window, with its tracks and timed metadata.
     */
    public static final class Period {
        @Nullable
        private final Object id;
        private final int windowIndex;
        private final long durationUs;
        private final long positionInWindowUs;
        @NonNull
        private final List<VideoTrack> videoTracks;
        @NonNull
        private final List<AudioTrack> audioTracks;
        @NonNull
        private final List<SubtitleTrack> subtitleTracks;
        @NonNull
        private final List<DashDescriptor> descriptors;
        @NonNull
        private final List<EventStream> eventStreams;
        @NonNull
        private final List<HlsDateRange> dateRanges;

        private Period(@NonNull Builder builder) {
            this.id = builder.id;
            this.windowIndex = builder.windowIndex;
            this.durationUs = builder.durationUs;
            this.positionInWindowUs = builder.positionInWindowUs;
            this.videoTracks = Collections.unmodifiableList(new ArrayList<>(builder.videoTracks));
            this.audioTracks = Collections.unmodifiableList(new ArrayList<>(builder.audioTracks));
            this.subtitleTracks = Collections.unmodifiableList(new ArrayList<>(builder.subtitleTracks));
            this.descriptors = Collections.unmodifiableList(new ArrayList<>(builder.descriptors));
            this.eventStreams = Collections.unmodifiableList(new ArrayList<>(builder.eventStreams));
            this.dateRanges = Collections.unmodifiableList(new ArrayList<>(builder.dateRanges));
        }

        /**
         * The id the media3 timeline gave the period.
         */
        @Nullable
        public Object getId() {
            return id;
        }

        public int getWindowIndex() {
            return windowIndex;
        }

        public long getDurationUs() {
            return durationUs;
        }

        /**
         * Start of the period relative to the start of its window.
         */
        public long getPositionInWindowUs() {
            return positionInWindowUs;
        }

        @NonNull
        public List<VideoTrack> getVideoTracks() {
            return videoTracks;
        }

        @NonNull
        public List<AudioTrack> getAudioTracks() {
            return audioTracks;
        }

        @NonNull
        public List<SubtitleTrack> getSubtitleTracks() {
            return subtitleTracks;
        }

        /**
         * DASH period descriptors (asset identifier, essential and supplemental properties).
         */
        @NonNull
        public List<DashDescriptor> getDescriptors() {
            return descriptors;
        }

        /**
         * DASH event streams of the period; empty for other manifests.
         */
        @NonNull
        public List<EventStream> getEventStreams() {
            return eventStreams;
        }

        /**
         * HLS date ranges of the media playlist; empty for other manifests.
         */
        @NonNull
        public List<HlsDateRange> getDateRanges() {
            return dateRanges;
        }

        public static final class Builder {
            @Nullable
            private Object id;
            private int windowIndex;
            private long durationUs = C.TIME_UNSET;
            private long positionInWindowUs;
            private final List<VideoTrack> videoTracks = new ArrayList<>();
            private final List<AudioTrack> audioTracks = new ArrayList<>();
            private final List<SubtitleTrack> subtitleTracks = new ArrayList<>();
            private final List<DashDescriptor> descriptors = new ArrayList<>();
            private final List<EventStream> eventStreams = new ArrayList<>();
            private final List<HlsDateRange> dateRanges = new ArrayList<>();

            public Builder() {
            }

            @NonNull
            public Builder id(@Nullable Object id) {
                this.id = id;
                return this;
            }

            @NonNull
            public Builder windowIndex(int windowIndex) {
                this.windowIndex = windowIndex;
                return this;
            }

            @NonNull
            public Builder durationUs(long durationUs) {
                this.durationUs = durationUs;
                return this;
            }

            @NonNull
            public Builder positionInWindowUs(long positionInWindowUs) {
                this.positionInWindowUs = positionInWindowUs;
                return this;
            }

            @NonNull
            public Builder addVideoTrack(@NonNull VideoTrack track) {
                videoTracks.add(track);
                return this;
            }

            @NonNull
            public Builder addAudioTrack(@NonNull AudioTrack track) {
                audioTracks.add(track);
                return this;
            }

            @NonNull
            public Builder addSubtitleTrack(@NonNull SubtitleTrack track) {
                subtitleTracks.add(track);
                return this;
            }

            @NonNull
            public Builder addDescriptors(@NonNull Collection<DashDescriptor> descriptors) {
                this.descriptors.addAll(descriptors);
                return this;
            }

            @NonNull
            public Builder addEventStreams(@NonNull Collection<EventStream> eventStreams) {
                this.eventStreams.addAll(eventStreams);
                return this;
            }

            @NonNull
            public Builder addDateRanges(@NonNull Collection<HlsDateRange> dateRanges) {
                this.dateRanges.addAll(dateRanges);
                return this;
            }

            @NonNull
            public Period get() {
                return new Period(this);
            }
        }
    }
}
