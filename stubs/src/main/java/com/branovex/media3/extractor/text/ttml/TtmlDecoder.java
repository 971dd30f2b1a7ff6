/* Stand-in for the media3 fork's TtmlDecoder (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor.text.ttml;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.text.Cue;
import com.branovex.media3.extractor.text.Subtitle;
import com.branovex.media3.extractor.text.SubtitleDecoder;
import com.branovex.media3.extractor.text.SubtitleDecoderException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes TTML: each {@code <p>} becomes a cue of its text ({@code <br/>} as a line break) shown
 * from its begin to its end (or begin + dur); begin times of enclosing {@code <body>} and
 * {@code <div>} elements are added. Time expressions follow the document's frame, sub-frame and
 * tick rates. Styling and layout are not read. Subclasses may widen the accepted time syntax by
 * overriding {@link #parseTimeExpression}.
 */
public class TtmlDecoder implements SubtitleDecoder {

    private static final Pattern CLOCK_TIME = Pattern.compile(
            "^([0-9][0-9]+):([0-9][0-9]):([0-9][0-9])(?:(\\.[0-9]+)|:([0-9][0-9])(?:\\.([0-9]+))?)?$");
    private static final Pattern OFFSET_TIME = Pattern.compile("^([0-9]+(?:\\.[0-9]+)?)(h|m|s|ms|f|t)$");

    private static final float DEFAULT_FRAME_RATE = 30;

    /** The document's frame rate (with multiplier), sub-frame rate and tick rate. */
    protected static final class FrameAndTickRate {
        public final float effectiveFrameRate;
        public final int subFrameRate;
        public final int tickRate;

        public FrameAndTickRate(float effectiveFrameRate, int subFrameRate, int tickRate) {
            this.effectiveFrameRate = effectiveFrameRate;
            this.subFrameRate = subFrameRate;
            this.tickRate = tickRate;
        }
    }

    public TtmlDecoder() {
    }

    @Override
    public String getName() {
        return "TtmlDecoder";
    }

    @Override
    public void release() {
    }

    /**
     * Parses a TTML time expression, either a clock time "hh:mm:ss", "hh:mm:ss.fraction" or
     * "hh:mm:ss:frames[.subframes]", or an offset time such as "1.5s", "200ms", "90f", "1000t";
     * returns microseconds.
     */
    protected long parseTimeExpression(String time, FrameAndTickRate frameAndTickRate)
            throws SubtitleDecoderException {
        Matcher matcher = CLOCK_TIME.matcher(time);
        if (matcher.matches()) {
            double durationSeconds = Long.parseLong(matcher.group(1)) * 3600
                    + Long.parseLong(matcher.group(2)) * 60 + Long.parseLong(matcher.group(3));
            String fraction = matcher.group(4);
            durationSeconds += fraction != null ? Double.parseDouble(fraction) : 0;
            String frames = matcher.group(5);
            durationSeconds += frames != null
                    ? Long.parseLong(frames) / frameAndTickRate.effectiveFrameRate : 0;
            String subframes = matcher.group(6);
            durationSeconds += subframes != null ? ((double) Long.parseLong(subframes))
                    / frameAndTickRate.subFrameRate / frameAndTickRate.effectiveFrameRate : 0;
            return (long) (durationSeconds * C.MICROS_PER_SECOND);
        }
        matcher = OFFSET_TIME.matcher(time);
        if (matcher.matches()) {
            double offset = Double.parseDouble(matcher.group(1));
            switch (matcher.group(2)) {
                case "h":
                    offset *= 3600;
                    break;
                case "m":
                    offset *= 60;
                    break;
                case "s":
                    break;
                case "ms":
                    offset /= 1000;
                    break;
                case "f":
                    offset /= frameAndTickRate.effectiveFrameRate;
                    break;
                case "t":
                    offset /= frameAndTickRate.tickRate;
                    break;
                default:
                    break;
            }
            return (long) (offset * C.MICROS_PER_SECOND);
        }
        throw new SubtitleDecoderException("Malformed time expression: " + time);
    }

    @Override
    public Subtitle decode(byte[] data, int length, boolean reset) throws SubtitleDecoderException {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Namespace handling is off here and prefixes are stripped, so an element or attribute
            // with any prefix, such as foo:begin, is read as its plain name; media3 parses with
            // namespaces on.
            factory.setNamespaceAware(false);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new ByteArrayInputStream(data, 0, length), null);
            return parse(xpp);
        } catch (XmlPullParserException | IOException e) {
            throw new SubtitleDecoderException("Unable to decode source", e);
        }
    }

    private Subtitle parse(XmlPullParser xpp) throws XmlPullParserException, IOException,
            SubtitleDecoderException {
        FrameAndTickRate rates = new FrameAndTickRate(DEFAULT_FRAME_RATE, 1, 1);
        List<TimedCue> cues = new ArrayList<>();
        List<Long> offsetStack = new ArrayList<>();
        offsetStack.add(0L);
        StringBuilder text = null;
        long pStart = 0;
        long pEnd = C.TIME_UNSET;
        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = eventType == XmlPullParser.START_TAG || eventType == XmlPullParser.END_TAG
                    ? localName(xpp.getName()) : null;
            if (eventType == XmlPullParser.START_TAG) {
                if ("tt".equals(name)) {
                    rates = parseRates(xpp);
                } else if ("p".equals(name)) {
                    long parentOffset = offsetStack.get(offsetStack.size() - 1);
                    long begin = timeAttribute(xpp, "begin", rates);
                    long end = timeAttribute(xpp, "end", rates);
                    long dur = timeAttribute(xpp, "dur", rates);
                    pStart = parentOffset + (begin == C.TIME_UNSET ? 0 : begin);
                    // A <p> with neither end nor dur stays open-ended here, and the end or dur of
                    // an enclosing <body> or <div> is never read; media3 lets such a <p> inherit
                    // its parent's end time.
                    pEnd = end != C.TIME_UNSET ? parentOffset + end
                            : dur != C.TIME_UNSET ? pStart + dur : C.TIME_UNSET;
                    text = new StringBuilder();
                } else if ("br".equals(name) && text != null) {
                    text.append('\n');
                } else if ("body".equals(name) || "div".equals(name)) {
                    long begin = timeAttribute(xpp, "begin", rates);
                    offsetStack.add(offsetStack.get(offsetStack.size() - 1)
                            + (begin == C.TIME_UNSET ? 0 : begin));
                }
            } else if (eventType == XmlPullParser.TEXT && text != null) {
                text.append(xpp.getText().replaceAll("\\s+", " "));
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("p".equals(name) && text != null) {
                    String cueText = text.toString().trim().replaceAll(" *\n *", "\n");
                    if (!cueText.isEmpty()) {
                        cues.add(new TimedCue(pStart, pEnd == C.TIME_UNSET ? Long.MAX_VALUE : pEnd, cueText));
                    }
                    text = null;
                } else if (("body".equals(name) || "div".equals(name)) && offsetStack.size() > 1) {
                    offsetStack.remove(offsetStack.size() - 1);
                }
            }
            eventType = xpp.next();
        }
        return new TtmlSubtitle(cues);
    }

    private long timeAttribute(XmlPullParser xpp, String attribute, FrameAndTickRate rates)
            throws SubtitleDecoderException {
        String value = attributeIgnoringPrefix(xpp, attribute);
        return value == null ? C.TIME_UNSET : parseTimeExpression(value.trim(), rates);
    }

    private static FrameAndTickRate parseRates(XmlPullParser xpp) {
        float frameRate = DEFAULT_FRAME_RATE;
        String value = attributeIgnoringPrefix(xpp, "frameRate");
        if (value != null) {
            frameRate = Integer.parseInt(value.trim());
        }
        float multiplier = 1;
        String multiplierValue = attributeIgnoringPrefix(xpp, "frameRateMultiplier");
        if (multiplierValue != null) {
            String[] parts = multiplierValue.trim().split(" ");
            // A frameRateMultiplier without exactly two parts is silently ignored here and the
            // multiplier stays 1; media3 throws a SubtitleDecoderException instead.
            if (parts.length == 2) {
                multiplier = Integer.parseInt(parts[0]) / (float) Integer.parseInt(parts[1]);
            }
        }
        int subFrameRate = 1;
        String subFrameValue = attributeIgnoringPrefix(xpp, "subFrameRate");
        if (subFrameValue != null) {
            subFrameRate = Integer.parseInt(subFrameValue.trim());
        }
        int tickRate = 1;
        String tickValue = attributeIgnoringPrefix(xpp, "tickRate");
        if (tickValue != null) {
            tickRate = Integer.parseInt(tickValue.trim());
        }
        return new FrameAndTickRate(frameRate * multiplier, subFrameRate, tickRate);
    }

    @Nullable
    private static String attributeIgnoringPrefix(XmlPullParser xpp, String name) {
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            if (localName(xpp.getAttributeName(i)).equals(name)) {
                return xpp.getAttributeValue(i);
            }
        }
        return null;
    }

    private static String localName(String name) {
        int colon = name.indexOf(':');
        return colon == -1 ? name : name.substring(colon + 1);
    }

    private static final class TimedCue {
        final long startUs;
        final long endUs;
        final Cue cue;

        TimedCue(long startUs, long endUs, String text) {
            this.startUs = startUs;
            this.endUs = endUs;
            this.cue = new Cue.Builder().setText(text).build();
        }
    }

    private static final class TtmlSubtitle implements Subtitle {
        private final List<TimedCue> cues;
        private final long[] eventTimesUs;

        TtmlSubtitle(List<TimedCue> cues) {
            this.cues = cues;
            TreeSet<Long> times = new TreeSet<>();
            for (TimedCue cue : cues) {
                times.add(cue.startUs);
                if (cue.endUs != Long.MAX_VALUE) {
                    times.add(cue.endUs);
                }
            }
            eventTimesUs = new long[times.size()];
            int i = 0;
            for (long time : times) {
                eventTimesUs[i++] = time;
            }
        }

        @Override
        public int getNextEventTimeIndex(long timeUs) {
            int index = Arrays.binarySearch(eventTimesUs, timeUs);
            index = index >= 0 ? index + 1 : -index - 1;
            return index < eventTimesUs.length ? index : C.INDEX_UNSET;
        }

        @Override
        public int getEventTimeCount() {
            return eventTimesUs.length;
        }

        @Override
        public long getEventTime(int index) {
            return eventTimesUs[index];
        }

        @Override
        public List<Cue> getCues(long timeUs) {
            List<Cue> result = new ArrayList<>();
            for (TimedCue cue : cues) {
                if (cue.startUs <= timeUs && timeUs < cue.endUs) {
                    result.add(cue.cue);
                }
            }
            return result;
        }
    }
}
