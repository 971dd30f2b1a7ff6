/* Stand-in for the media3 fork's EventStream (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.dash.manifest;

import com.branovex.media3.extractor.metadata.emsg.EventMessage;

/**
 * An EventStream of a DASH period: its events and, for each, the presentation time in
 * microseconds relative to the period start. timescale and presentationTimeOffset are the raw
 * attribute values.
 */
public final class EventStream {

    public final EventMessage[] events;
    /** Presentation time of each event, in microseconds from the start of the period. */
    public final long[] presentationTimesUs;
    public final String schemeIdUri;
    public final String value;
    public final long timescale;
    /** The presentationTimeOffset attribute, in timescale units. */
    public final long presentationTimeOffset;

    public EventStream(String schemeIdUri, String value, long timescale, long presentationTimeOffset,
            long[] presentationTimesUs, EventMessage[] events) {
        this.schemeIdUri = schemeIdUri;
        this.value = value;
        this.timescale = timescale;
        this.presentationTimeOffset = presentationTimeOffset;
        this.presentationTimesUs = presentationTimesUs;
        this.events = events;
    }

}
