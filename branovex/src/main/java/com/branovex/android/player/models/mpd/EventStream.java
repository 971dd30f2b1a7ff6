/*
 * Immutable description of a DASH MPD event stream, put together through the nested Builder. The
 * builder collects the scheme id, value, timescale, presentation time offset, presentation times
 * and event messages. get() passes the builder's own lists to the private constructor. The getters
 * return read-only views of those lists, and id() joins scheme and value into the stream's key
 * within the MPD.
 */
package com.branovex.android.player.models.mpd;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Represents an EventStream in the DASH MPD specification
 */
public final class EventStream {
    private final String schemeIdUri;
    private final String value;
    private final long timescale;
    private final long presentationTimeOffset;

    /**
     * These lists are the builder's own lists, not copies, so anything added to the builder after
     * get() also shows up in this stream.
     */
    private final List<Long> presentationTimesUs;
    private final List<EventMessage> events;


    private EventStream(@NonNull String schemeIdUri, @NonNull String value, long timescale, long presentationTimeOffset, @NonNull List<Long> presentationTimesUs, @NonNull List<EventMessage> events) {
        this.schemeIdUri = schemeIdUri;
        this.value = value;
        this.timescale = timescale;
        this.presentationTimeOffset = presentationTimeOffset;
        this.presentationTimesUs = presentationTimesUs;
        this.events = events;
    }

    @NonNull
    public List<EventMessage> getEvents() {
        // Callers cannot modify the returned view, but it still follows later changes to the
        // backing list.
        return Collections.unmodifiableList(events);
    }

    @NonNull
    public List<Long> getPresentationTimesUs() {
        return Collections.unmodifiableList(presentationTimesUs);
    }

    @NonNull
    public String getSchemeIdUri() {
        return schemeIdUri;
    }

    @NonNull
    public String getValue() {
        return value;
    }

    public long getTimescale() {
        return timescale;
    }


    public long getPresentationTimeOffset() {
        return presentationTimeOffset;
    }

    /**
     * @return unique id of this EventStream within the MPD
     */
    @NonNull
    public String id() {
        // For example, a scheme of "urn:x" and a value of "1" give "urn:x/1".
        return schemeIdUri + "/" + value;
    }

    public static class Builder {
        @NonNull
        private final String schemeIdUri;
        @NonNull
        private final String value;
        /**
         * This stays 0 unless timescale() is called; the builder does no validation.
         */
        private long timescale;
        private long presentationTimeOffset;

        @NonNull
        private final List<Long> presentationTimesUs = new ArrayList<>();

        @NonNull
        private final List<EventMessage> events = new ArrayList<>();

        public Builder(@NonNull String schemeIdUri, @NonNull String value) {
            this.schemeIdUri = schemeIdUri;
            this.value = value;
        }

        @NonNull
        public Builder timescale(long timescale) {
            this.timescale = timescale;
            return this;
        }

        @NonNull
        public Builder presentationTimeOffset(long presentationTimeOffset) {
            this.presentationTimeOffset = presentationTimeOffset;
            return this;
        }

        @NonNull
        public Builder addPresentationTimesUs(@NonNull Collection<Long> presentationTimes) {
            // Times are appended in the collection's iteration order, and duplicates are kept.
            presentationTimesUs.addAll(presentationTimes);
            return this;
        }


        @NonNull
        public Builder addPresentationTimesUs(@NonNull Long[] presentationTimes) {
            // Arrays.asList wraps the array, so the times are added in array order.
            return addPresentationTimesUs(Arrays.asList(presentationTimes));
        }


        @NonNull
        public Builder addEvents(@NonNull Collection<? extends EventMessage> events) {
            this.events.addAll(events);
            return this;
        }

        @NonNull
        public Builder addEvents(@NonNull EventMessage[] events) {
            return addEvents(Arrays.asList(events));
        }

        @NonNull
        public EventStream get() {
            // Every stream built from this builder shares its lists, so a fresh Builder is needed
            // for each independent stream.
            return new EventStream(schemeIdUri, value, timescale, presentationTimeOffset, presentationTimesUs, events);
        }
    }
}
