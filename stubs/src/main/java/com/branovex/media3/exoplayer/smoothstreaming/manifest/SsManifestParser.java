/* Stand-in for the media3 fork's SsManifestParser (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.smoothstreaming.manifest;

import android.net.Uri;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.DrmInitData;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.MimeTypes;
import com.branovex.media3.common.ParserException;
import com.branovex.media3.extractor.mp4.PsshAtomUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses a Smooth Streaming client manifest: SmoothStreamingMedia with its Protection and
 * StreamIndex elements, their QualityLevels (formats) and c (chunk) elements. Malformed input
 * ends in a ParserException.
 */
public class SsManifestParser {

    private static final long DEFAULT_TIMESCALE = 10_000_000L;

    private final XmlPullParserFactory xmlParserFactory;

    public SsManifestParser() {
        try {
            xmlParserFactory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            throw new IllegalStateException("No XmlPullParserFactory", e);
        }
    }

    /** Parses the manifest read from the stream; chunk URLs resolve against uri. */
    public SsManifest parse(Uri uri, InputStream inputStream) throws IOException {
        try {
            XmlPullParser xpp = xmlParserFactory.newPullParser();
            xpp.setInput(inputStream, null);
            int eventType = xpp.next();
            while (eventType != XmlPullParser.START_TAG && eventType != XmlPullParser.END_DOCUMENT) {
                eventType = xpp.next();
            }
            if (eventType != XmlPullParser.START_TAG || !"SmoothStreamingMedia".equals(xpp.getName())) {
                throw ParserException.createForMalformedManifest(
                        "Not a Smooth Streaming manifest", null);
            }
            return parseMedia(xpp, uri.toString());
        } catch (XmlPullParserException | RuntimeException e) {
            throw ParserException.createForMalformedManifest(e.getMessage(), e);
        }
    }

    private SsManifest parseMedia(XmlPullParser xpp, String baseUri)
            throws XmlPullParserException, IOException {
        int majorVersion = (int) parseLong(xpp, "MajorVersion", -1);
        int minorVersion = (int) parseLong(xpp, "MinorVersion", -1);
        if (majorVersion == -1 || minorVersion == -1) {
            throw ParserException.createForMalformedManifest("Missing MajorVersion or MinorVersion", null);
        }
        long timescale = parseLong(xpp, "TimeScale", DEFAULT_TIMESCALE);
        long duration = parseLong(xpp, "Duration", 0);
        long dvrWindowLength = parseLong(xpp, "DVRWindowLength", 0);
        String lookAhead = xpp.getAttributeValue(null, "LookaheadCount");
        if (lookAhead == null) {
            lookAhead = xpp.getAttributeValue(null, "LookAheadFragmentCount");
        }
        int lookAheadCount = lookAhead == null ? SsManifest.UNSET_LOOKAHEAD : Integer.parseInt(lookAhead.trim());
        boolean isLive = "true".equalsIgnoreCase(xpp.getAttributeValue(null, "IsLive"));

        SsManifest.ProtectionElement protectionElement = null;
        List<XmlStream> streams = new ArrayList<>();
        do {
            next(xpp);
            if (isStartTag(xpp, "Protection")) {
                protectionElement = parseProtection(xpp);
            } else if (isStartTag(xpp, "StreamIndex")) {
                streams.add(parseStreamIndex(xpp, baseUri, timescale));
            } else {
                skipIfStartTag(xpp);
            }
        } while (!isEndTag(xpp, "SmoothStreamingMedia"));

        DrmInitData drmInitData = protectionElement == null ? null : new DrmInitData(
                new DrmInitData.SchemeData(protectionElement.uuid, MimeTypes.VIDEO_MP4,
                        protectionElement.data));
        SsManifest.StreamElement[] streamElements = new SsManifest.StreamElement[streams.size()];
        for (int i = 0; i < streamElements.length; i++) {
            streamElements[i] = streams.get(i).build(drmInitData);
        }
        return new SsManifest(majorVersion, minorVersion, timescale, duration, dvrWindowLength,
                lookAheadCount, isLive, protectionElement, streamElements);
    }

    private SsManifest.ProtectionElement parseProtection(XmlPullParser xpp)
            throws XmlPullParserException, IOException {
        UUID uuid = null;
        byte[] header = null;
        do {
            next(xpp);
            if (isStartTag(xpp, "ProtectionHeader")) {
                String systemId = xpp.getAttributeValue(null, "SystemID");
                if (systemId != null) {
                    uuid = UUID.fromString(systemId.trim().replace("{", "").replace("}", ""));
                }
                header = Base64.decode(readText(xpp, "ProtectionHeader").trim(), Base64.DEFAULT);
            } else {
                skipIfStartTag(xpp);
            }
        } while (!isEndTag(xpp, "Protection"));
        if (uuid == null || header == null) {
            throw ParserException.createForMalformedManifest("Protection without ProtectionHeader", null);
        }
        // Media3 also reads the key ID out of the decoded protection header and turns it into
        // track encryption boxes for the element; this stub keeps only the UUID and the pssh box.
        return new SsManifest.ProtectionElement(uuid, PsshAtomUtil.buildPsshAtom(uuid, header));
    }

    /** A StreamIndex as read; its formats get the manifest's DRM data when it is built. */
    private static final class XmlStream {
        String baseUri;
        String url;
        int type;
        String subType;
        long timescale;
        String name;
        int maxWidth;
        int maxHeight;
        int displayWidth;
        int displayHeight;
        String language;
        final List<Format> formats = new ArrayList<>();
        final List<Long> startTimes = new ArrayList<>();
        long lastChunkDuration = C.TIME_UNSET;

        SsManifest.StreamElement build(@Nullable DrmInitData drmInitData) {
            Format[] built = new Format[formats.size()];
            for (int i = 0; i < built.length; i++) {
                // Every stream element gets the DRM data here, text streams included, while media3
                // attaches it only to the formats of video and audio stream elements.
                built[i] = drmInitData == null ? formats.get(i)
                        : formats.get(i).buildUpon().setDrmInitData(drmInitData).build();
            }
            return new SsManifest.StreamElement(baseUri, url, type, subType, timescale, name,
                    maxWidth, maxHeight, displayWidth, displayHeight, language, built, startTimes,
                    lastChunkDuration);
        }
    }

    private XmlStream parseStreamIndex(XmlPullParser xpp, String baseUri, long parentTimescale)
            throws XmlPullParserException, IOException {
        XmlStream stream = new XmlStream();
        stream.baseUri = baseUri;
        String type = xpp.getAttributeValue(null, "Type");
        if (type == null) {
            throw ParserException.createForMalformedManifest("StreamIndex without Type", null);
        }
        switch (type.toLowerCase(Locale.US)) {
            case "audio":
                stream.type = C.TRACK_TYPE_AUDIO;
                break;
            case "video":
                stream.type = C.TRACK_TYPE_VIDEO;
                break;
            case "text":
                stream.type = C.TRACK_TYPE_TEXT;
                break;
            default:
                stream.type = C.TRACK_TYPE_UNKNOWN;
                break;
        }
        stream.subType = xpp.getAttributeValue(null, "Subtype");
        stream.name = xpp.getAttributeValue(null, "Name");
        stream.url = xpp.getAttributeValue(null, "Url");
        if (stream.url == null) {
            throw ParserException.createForMalformedManifest("StreamIndex without Url", null);
        }
        stream.maxWidth = (int) parseLong(xpp, "MaxWidth", Format.NO_VALUE);
        stream.maxHeight = (int) parseLong(xpp, "MaxHeight", Format.NO_VALUE);
        stream.displayWidth = (int) parseLong(xpp, "DisplayWidth", Format.NO_VALUE);
        stream.displayHeight = (int) parseLong(xpp, "DisplayHeight", Format.NO_VALUE);
        stream.language = xpp.getAttributeValue(null, "Language");
        stream.timescale = parseLong(xpp, "TimeScale", parentTimescale);
        long previousDuration = C.TIME_UNSET;
        do {
            next(xpp);
            if (isStartTag(xpp, "QualityLevel")) {
                stream.formats.add(parseQualityLevel(xpp, stream));
                skipElement(xpp);
            } else if (isStartTag(xpp, "c")) {
                int count = stream.startTimes.size();
                long startTime = parseLong(xpp, "t", C.TIME_UNSET);
                if (startTime == C.TIME_UNSET) {
                    if (count == 0) {
                        startTime = 0;
                    } else if (previousDuration != C.TIME_UNSET) {
                        startTime = stream.startTimes.get(count - 1) + previousDuration;
                    } else {
                        throw ParserException.createForMalformedManifest("Unable to infer start time", null);
                    }
                }
                long chunkDuration = parseLong(xpp, "d", C.TIME_UNSET);
                long repeat = parseLong(xpp, "r", 1);
                if (repeat > 1 && chunkDuration == C.TIME_UNSET) {
                    throw ParserException.createForMalformedManifest("Repeated chunk without duration", null);
                }
                stream.startTimes.add(startTime);
                for (long i = 1; i < repeat; i++) {
                    stream.startTimes.add(startTime + chunkDuration * i);
                }
                previousDuration = chunkDuration;
                stream.lastChunkDuration = chunkDuration;
                skipElement(xpp);
            } else {
                skipIfStartTag(xpp);
            }
        } while (!isEndTag(xpp, "StreamIndex"));
        return stream;
    }

    private Format parseQualityLevel(XmlPullParser xpp, XmlStream stream) throws ParserException {
        String index = xpp.getAttributeValue(null, "Index");
        // A QualityLevel without Bitrate gets Format.NO_VALUE in this stub, whereas media3 treats
        // Bitrate as a required attribute and fails the parse with a ParserException.
        int bitrate = (int) parseLong(xpp, "Bitrate", Format.NO_VALUE);
        String fourCc = xpp.getAttributeValue(null, "FourCC");
        String sampleMimeType = fourCcToMimeType(fourCc);
        List<byte[]> initializationData = codecPrivateData(xpp.getAttributeValue(null, "CodecPrivateData"),
                MimeTypes.VIDEO_H264.equals(sampleMimeType));
        Format.Builder builder = new Format.Builder()
                .setId(index)
                .setSampleMimeType(sampleMimeType)
                .setAverageBitrate(bitrate)
                .setPeakBitrate(bitrate)
                .setInitializationData(initializationData)
                .setLanguage(stream.language);
        if (stream.type == C.TRACK_TYPE_VIDEO) {
            builder.setContainerMimeType(MimeTypes.VIDEO_MP4)
                    .setWidth((int) parseLong(xpp, "MaxWidth", Format.NO_VALUE))
                    .setHeight((int) parseLong(xpp, "MaxHeight", Format.NO_VALUE));
        } else if (stream.type == C.TRACK_TYPE_AUDIO) {
            // For AAC audio with no CodecPrivateData, media3 builds an AAC-LC audio specific
            // config from SamplingRate and Channels as initialization data; this stub leaves the
            // list empty.
            builder.setContainerMimeType(MimeTypes.AUDIO_MP4)
                    .setChannelCount((int) parseLong(xpp, "Channels", Format.NO_VALUE))
                    .setSampleRate((int) parseLong(xpp, "SamplingRate", Format.NO_VALUE));
        } else if (stream.type == C.TRACK_TYPE_TEXT) {
            builder.setContainerMimeType(MimeTypes.APPLICATION_MP4);
            if ("CAPT".equals(stream.subType)) {
                builder.setRoleFlags(C.ROLE_FLAG_CAPTION);
            } else if ("DESC".equals(stream.subType)) {
                builder.setRoleFlags(C.ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND);
            }
        } else {
            builder.setContainerMimeType(MimeTypes.APPLICATION_MP4);
        }
        return builder.build();
    }

    @Nullable
    private static String fourCcToMimeType(@Nullable String fourCc) {
        if (fourCc == null) {
            return null;
        }
        switch (fourCc.toUpperCase(Locale.US)) {
            case "H264":
            case "X264":
            case "AVC1":
            case "DAVC":
                return MimeTypes.VIDEO_H264;
            case "HEVC":
            case "H265":
            case "HVC1":
            case "HEV1":
                return MimeTypes.VIDEO_H265;
            case "AAC":
            case "AACL":
            case "AACH":
            case "AACP":
                return MimeTypes.AUDIO_AAC;
            case "TTML":
            case "DFXP":
                return MimeTypes.APPLICATION_TTML;
            case "AC-3":
            case "DAC3":
                return MimeTypes.AUDIO_AC3;
            case "EC-3":
            case "DEC3":
                return MimeTypes.AUDIO_E_AC3;
            case "DTSC":
                return MimeTypes.AUDIO_DTS;
            case "DTSH":
            case "DTSL":
                return MimeTypes.AUDIO_DTS_HD;
            case "DTSE":
                return MimeTypes.AUDIO_DTS_EXPRESS;
            case "OPUS":
                return MimeTypes.AUDIO_OPUS;
            default:
                return null;
        }
    }

    /**
     * The CodecPrivateData hex string as initialization data: for H.264 one entry per NAL unit
     * (each with its 00 00 00 01 start code), else the bytes as one entry.
     */
    private static List<byte[]> codecPrivateData(@Nullable String hex, boolean splitNalUnits) {
        if (hex == null || hex.trim().isEmpty()) {
            return Collections.emptyList();
        }
        String text = hex.trim();
        if (text.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd CodecPrivateData length");
        }
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        if (!splitNalUnits) {
            return Collections.singletonList(bytes);
        }
        List<byte[]> nalUnits = new ArrayList<>();
        int start = -1;
        // Start codes are searched anywhere in the data, so any bytes before the first 00 00 00 01
        // are dropped; media3 splits only when the data begins with a start code and otherwise
        // keeps the whole array as one entry.
        for (int i = 0; i + 3 < bytes.length; i++) {
            if (bytes[i] == 0 && bytes[i + 1] == 0 && bytes[i + 2] == 0 && bytes[i + 3] == 1) {
                if (start != -1) {
                    nalUnits.add(copy(bytes, start, i));
                }
                start = i;
                i += 3;
            }
        }
        if (start == -1) {
            return Collections.singletonList(bytes);
        }
        nalUnits.add(copy(bytes, start, bytes.length));
        return nalUnits;
    }

    private static byte[] copy(byte[] bytes, int from, int to) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(bytes, from, to - from);
        return out.toByteArray();
    }

    /** Resolves a chunk path against the manifest URL (its directory). */
    static String resolve(String baseUri, String path) {
        // This stub's resolver works on plain strings: it drops the base query, keeps any
        // fragment, treats a "//host" reference as an absolute path on the base host, and does not
        // remove "." or ".." segments, unlike RFC 3986 resolution in media3.
        if (path.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            return path;
        }
        int end = baseUri.length();
        int query = baseUri.indexOf('?');
        if (query != -1) {
            end = query;
        }
        String base = baseUri.substring(0, end);
        if (path.startsWith("/")) {
            int authority = base.indexOf("//");
            int pathStart = authority == -1 ? -1 : base.indexOf('/', authority + 2);
            return (pathStart == -1 ? base : base.substring(0, pathStart)) + path;
        }
        // A manifest URL such as .../Manifest or .../stream.ism/Manifest: chunks sit beside it.
        int slash = base.lastIndexOf('/');
        return (slash == -1 ? "" : base.substring(0, slash + 1)) + path;
    }

    private static long parseLong(XmlPullParser xpp, String name, long defaultValue)
            throws ParserException {
        String value = xpp.getAttributeValue(null, name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw ParserException.createForMalformedManifest("Bad " + name + ": " + value, e);
        }
    }

    private static String readText(XmlPullParser xpp, String name)
            throws XmlPullParserException, IOException {
        StringBuilder text = new StringBuilder();
        do {
            next(xpp);
            if (xpp.getEventType() == XmlPullParser.TEXT) {
                text.append(xpp.getText());
            } else {
                skipIfStartTag(xpp);
            }
        } while (!isEndTag(xpp, name));
        return text.toString();
    }

    private static boolean isStartTag(XmlPullParser xpp, String name) throws XmlPullParserException {
        return xpp.getEventType() == XmlPullParser.START_TAG && name.equals(xpp.getName());
    }

    private static boolean isEndTag(XmlPullParser xpp, String name) throws XmlPullParserException {
        return xpp.getEventType() == XmlPullParser.END_TAG && name.equals(xpp.getName());
    }

    private static int next(XmlPullParser xpp) throws XmlPullParserException, IOException {
        int eventType = xpp.next();
        if (eventType == XmlPullParser.END_DOCUMENT) {
            throw ParserException.createForMalformedManifest("Unexpected end of document", null);
        }
        return eventType;
    }

    private static void skipIfStartTag(XmlPullParser xpp) throws XmlPullParserException, IOException {
        if (xpp.getEventType() == XmlPullParser.START_TAG) {
            skipElement(xpp);
        }
    }

    private static void skipElement(XmlPullParser xpp) throws XmlPullParserException, IOException {
        int depth = 1;
        while (depth > 0) {
            int eventType = next(xpp);
            if (eventType == XmlPullParser.START_TAG) {
                depth++;
            } else if (eventType == XmlPullParser.END_TAG) {
                depth--;
            }
        }
    }
}
