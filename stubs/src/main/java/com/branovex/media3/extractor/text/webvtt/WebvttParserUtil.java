/* Stand-in for the media3 fork's WebvttParserUtil (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor.text.webvtt;

/** WebVTT helpers. */
public final class WebvttParserUtil {

    private WebvttParserUtil() {
    }

    /**
     * Parses a WebVTT timestamp "[hh:]mm:ss.ttt" into microseconds.
     *
     * @throws NumberFormatException if it is not one
     */
    public static long parseTimestampUs(String timestamp) throws NumberFormatException {
        String[] parts = timestamp.trim().split("\\.", 2);
        long value = 0;
        for (String subpart : parts[0].split(":", -1)) {
            value = value * 60 + Long.parseLong(subpart);
        }
        value *= 1000;
        if (parts.length == 2) {
            String millis = parts[1];
            if (millis.length() != 3) {
                millis = (millis + "000").substring(0, 3);
            }
            value += Long.parseLong(millis);
        }
        return value * 1000;
    }
}
