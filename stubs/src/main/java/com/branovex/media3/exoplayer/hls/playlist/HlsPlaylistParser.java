/* Stand-in for the media3 fork's HlsPlaylistParser (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.hls.playlist;

import android.net.Uri;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.DrmInitData;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.MimeTypes;
import com.branovex.media3.common.ParserException;
import com.branovex.media3.common.util.Util;
import com.branovex.media3.exoplayer.hls.Interstitial;
import com.branovex.media3.extractor.mp4.PsshAtomUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Parses HLS playlists line by line. A playlist with EXT-X-STREAM-INF or EXT-X-MEDIA tags is a
 * multivariant playlist (variants and renditions); any other is a media playlist (segments with
 * EXTINF, TARGETDURATION, MEDIA-SEQUENCE, ENDLIST, PLAYLIST-TYPE, PROGRAM-DATE-TIME, KEY, MAP,
 * BYTERANGE, DISCONTINUITY and DATERANGE, interstitials included). A playlist that does not
 * start with #EXTM3U, or has malformed tags, ends in a ParserException.
 */
public final class HlsPlaylistParser {

    private static final String TAG_PREFIX = "#EXT";
    private static final String INTERSTITIAL_CLASS = "com.apple.hls.interstitial";
    private static final String KEYFORMAT_WIDEVINE = "urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed";
    private static final String KEYFORMAT_PLAYREADY = "com.microsoft.playready";

    public HlsPlaylistParser() {
    }

    /** Parses the playlist read from the stream; relative URLs resolve against uri. */
    public HlsPlaylist parse(Uri uri, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        List<String> lines = new ArrayList<>();
        String line;
        boolean first = true;
        while ((line = reader.readLine()) != null) {
            if (first && line.startsWith("\uFEFF")) {
                line = line.substring(1);
            }
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (first) {
                if (!line.startsWith("#EXTM3U")) {
                    throw ParserException.createForMalformedManifest(
                            "Input does not start with the #EXTM3U header.", null);
                }
                first = false;
                continue;
            }
            lines.add(line);
        }
        if (first) {
            throw ParserException.createForMalformedManifest("Empty playlist", null);
        }
        String baseUri = uri.toString();
        try {
            // Lines are used exactly as read. In this stub, EXT-X-DEFINE variables are never
            // substituted for {$name} references. Media3's parser replaces them in attribute
            // values and URIs, so a playlist that relies on them keeps the literal {$name} text
            // here.
            for (String l : lines) {
                // An EXT-X-I-FRAME-STREAM-INF line makes the playlist multivariant, but
                // parseMultivariantPlaylist only builds variants from EXT-X-STREAM-INF lines.
                // I-frame-only variants are therefore dropped in this stub. Media3 adds them as
                // variants carrying ROLE_FLAG_TRICK_PLAY.
                if (l.startsWith("#EXT-X-STREAM-INF") || l.startsWith("#EXT-X-MEDIA:")
                        || l.startsWith("#EXT-X-I-FRAME-STREAM-INF")) {
                    return parseMultivariantPlaylist(baseUri, lines);
                }
            }
            return parseMediaPlaylist(baseUri, lines);
        } catch (RuntimeException e) {
            throw ParserException.createForMalformedManifest(e.getMessage(), e);
        }
    }

    private HlsMultivariantPlaylist parseMultivariantPlaylist(String baseUri, List<String> lines)
            throws ParserException {
        List<String> tags = new ArrayList<>();
        List<HlsMultivariantPlaylist.Variant> variants = new ArrayList<>();
        List<Map<String, String>> mediaTags = new ArrayList<>();
        boolean hasIndependentSegments = false;
        Map<String, String> pendingVariant = null;
        for (String line : lines) {
            if (line.startsWith(TAG_PREFIX)) {
                tags.add(line);
            }
            if (line.equals("#EXT-X-INDEPENDENT-SEGMENTS")) {
                hasIndependentSegments = true;
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                mediaTags.add(parseAttributes(line));
            } else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                pendingVariant = parseAttributes(line);
            } else if (!line.startsWith("#") && pendingVariant != null) {
                // Each EXT-X-STREAM-INF becomes its own Variant even when its URL repeats an
                // earlier one; only mediaPlaylistUrls is de-duplicated. Media3 instead keeps a
                // single variant per URL.
                variants.add(buildVariant(variants.size(), resolve(baseUri, line), pendingVariant));
                pendingVariant = null;
            }
        }

        List<HlsMultivariantPlaylist.Rendition> videos = new ArrayList<>();
        List<HlsMultivariantPlaylist.Rendition> audios = new ArrayList<>();
        List<HlsMultivariantPlaylist.Rendition> subtitles = new ArrayList<>();
        List<HlsMultivariantPlaylist.Rendition> closedCaptions = new ArrayList<>();
        List<Format> muxedCaptionFormats = new ArrayList<>();
        Format muxedAudioFormat = null;
        for (Map<String, String> attributes : mediaTags) {
            String type = required(attributes, "TYPE");
            String groupId = required(attributes, "GROUP-ID");
            String name = required(attributes, "NAME");
            String uriValue = attributes.get("URI");
            Uri url = uriValue == null ? null : Uri.parse(resolve(baseUri, uriValue));
            Format.Builder builder = new Format.Builder()
                    .setId(groupId + ":" + name)
                    .setLabel(name)
                    .setContainerMimeType(MimeTypes.APPLICATION_M3U8)
                    .setLanguage(attributes.get("LANGUAGE"))
                    .setSelectionFlags(selectionFlags(attributes))
                    .setRoleFlags(roleFlags(attributes));
            switch (type) {
                case "VIDEO": {
                    HlsMultivariantPlaylist.Variant variant = variantWithGroup(variants, groupId, 0);
                    if (variant != null) {
                        String codecs = codecsOfType(variant.format.codecs, C.TRACK_TYPE_VIDEO);
                        builder.setCodecs(codecs)
                                .setSampleMimeType(MimeTypes.getMediaMimeType(codecs))
                                .setWidth(variant.format.width)
                                .setHeight(variant.format.height)
                                .setFrameRate(variant.format.frameRate);
                    }
                    if (url != null) {
                        videos.add(new HlsMultivariantPlaylist.Rendition(url, builder.build(), groupId, name));
                    }
                    break;
                }
                case "AUDIO": {
                    HlsMultivariantPlaylist.Variant variant = variantWithGroup(variants, groupId, 1);
                    if (variant != null) {
                        String codecs = codecsOfType(variant.format.codecs, C.TRACK_TYPE_AUDIO);
                        builder.setCodecs(codecs).setSampleMimeType(MimeTypes.getMediaMimeType(codecs));
                    }
                    String channels = attributes.get("CHANNELS");
                    if (channels != null) {
                        String count = channels.split("/")[0].trim();
                        builder.setChannelCount(Integer.parseInt(count));
                    }
                    if (url != null) {
                        audios.add(new HlsMultivariantPlaylist.Rendition(url, builder.build(), groupId, name));
                    } else {
                        muxedAudioFormat = builder.build();
                    }
                    break;
                }
                case "SUBTITLES": {
                    HlsMultivariantPlaylist.Variant variant = variantWithGroup(variants, groupId, 2);
                    String codecs = variant == null ? null
                            : codecsOfType(variant.format.codecs, C.TRACK_TYPE_TEXT);
                    builder.setCodecs(codecs).setSampleMimeType(codecs != null && codecs.startsWith("stpp")
                            ? MimeTypes.APPLICATION_TTML : MimeTypes.TEXT_VTT);
                    if (url != null) {
                        subtitles.add(new HlsMultivariantPlaylist.Rendition(url, builder.build(), groupId, name));
                    }
                    break;
                }
                case "CLOSED-CAPTIONS": {
                    String instreamId = required(attributes, "INSTREAM-ID");
                    if (instreamId.startsWith("CC")) {
                        builder.setSampleMimeType(MimeTypes.APPLICATION_CEA608)
                                .setAccessibilityChannel(Integer.parseInt(instreamId.substring(2)));
                    } else if (instreamId.startsWith("SERVICE")) {
                        builder.setSampleMimeType(MimeTypes.APPLICATION_CEA708)
                                .setAccessibilityChannel(Integer.parseInt(instreamId.substring(7)));
                    }
                    builder.setContainerMimeType(null);
                    Format format = builder.build();
                    // Caption formats are collected here even when a variant declares
                    // CLOSED-CAPTIONS=NONE. In that case media3 leaves muxedCaptionFormats empty.
                    muxedCaptionFormats.add(format);
                    closedCaptions.add(new HlsMultivariantPlaylist.Rendition(null, format, groupId, name));
                    break;
                }
                default:
                    break;
            }
        }
        return new HlsMultivariantPlaylist(baseUri, tags, variants, videos, audios, subtitles,
                closedCaptions, muxedAudioFormat, muxedCaptionFormats, hasIndependentSegments);
    }

    private static HlsMultivariantPlaylist.Variant buildVariant(int index, String url,
            Map<String, String> attributes) throws ParserException {
        int bandwidth = Integer.parseInt(required(attributes, "BANDWIDTH"));
        String averageBandwidth = attributes.get("AVERAGE-BANDWIDTH");
        String codecs = attributes.get("CODECS");
        int width = Format.NO_VALUE;
        int height = Format.NO_VALUE;
        String resolution = attributes.get("RESOLUTION");
        if (resolution != null) {
            String[] size = resolution.toLowerCase(Locale.US).split("x");
            width = Integer.parseInt(size[0].trim());
            height = Integer.parseInt(size[1].trim());
            if (width <= 0 || height <= 0) {
                width = Format.NO_VALUE;
                height = Format.NO_VALUE;
            }
        }
        String frameRate = attributes.get("FRAME-RATE");
        String videoCodecs = codecsOfType(codecs, C.TRACK_TYPE_VIDEO);
        String sampleMimeType = videoCodecs != null ? MimeTypes.getMediaMimeType(videoCodecs)
                : MimeTypes.getMediaMimeType(codecsOfType(codecs, C.TRACK_TYPE_AUDIO));
        Format format = new Format.Builder()
                .setId(Integer.toString(index))
                .setContainerMimeType(MimeTypes.APPLICATION_M3U8)
                .setSampleMimeType(sampleMimeType)
                .setCodecs(codecs)
                .setAverageBitrate(averageBandwidth == null ? Format.NO_VALUE : Integer.parseInt(averageBandwidth))
                .setPeakBitrate(bandwidth)
                .setWidth(width)
                .setHeight(height)
                .setFrameRate(frameRate == null ? Format.NO_VALUE : Float.parseFloat(frameRate))
                .build();
        return new HlsMultivariantPlaylist.Variant(Uri.parse(url), format, attributes.get("VIDEO"),
                attributes.get("AUDIO"), attributes.get("SUBTITLES"), attributes.get("CLOSED-CAPTIONS"));
    }

    /** The first variant naming the group as its video (0), audio (1) or subtitle (2) group. */
    @Nullable
    private static HlsMultivariantPlaylist.Variant variantWithGroup(
            List<HlsMultivariantPlaylist.Variant> variants, String groupId, int kind) {
        for (HlsMultivariantPlaylist.Variant variant : variants) {
            String group = kind == 0 ? variant.videoGroupId
                    : kind == 1 ? variant.audioGroupId : variant.subtitleGroupId;
            if (groupId.equals(group)) {
                return variant;
            }
        }
        return null;
    }

    /** The codecs of one track type in a comma separated CODECS value, or null. */
    @Nullable
    private static String codecsOfType(@Nullable String codecs, int trackType) {
        if (codecs == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String codec : codecs.split(",")) {
            String trimmed = codec.trim();
            int type = trimmed.startsWith("stpp") || trimmed.startsWith("wvtt")
                    ? C.TRACK_TYPE_TEXT : MimeTypes.getTrackTypeOfCodec(trimmed);
            if (type == trackType) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(trimmed);
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    private static int selectionFlags(Map<String, String> attributes) {
        int flags = 0;
        if ("YES".equals(attributes.get("DEFAULT"))) {
            flags |= C.SELECTION_FLAG_DEFAULT;
        }
        if ("YES".equals(attributes.get("FORCED"))) {
            flags |= C.SELECTION_FLAG_FORCED;
        }
        if ("YES".equals(attributes.get("AUTOSELECT"))) {
            flags |= C.SELECTION_FLAG_AUTOSELECT;
        }
        return flags;
    }

    private static int roleFlags(Map<String, String> attributes) {
        String characteristics = attributes.get("CHARACTERISTICS");
        int flags = 0;
        if (characteristics == null) {
            return flags;
        }
        for (String characteristic : characteristics.split(",")) {
            switch (characteristic.trim()) {
                case "public.accessibility.describes-video":
                    flags |= C.ROLE_FLAG_DESCRIBES_VIDEO;
                    break;
                case "public.accessibility.transcribes-spoken-dialog":
                    flags |= C.ROLE_FLAG_TRANSCRIBES_DIALOG;
                    break;
                case "public.accessibility.describes-music-and-sound":
                    flags |= C.ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND;
                    break;
                case "public.easy-to-read":
                    flags |= C.ROLE_FLAG_EASY_TO_READ;
                    break;
                default:
                    break;
            }
        }
        return flags;
    }

    private HlsMediaPlaylist parseMediaPlaylist(String baseUri, List<String> lines)
            throws ParserException {
        List<String> tags = new ArrayList<>();
        List<HlsMediaPlaylist.Segment> segments = new ArrayList<>();
        Map<String, Map<String, String>> dateRangeTags = new LinkedHashMap<>();
        int playlistType = HlsMediaPlaylist.PLAYLIST_TYPE_UNKNOWN;
        long startOffsetUs = C.TIME_UNSET;
        long mediaSequence = 0;
        int version = 1;
        long targetDurationUs = C.TIME_UNSET;
        boolean hasIndependentSegments = false;
        boolean hasEndTag = false;
        boolean hasDiscontinuitySequence = false;
        int discontinuitySequence = 0;
        int relativeDiscontinuitySequence = 0;
        boolean hasProgramDateTime = false;
        long playlistStartTimeUs = 0;
        long segmentStartTimeUs = 0;
        long segmentDurationUs = 0;
        String segmentTitle = "";
        boolean hasGapTag = false;
        long byteRangeOffset = 0;
        long byteRangeLength = C.LENGTH_UNSET;
        long nextByteRangeOffset = 0;
        HlsMediaPlaylist.Segment initializationSegment = null;
        String keyUri = null;
        String keyIv = null;
        Map<String, DrmInitData.SchemeData> sampleAesSchemeDatas = new LinkedHashMap<>();
        String sampleAesSchemeType = null;
        DrmInitData segmentDrmInitData = null;
        DrmInitData protectionSchemes = null;

        // Low-latency tags (EXT-X-PART, EXT-X-SERVER-CONTROL, EXT-X-PRELOAD-HINT, EXT-X-SKIP,
        // EXT-X-RENDITION-REPORT) match no branch below. They only land in tags, unlike media3,
        // which parses them into parts, server control and rendition reports.
        for (String line : lines) {
            if (line.startsWith(TAG_PREFIX)) {
                tags.add(line);
            }
            if (line.startsWith("#EXT-X-PLAYLIST-TYPE:")) {
                String type = valueOf(line);
                if ("VOD".equals(type)) {
                    playlistType = HlsMediaPlaylist.PLAYLIST_TYPE_VOD;
                } else if ("EVENT".equals(type)) {
                    playlistType = HlsMediaPlaylist.PLAYLIST_TYPE_EVENT;
                }
            } else if (line.startsWith("#EXT-X-START:")) {
                startOffsetUs = secondsToUs(Double.parseDouble(required(parseAttributes(line), "TIME-OFFSET")));
            } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                targetDurationUs = Long.parseLong(valueOf(line)) * C.MICROS_PER_SECOND;
            } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                mediaSequence = Long.parseLong(valueOf(line));
            } else if (line.startsWith("#EXT-X-VERSION:")) {
                version = Integer.parseInt(valueOf(line));
            } else if (line.equals("#EXT-X-INDEPENDENT-SEGMENTS")) {
                hasIndependentSegments = true;
            } else if (line.startsWith("#EXT-X-DISCONTINUITY-SEQUENCE:")) {
                hasDiscontinuitySequence = true;
                discontinuitySequence = Integer.parseInt(valueOf(line));
            } else if (line.equals("#EXT-X-DISCONTINUITY")) {
                relativeDiscontinuitySequence++;
            } else if (line.equals("#EXT-X-ENDLIST")) {
                hasEndTag = true;
            } else if (line.equals("#EXT-X-GAP")) {
                hasGapTag = true;
            } else if (line.startsWith("#EXTINF:")) {
                String value = valueOf(line);
                int comma = value.indexOf(',');
                segmentDurationUs = secondsToUs(Double.parseDouble(
                        (comma == -1 ? value : value.substring(0, comma)).trim()));
                segmentTitle = comma == -1 ? "" : value.substring(comma + 1).trim();
            } else if (line.startsWith("#EXT-X-BYTERANGE:")) {
                String[] range = valueOf(line).split("@");
                byteRangeLength = Long.parseLong(range[0].trim());
                byteRangeOffset = range.length > 1 ? Long.parseLong(range[1].trim()) : nextByteRangeOffset;
            } else if (line.startsWith("#EXT-X-PROGRAM-DATE-TIME:")) {
                if (!hasProgramDateTime) {
                    long programDateTimeUs = Util.parseXsDateTime(valueOf(line)) * 1000;
                    playlistStartTimeUs = programDateTimeUs - segmentStartTimeUs;
                    hasProgramDateTime = true;
                }
            } else if (line.startsWith("#EXT-X-MAP:")) {
                Map<String, String> attributes = parseAttributes(line);
                long mapOffset = 0;
                long mapLength = C.LENGTH_UNSET;
                String range = attributes.get("BYTERANGE");
                if (range != null) {
                    String[] parts = range.split("@");
                    mapLength = Long.parseLong(parts[0].trim());
                    mapOffset = parts.length > 1 ? Long.parseLong(parts[1].trim()) : 0;
                }
                initializationSegment = new HlsMediaPlaylist.Segment(
                        resolve(baseUri, required(attributes, "URI")), null,
                        0, "", relativeDiscontinuitySequence, segmentStartTimeUs, segmentDrmInitData,
                        keyUri, keyIv, mapOffset, mapLength, false);
            } else if (line.startsWith("#EXT-X-KEY:")) {
                Map<String, String> attributes = parseAttributes(line);
                String method = required(attributes, "METHOD");
                String keyFormat = attributes.get("KEYFORMAT");
                if ("NONE".equals(method)) {
                    keyUri = null;
                    keyIv = null;
                    sampleAesSchemeDatas.clear();
                    sampleAesSchemeType = null;
                    segmentDrmInitData = null;
                } else if ("AES-128".equals(method)) {
                    keyUri = resolve(baseUri, required(attributes, "URI"));
                    keyIv = attributes.get("IV");
                } else if (keyFormat == null || "identity".equals(keyFormat)) {
                    // SAMPLE-AES with a plain key: the key is fetched like an AES-128 key.
                    keyUri = resolve(baseUri, required(attributes, "URI"));
                    keyIv = attributes.get("IV");
                } else {
                    DrmInitData.SchemeData schemeData = sampleAesSchemeData(keyFormat, attributes);
                    if (schemeData != null) {
                        sampleAesSchemeType = "SAMPLE-AES".equals(method) ? C.CENC_TYPE_cbcs : C.CENC_TYPE_cenc;
                        sampleAesSchemeDatas.put(keyFormat, schemeData);
                        segmentDrmInitData = new DrmInitData(sampleAesSchemeType,
                                new ArrayList<>(sampleAesSchemeDatas.values()));
                        if (protectionSchemes == null) {
                            protectionSchemes = segmentDrmInitData;
                        }
                    }
                }
            } else if (line.startsWith("#EXT-X-DATERANGE:")) {
                Map<String, String> attributes = parseAttributes(line);
                String id = required(attributes, "ID");
                Map<String, String> merged = dateRangeTags.get(id);
                if (merged == null) {
                    dateRangeTags.put(id, attributes);
                } else {
                    merged.putAll(attributes);
                }
            } else if (!line.startsWith("#")) {
                String iv = keyIv;
                if (keyUri != null && iv == null) {
                    // Without an IV attribute the media sequence number of the segment is the IV.
                    iv = "0x" + Long.toHexString(mediaSequence + segments.size());
                }
                if (byteRangeLength == C.LENGTH_UNSET) {
                    byteRangeOffset = 0;
                }
                segments.add(new HlsMediaPlaylist.Segment(resolve(baseUri, line), initializationSegment, segmentDurationUs,
                        segmentTitle, relativeDiscontinuitySequence, segmentStartTimeUs,
                        segmentDrmInitData, keyUri, iv, byteRangeOffset, byteRangeLength, hasGapTag));
                segmentStartTimeUs += segmentDurationUs;
                if (byteRangeLength != C.LENGTH_UNSET) {
                    nextByteRangeOffset = byteRangeOffset + byteRangeLength;
                }
                segmentDurationUs = 0;
                segmentTitle = "";
                hasGapTag = false;
                byteRangeLength = C.LENGTH_UNSET;
            }
        }

        long startTimeUs = hasProgramDateTime ? playlistStartTimeUs : 0;
        List<HlsMediaPlaylist.DateRange> dateRanges = buildDateRanges(dateRangeTags);
        List<Interstitial> interstitials = new ArrayList<>();
        for (HlsMediaPlaylist.DateRange dateRange : dateRanges) {
            if (INTERSTITIAL_CLASS.equals(dateRange.className)) {
                interstitials.add(buildInterstitial(baseUri, dateRange, hasProgramDateTime, startTimeUs));
            }
        }
        return new HlsMediaPlaylist(playlistType, baseUri, tags, startOffsetUs, startTimeUs,
                hasDiscontinuitySequence, discontinuitySequence, mediaSequence, version,
                targetDurationUs, hasIndependentSegments, hasEndTag, hasProgramDateTime,
                protectionSchemes, segments, dateRanges, interstitials);
    }

    /** Scheme data of a SAMPLE-AES key whose URI is a base64 data URI; null for other formats. */
    @Nullable
    private static DrmInitData.SchemeData sampleAesSchemeData(String keyFormat,
            Map<String, String> attributes) throws ParserException {
        String uri = required(attributes, "URI");
        int comma = uri.indexOf(',');
        if (!uri.startsWith("data:") || comma == -1) {
            return null;
        }
        byte[] data = Base64.decode(uri.substring(comma + 1), Base64.DEFAULT);
        UUID uuid;
        if (KEYFORMAT_WIDEVINE.equals(keyFormat)) {
            uuid = C.WIDEVINE_UUID;
        } else if (KEYFORMAT_PLAYREADY.equals(keyFormat)) {
            uuid = C.PLAYREADY_UUID;
            data = PsshAtomUtil.buildPsshAtom(C.PLAYREADY_UUID, data);
        } else {
            return null;
        }
        return new DrmInitData.SchemeData(uuid, MimeTypes.VIDEO_MP4, data);
    }

    private static List<HlsMediaPlaylist.DateRange> buildDateRanges(
            Map<String, Map<String, String>> dateRangeTags) throws ParserException {
        List<Map<String, String>> tags = new ArrayList<>(dateRangeTags.values());
        List<HlsMediaPlaylist.DateRange> dateRanges = new ArrayList<>();
        for (int i = 0; i < tags.size(); i++) {
            Map<String, String> attributes = tags.get(i);
            long startTimeUs = Util.parseXsDateTime(required(attributes, "START-DATE")) * 1000;
            String className = attributes.get("CLASS");
            double durationSec = parseDouble(attributes.get("DURATION"));
            double plannedDuration = parseDouble(attributes.get("PLANNED-DURATION"));
            long endTimeUs = C.TIME_UNSET;
            String endDate = attributes.get("END-DATE");
            if (endDate != null) {
                endTimeUs = Util.parseXsDateTime(endDate) * 1000;
            } else if (durationSec >= 0) {
                endTimeUs = startTimeUs + secondsToUs(durationSec);
            } else if ("YES".equals(attributes.get("END-ON-NEXT"))) {
                for (int j = i + 1; j < tags.size(); j++) {
                    Map<String, String> next = tags.get(j);
                    if (className != null && className.equals(next.get("CLASS")) && next.get("START-DATE") != null) {
                        endTimeUs = Util.parseXsDateTime(next.get("START-DATE")) * 1000;
                        break;
                    }
                }
            }
            Map<String, String> clientAttributes = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                if (entry.getKey().startsWith("X-")) {
                    clientAttributes.put(entry.getKey(), entry.getValue());
                }
            }
            dateRanges.add(new HlsMediaPlaylist.DateRange(required(attributes, "ID"), className,
                    startTimeUs, endTimeUs, durationSec, plannedDuration, attributes.get("CUE"),
                    attributes.get("SCTE35-CMD"), attributes.get("SCTE35-IN"),
                    attributes.get("SCTE35-OUT"), clientAttributes));
        }
        return dateRanges;
    }

    private static Interstitial buildInterstitial(String baseUri, HlsMediaPlaylist.DateRange dateRange,
            boolean hasProgramDateTime, long playlistStartTimeUs) {
        String assetUri = dateRange.clientAttributes.get("X-ASSET-URI");
        String assetList = dateRange.clientAttributes.get("X-ASSET-LIST");
        String resumeOffset = dateRange.clientAttributes.get("X-RESUME-OFFSET");
        double seconds = dateRange.durationSec >= 0 ? dateRange.durationSec : dateRange.plannedDuration;
        int durationMs = seconds >= 0 ? (int) Math.round(seconds * 1000) : -1;
        return new Interstitial(
                assetList == null ? null : Uri.parse(resolve(baseUri, assetList)),
                assetUri == null ? null : Uri.parse(resolve(baseUri, assetUri)),
                dateRange.id, dateRange.cue, durationMs,
                resumeOffset == null ? C.TIME_UNSET : secondsToUs(Double.parseDouble(resumeOffset)),
                hasProgramDateTime ? dateRange.startTimeUs - playlistStartTimeUs : C.TIME_UNSET);
    }

    /**
     * The attributes of a tag line ("#TAG:KEY=VALUE,KEY="quoted, value",..."), quotes removed, in
     * order.
     */
    private static Map<String, String> parseAttributes(String line) throws ParserException {
        Map<String, String> attributes = new LinkedHashMap<>();
        int colon = line.indexOf(':');
        if (colon == -1) {
            return attributes;
        }
        String list = line.substring(colon + 1);
        int pos = 0;
        while (pos < list.length()) {
            int equals = list.indexOf('=', pos);
            if (equals == -1) {
                throw ParserException.createForMalformedManifest("Malformed attributes: " + line, null);
            }
            String key = list.substring(pos, equals).trim();
            String value;
            int end;
            if (equals + 1 < list.length() && list.charAt(equals + 1) == '"') {
                int close = list.indexOf('"', equals + 2);
                if (close == -1) {
                    throw ParserException.createForMalformedManifest("Unterminated quote: " + line, null);
                }
                value = list.substring(equals + 2, close);
                end = list.indexOf(',', close);
            } else {
                end = list.indexOf(',', equals + 1);
                value = list.substring(equals + 1, end == -1 ? list.length() : end).trim();
            }
            attributes.put(key, value);
            pos = end == -1 ? list.length() : end + 1;
        }
        return attributes;
    }

    private static String required(Map<String, String> attributes, String name)
            throws ParserException {
        String value = attributes.get(name);
        if (value == null) {
            throw ParserException.createForMalformedManifest("Missing attribute " + name, null);
        }
        return value;
    }

    private static String valueOf(String tagLine) {
        return tagLine.substring(tagLine.indexOf(':') + 1).trim();
    }

    private static double parseDouble(@Nullable String value) {
        return value == null ? -1 : Double.parseDouble(value.trim());
    }

    private static long secondsToUs(double seconds) {
        return Math.round(seconds * C.MICROS_PER_SECOND);
    }

    /** Resolves a playlist reference against the playlist URL. */
    private static String resolve(String baseUri, String reference) {
        if (reference.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            return reference;
        }
        int end = baseUri.length();
        int query = baseUri.indexOf('?');
        if (query != -1) {
            end = query;
        }
        int hash = baseUri.indexOf('#');
        if (hash != -1 && hash < end) {
            end = hash;
        }
        String base = baseUri.substring(0, end);
        int authority = base.indexOf("//");
        int pathStart = authority == -1 ? 0 : base.indexOf('/', authority + 2);
        if (pathStart == -1) {
            base = base + "/";
            pathStart = base.length() - 1;
        }
        if (reference.startsWith("//")) {
            int schemeEnd = base.indexOf(':');
            return base.substring(0, schemeEnd + 1) + reference;
        }
        String path;
        if (reference.startsWith("/")) {
            path = reference;
        } else {
            String basePath = base.substring(pathStart);
            path = basePath.substring(0, basePath.lastIndexOf('/') + 1) + reference;
        }
        return base.substring(0, pathStart) + normalize(path);
    }

    /** Removes "." and ".." segments of a path (the query part is left alone). */
    private static String normalize(String path) {
        int query = path.indexOf('?');
        String tail = query == -1 ? "" : path.substring(query);
        String pathPart = query == -1 ? path : path.substring(0, query);
        String[] parts = pathPart.split("/", -1);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            boolean last = i == parts.length - 1;
            if (part.equals(".") || part.equals("..")) {
                if (part.equals("..") && out.size() > 1) {
                    out.remove(out.size() - 1);
                }
                if (last) {
                    out.add("");
                }
            } else {
                out.add(part);
            }
        }
        return String.join("/", out) + tail;
    }
}
