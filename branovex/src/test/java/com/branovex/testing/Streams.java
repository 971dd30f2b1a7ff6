/*
 * Holds test media as string constants, here one on-demand DASH manifest. It has no BaseURL above
 * the subtitle Representation, so a server must answer its segment paths relative to the
 * manifest's own URL. Each SegmentTemplate uses timescale 1000 and duration 2000, so segments last
 * 2 s. The 60 s period therefore yields 30 numbered segments per representation, for example
 * v2/1.m4s through v2/30.m4s, because DASH starts $Number$ at 1 when no startNumber is given. The
 * audio ids fill the same template, giving aen/i.mp4 and afi/i.mp4. The subtitles are a single
 * file, t.vtt.
 */
package com.branovex.testing;

/** Small streams for tests, to be served by {@link LocalServer}. */
public final class Streams {

    /**
     * Private so that the class only holds constants and is never instantiated.
     */
    private Streams() {
    }

    /**
     * A 60 s on-demand DASH manifest: video at 500 and 1500 kbps, English and Finnish audio, and
     * English subtitles.
     */
    public static final String DASH_VOD = "<?xml version=\"1.0\"?>"
            + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT60S\""
            + " minBufferTime=\"PT2S\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\"><Period id=\"0\" start=\"PT0S\">"
            + "<AdaptationSet mimeType=\"video/mp4\" contentType=\"video\">"
            + "<SegmentTemplate timescale=\"1000\" duration=\"2000\" initialization=\"v$RepresentationID$/i.mp4\" media=\"v$RepresentationID$/$Number$.m4s\"/>"
            + "<Representation id=\"1\" bandwidth=\"500000\" width=\"640\" height=\"360\" codecs=\"avc1.64001e\"/>"
            + "<Representation id=\"2\" bandwidth=\"1500000\" width=\"1280\" height=\"720\" codecs=\"avc1.64001f\"/>"
            + "</AdaptationSet>"
            + "<AdaptationSet mimeType=\"audio/mp4\" contentType=\"audio\" lang=\"en\">"
            + "<SegmentTemplate timescale=\"1000\" duration=\"2000\" initialization=\"a$RepresentationID$/i.mp4\" media=\"a$RepresentationID$/$Number$.m4s\"/>"
            + "<Representation id=\"en\" bandwidth=\"128000\" codecs=\"mp4a.40.2\" audioSamplingRate=\"48000\"/>"
            + "</AdaptationSet>"
            + "<AdaptationSet mimeType=\"audio/mp4\" contentType=\"audio\" lang=\"fi\">"
            + "<SegmentTemplate timescale=\"1000\" duration=\"2000\" initialization=\"a$RepresentationID$/i.mp4\" media=\"a$RepresentationID$/$Number$.m4s\"/>"
            + "<Representation id=\"fi\" bandwidth=\"128000\" codecs=\"mp4a.40.2\" audioSamplingRate=\"48000\"/>"
            + "</AdaptationSet>"
            + "<AdaptationSet mimeType=\"text/vtt\" contentType=\"text\" lang=\"en\">"
            + "<Representation id=\"t\" bandwidth=\"1000\"><BaseURL>t.vtt</BaseURL></Representation>"
            + "</AdaptationSet>"
            + "</Period></MPD>";
}
