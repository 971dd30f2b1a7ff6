/* Stand-in for the media3 fork's UrlTemplate (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.dash.manifest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A SegmentTemplate media or initialization URL with its $RepresentationID$, $Number$,
 * $Bandwidth$ and $Time$ identifiers (optionally with a %0[width]d format tag) and $$ escapes.
 */
public final class UrlTemplate {

    private static final int LITERAL = 0;
    private static final int REPRESENTATION_ID = 1;
    private static final int NUMBER = 2;
    private static final int BANDWIDTH = 3;
    private static final int TIME = 4;

    /** Alternating parts: each has a kind, a literal text or a format for numbers. */
    private final List<Integer> kinds;
    private final List<String> texts;

    private UrlTemplate(List<Integer> kinds, List<String> texts) {
        this.kinds = kinds;
        this.texts = texts;
    }

    /** Splits a template string into literal parts and identifiers. */
    public static UrlTemplate compile(String template) {
        List<Integer> kinds = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        StringBuilder literal = new StringBuilder();
        int pos = 0;
        while (pos < template.length()) {
            int open = template.indexOf('$', pos);
            if (open == -1) {
                literal.append(template, pos, template.length());
                break;
            }
            literal.append(template, pos, open);
            int close = template.indexOf('$', open + 1);
            if (close == -1) {
                // A lone '$' is kept as text.
                literal.append(template, open, template.length());
                break;
            }
            String identifier = template.substring(open + 1, close);
            pos = close + 1;
            if (identifier.isEmpty()) {
                literal.append('$');
                continue;
            }
            String name = identifier;
            String format = "%01d";
            int percent = identifier.indexOf('%');
            if (percent != -1) {
                name = identifier.substring(0, percent);
                format = identifier.substring(percent);
                if (!format.endsWith("d") && !format.endsWith("x") && !format.endsWith("X")) {
                    format = format + "d";
                }
            }
            int kind;
            switch (name) {
                case "RepresentationID":
                    kind = REPRESENTATION_ID;
                    break;
                case "Number":
                    kind = NUMBER;
                    break;
                case "Bandwidth":
                    kind = BANDWIDTH;
                    break;
                case "Time":
                    kind = TIME;
                    break;
                default:
                    // Unknown identifiers stay in the URL as written.
                    literal.append('$').append(identifier).append('$');
                    continue;
            }
            kinds.add(LITERAL);
            texts.add(literal.toString());
            literal.setLength(0);
            kinds.add(kind);
            texts.add(format);
        }
        kinds.add(LITERAL);
        texts.add(literal.toString());
        return new UrlTemplate(kinds, texts);
    }

    /** The URL for one segment of one representation. */
    public String buildUri(String representationId, long segmentNumber, int bandwidth, long time) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < kinds.size(); i++) {
            String text = texts.get(i);
            switch (kinds.get(i)) {
                case REPRESENTATION_ID:
                    sb.append(representationId);
                    break;
                case NUMBER:
                    sb.append(String.format(Locale.US, text, segmentNumber));
                    break;
                case BANDWIDTH:
                    sb.append(String.format(Locale.US, text, (long) bandwidth));
                    break;
                case TIME:
                    sb.append(String.format(Locale.US, text, time));
                    break;
                default:
                    sb.append(text);
                    break;
            }
        }
        return sb.toString();
    }
}
