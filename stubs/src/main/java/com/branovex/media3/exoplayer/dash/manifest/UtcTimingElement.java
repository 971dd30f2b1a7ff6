/* Stand-in for the media3 fork's UtcTimingElement (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.dash.manifest;

/** A UTCTiming element of a DASH manifest: how to learn the server's wall-clock time. */
public final class UtcTimingElement {

    public final String schemeIdUri;
    public final String value;

    public UtcTimingElement(String schemeIdUri, String value) {
        this.schemeIdUri = schemeIdUri;
        this.value = value;
    }

    @Override
    public String toString() {
        return schemeIdUri + ", " + value;
    }
}
