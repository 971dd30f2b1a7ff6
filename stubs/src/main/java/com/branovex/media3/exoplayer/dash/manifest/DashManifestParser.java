/* Stand-in for the media3 fork's DashManifestParser (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.dash.manifest;

import android.net.Uri;
import android.util.Base64;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.DrmInitData;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.MimeTypes;
import com.branovex.media3.common.ParserException;
import com.branovex.media3.common.util.Util;
import com.branovex.media3.common.util.XmlPullParserUtil;
import com.branovex.media3.extractor.metadata.emsg.EventMessage;
import com.branovex.media3.extractor.mp4.PsshAtomUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses a DASH MPD into a DashManifest with a pull parser that keeps namespace prefixes in the
 * names ("cenc:pssh", "dashif:Laurl"). Subclasses hook into the parse through the protected
 * methods: the adaptation set, audio channel and ContentProtection parsing, the building of
 * segment templates, the base URLs of each period and the merging of a period's adaptation sets.
 * Malformed input ends in a ParserException.
 */
public class DashManifestParser {

    private static final String SCHEME_ROLE = "urn:mpeg:dash:role:2011";
    private static final String SCHEME_AUDIO_PURPOSE = "urn:tva:metadata:cs:AudioPurposeCS:2007";
    private static final String SCHEME_TRICK_MODE = "http://dashif.org/guidelines/trickmode";
    private static final String SCHEME_MP4_PROTECTION = "urn:mpeg:dash:mp4protection:2011";
    private static final String DVB_PROFILE_PREFIX = "urn:dvb:dash:profile:dvb-dash:";

    /** The base URLs a period's content is resolved against. */
    public static final class PeriodUrlInfo {
        public final List<BaseUrl> baseUrls;

        public PeriodUrlInfo(List<BaseUrl> baseUrls) {
            this.baseUrls = baseUrls;
        }
    }

    /** A parsed Representation before the adaptation set's values are merged into it. */
    private static final class RepresentationInfo {
        final Format format;
        final List<BaseUrl> baseUrls;
        final SegmentBase segmentBase;
        @Nullable
        final String drmSchemeType;
        final List<DrmInitData.SchemeData> drmSchemeDatas;
        final List<Descriptor> inbandEventStreams;
        final List<Descriptor> essentialProperties;
        final List<Descriptor> supplementalProperties;

        RepresentationInfo(Format format, List<BaseUrl> baseUrls, SegmentBase segmentBase,
                @Nullable String drmSchemeType, List<DrmInitData.SchemeData> drmSchemeDatas,
                List<Descriptor> inbandEventStreams, List<Descriptor> essentialProperties,
                List<Descriptor> supplementalProperties) {
            this.format = format;
            this.baseUrls = baseUrls;
            this.segmentBase = segmentBase;
            this.drmSchemeType = drmSchemeType;
            this.drmSchemeDatas = drmSchemeDatas;
            this.inbandEventStreams = inbandEventStreams;
            this.essentialProperties = essentialProperties;
            this.supplementalProperties = supplementalProperties;
        }
    }

    private final long subtitleSubSampleOffsetUs;
    private final XmlPullParserFactory xmlParserFactory;

    public DashManifestParser() {
        this(Format.OFFSET_SAMPLE_RELATIVE);
    }

    /**
     * @param subtitleSubSampleOffsetUs the subsampleOffsetUs given to the formats of text
     *     representations.
     */
    public DashManifestParser(long subtitleSubSampleOffsetUs) {
        this.subtitleSubSampleOffsetUs = subtitleSubSampleOffsetUs;
        try {
            xmlParserFactory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            throw new IllegalStateException("No XmlPullParserFactory", e);
        }
    }

    /** Parses the MPD read from the stream; relative URLs resolve against uri. */
    public DashManifest parse(Uri uri, InputStream inputStream) throws IOException {
        try {
            XmlPullParser xpp = xmlParserFactory.newPullParser();
            xpp.setInput(inputStream, null);
            int eventType = xpp.next();
            while (eventType != XmlPullParser.START_TAG && eventType != XmlPullParser.END_DOCUMENT) {
                eventType = xpp.next();
            }
            if (eventType != XmlPullParser.START_TAG || !"MPD".equals(xpp.getName())) {
                throw ParserException.createForMalformedManifest(
                        "inputStream does not contain a valid media presentation description", null);
            }
            return parseMpd(xpp, uri);
        } catch (XmlPullParserException | RuntimeException e) {
            throw ParserException.createForMalformedManifest(e.getMessage(), e);
        }
    }

    private DashManifest parseMpd(XmlPullParser xpp, Uri uri)
            throws XmlPullParserException, IOException {
        boolean dvbProfileDeclared = isDvbProfileDeclared(parseProfiles(xpp, "profiles", new String[0]));
        long availabilityStartTimeMs = parseDateTime(xpp, "availabilityStartTime", C.TIME_UNSET);
        long durationMs = parseDuration(xpp, "mediaPresentationDuration", C.TIME_UNSET);
        long minBufferTimeMs = parseDuration(xpp, "minBufferTime", C.TIME_UNSET);
        boolean dynamic = "dynamic".equals(xpp.getAttributeValue(null, "type"));
        long minUpdatePeriodMs = dynamic ? parseDuration(xpp, "minimumUpdatePeriod", C.TIME_UNSET) : C.TIME_UNSET;
        long timeShiftBufferDepthMs =
                dynamic ? parseDuration(xpp, "timeShiftBufferDepth", C.TIME_UNSET) : C.TIME_UNSET;
        long suggestedPresentationDelayMs =
                dynamic ? parseDuration(xpp, "suggestedPresentationDelay", C.TIME_UNSET) : C.TIME_UNSET;
        long publishTimeMs = parseDateTime(xpp, "publishTime", C.TIME_UNSET);
        long baseUrlAvailabilityTimeOffsetUs = dynamic ? 0 : C.TIME_UNSET;

        String documentUrl = uri.toString();
        List<BaseUrl> documentBaseUrls = Collections.singletonList(new BaseUrl(documentUrl, documentUrl,
                dvbProfileDeclared ? BaseUrl.DEFAULT_DVB_PRIORITY : BaseUrl.DEFAULT_PRIORITY,
                BaseUrl.DEFAULT_WEIGHT));
        List<BaseUrl> baseUrls = new ArrayList<>();
        UtcTimingElement utcTiming = null;
        ServiceDescriptionElement serviceDescription = null;
        Uri location = null;
        List<Period> periods = new ArrayList<>();
        long nextPeriodStartMs = 0;
        boolean seenEarlyAccessPeriod = false;
        do {
            next(xpp);
            if (XmlPullParserUtil.isStartTag(xpp, "BaseURL")) {
                baseUrlAvailabilityTimeOffsetUs =
                        parseAvailabilityTimeOffsetUs(xpp, baseUrlAvailabilityTimeOffsetUs);
                baseUrls.addAll(parseBaseUrl(xpp, documentBaseUrls, dvbProfileDeclared));
            } else if (XmlPullParserUtil.isStartTag(xpp, "UTCTiming")) {
                utcTiming = new UtcTimingElement(parseString(xpp, "schemeIdUri", ""),
                        parseString(xpp, "value", ""));
                skipElement(xpp);
            } else if (XmlPullParserUtil.isStartTag(xpp, "Location")) {
                String text = parseText(xpp, "Location").trim();
                if (!text.isEmpty()) {
                    location = Uri.parse(RangedUri.resolve(documentUrl, text));
                }
            } else if (XmlPullParserUtil.isStartTag(xpp, "ServiceDescription")) {
                serviceDescription = parseServiceDescription(xpp);
            } else if (XmlPullParserUtil.isStartTag(xpp, "Period") && !seenEarlyAccessPeriod) {
                Pair<Period, Long> result = parsePeriod(xpp,
                        baseUrls.isEmpty() ? documentBaseUrls : baseUrls, nextPeriodStartMs,
                        baseUrlAvailabilityTimeOffsetUs, availabilityStartTimeMs,
                        timeShiftBufferDepthMs, dvbProfileDeclared);
                Period period = result.first;
                if (period.startMs == C.TIME_UNSET) {
                    if (!dynamic) {
                        throw ParserException.createForMalformedManifest(
                                "Unable to determine start of period " + periods.size(), null);
                    }
                    // A live period whose start is not known yet: it and the rest are left out.
                    seenEarlyAccessPeriod = true;
                } else {
                    long periodDurationMs = result.second;
                    nextPeriodStartMs = periodDurationMs == C.TIME_UNSET
                            ? C.TIME_UNSET : period.startMs + periodDurationMs;
                    periods.add(period);
                }
            } else {
                maybeSkipTag(xpp);
            }
        } while (!XmlPullParserUtil.isEndTag(xpp, "MPD"));

        if (durationMs == C.TIME_UNSET) {
            if (nextPeriodStartMs != C.TIME_UNSET && !periods.isEmpty()) {
                durationMs = nextPeriodStartMs;
            } else if (!dynamic) {
                throw ParserException.createForMalformedManifest(
                        "Unable to determine duration of static manifest.", null);
            }
        }
        if (periods.isEmpty()) {
            throw ParserException.createForMalformedManifest("No periods found.", null);
        }
        return new DashManifest(availabilityStartTimeMs, durationMs, minBufferTimeMs, dynamic,
                minUpdatePeriodMs, timeShiftBufferDepthMs, suggestedPresentationDelayMs, publishTimeMs,
                utcTiming, serviceDescription, location, periods);
    }

    private ServiceDescriptionElement parseServiceDescription(XmlPullParser xpp)
            throws XmlPullParserException, IOException {
        long targetOffsetMs = C.TIME_UNSET;
        long minOffsetMs = C.TIME_UNSET;
        long maxOffsetMs = C.TIME_UNSET;
        float minPlaybackSpeed = C.RATE_UNSET;
        float maxPlaybackSpeed = C.RATE_UNSET;
        do {
            next(xpp);
            if (XmlPullParserUtil.isStartTag(xpp, "Latency")) {
                targetOffsetMs = parseLong(xpp, "target", C.TIME_UNSET);
                minOffsetMs = parseLong(xpp, "min", C.TIME_UNSET);
                maxOffsetMs = parseLong(xpp, "max", C.TIME_UNSET);
                skipElement(xpp);
            } else if (XmlPullParserUtil.isStartTag(xpp, "PlaybackRate")) {
                minPlaybackSpeed = parseFloat(xpp, "min", C.RATE_UNSET);
                maxPlaybackSpeed = parseFloat(xpp, "max", C.RATE_UNSET);
                skipElement(xpp);
            } else {
                maybeSkipTag(xpp);
            }
        } while (!XmlPullParserUtil.isEndTag(xpp, "ServiceDescription"));
        return new ServiceDescriptionElement(targetOffsetMs, minOffsetMs, maxOffsetMs,
                minPlaybackSpeed, maxPlaybackSpeed);
    }

    /** Parses a Period; the second value is its duration attribute in ms, or C.TIME_UNSET. */
    private Pair<Period, Long> parsePeriod(XmlPullParser xpp, List<BaseUrl> parentBaseUrls,
            long defaultStartMs, long baseUrlAvailabilityTimeOffsetUs, long availabilityStartTimeMs,
            long timeShiftBufferDepthMs, boolean dvbProfileDeclared)
            throws XmlPullParserException, IOException {
        String id = xpp.getAttributeValue(null, "id");
        long startMs = parseDuration(xpp, "start", defaultStartMs);
        long periodStartUnixTimeMs = availabilityStartTimeMs != C.TIME_UNSET && startMs != C.TIME_UNSET
                ? availabilityStartTimeMs + startMs : C.TIME_UNSET;
        long durationMs = parseDuration(xpp, "duration", C.TIME_UNSET);
        SegmentBase segmentBase = null;
        Descriptor assetIdentifier = null;
        List<AdaptationSet> adaptationSets = new ArrayList<>();
        List<EventStream> eventStreams = new ArrayList<>();
        List<Descriptor> essentialProperties = new ArrayList<>();
        List<Descriptor> supplementalProperties = new ArrayList<>();
        List<BaseUrl> periodBaseUrls = new ArrayList<>();
        PeriodUrlInfo urlInfo = null;
        long segmentBaseAvailabilityTimeOffsetUs = C.TIME_UNSET;
        do {
            next(xpp);
            if (XmlPullParserUtil.isStartTag(xpp, "BaseURL")) {
                baseUrlAvailabilityTimeOffsetUs =
                        parseAvailabilityTimeOffsetUs(xpp, baseUrlAvailabilityTimeOffsetUs);
                periodBaseUrls.addAll(parseBaseUrl(xpp, parentBaseUrls, dvbProfileDeclared));
            } else if (XmlPullParserUtil.isStartTag(xpp, "AdaptationSet")) {
                if (urlInfo == null) {
                    urlInfo = maybeModifyPeriodUrlInfo(
                            periodBaseUrls.isEmpty() ? parentBaseUrls : periodBaseUrls);
                }
                adaptationSets.add(parseAdaptationSet(xpp, urlInfo.baseUrls, segmentBase, durationMs,
                        baseUrlAvailabilityTimeOffsetUs, segmentBaseAvailabilityTimeOffsetUs,
                        periodStartUnixTimeMs, timeShiftBufferDepthMs, dvbProfileDeclared));
            } else if (XmlPullParserUtil.isStartTag(xpp, "EventStream")) {
                eventStreams.add(parseEventStream(xpp));
            } else if (XmlPullParserUtil.isStartTag(xpp, "SegmentBase")) {
                segmentBase = parseSegmentBase(xpp, null);
            } else if (XmlPullParserUtil.isStartTag(xpp, "SegmentList")) {
                segmentBaseAvailabilityTimeOffsetUs =
                        parseAvailabilityTimeOffsetUs(xpp, C.TIME_UNSET);
                segmentBase = parseSegmentList(xpp, null, periodStartUnixTimeMs, durationMs,
                        baseUrlAvailabilityTimeOffsetUs, segmentBaseAvailabilityTimeOffsetUs,
                        timeShiftBufferDepthMs);
            } else if (XmlPullParserUtil.isStartTag(xpp, "SegmentTemplate")) {
                segmentBaseAvailabilityTimeOffsetUs =
                        parseAvailabilityTimeOffsetUs(xpp, C.TIME_UNSET);
                segmentBase = parseSegmentTemplate(xpp, null, durationMs,
                        baseUrlAvailabilityTimeOffsetUs, segmentBaseAvailabilityTimeOffsetUs,
                        timeShiftBufferDepthMs, periodStartUnixTimeMs);
            } else if (XmlPullParserUtil.isStartTag(xpp, "AssetIdentifier")) {
                assetIdentifier = parseDescriptor(xpp, "AssetIdentifier");
            } else if (XmlPullParserUtil.isStartTag(xpp, "EssentialProperty")) {
                essentialProperties.add(parseDescriptor(xpp, "EssentialProperty"));
            } else if (XmlPullParserUtil.isStartTag(xpp, "SupplementalProperty")) {
                supplementalProperties.add(parseDescriptor(xpp, "SupplementalProperty"));
            } else {
                maybeSkipTag(xpp);
            }
        } while (!XmlPullParserUtil.isEndTag(xpp, "Period"));
        if (urlInfo == null) {
            // Every period passes through the hook once, even one without adaptation sets.
            maybeModifyPeriodUrlInfo(periodBaseUrls.isEmpty() ? parentBaseUrls : periodBaseUrls);
        }
        Period period = new Period(id, startMs, maybeMergeAdaptationSets(adaptationSets),
                eventStreams, assetIdentifier, essentialProperties, supplementalProperties);
        return Pair.create(period, durationMs);
    }

    /**
     * Lets a subclass replace the base URLs of the period being parsed. Called once per period
     * with the period's own BaseURLs (or the MPD's when it has none); returns them unchanged.
     */
    protected PeriodUrlInfo maybeModifyPeriodUrlInfo(List<BaseUrl> baseUrls) {
        return new PeriodUrlInfo(baseUrls);
    }

    /** Lets a subclass merge the adaptation sets of a period; returns them unchanged. */
    protected List<AdaptationSet> maybeMergeAdaptationSets(List<AdaptationSet> adaptationSets) {
        return adaptationSets;
    }

    /** Parses an AdaptationSet; the parser stands on its start tag and ends on its end tag. */
    protected AdaptationSet parseAdaptationSet(XmlPullParser xpp, List<BaseUrl> parentBaseUrls,
            @Nullable SegmentBase segmentBase, long periodDurationMs,
            long baseUrlAvailabilityTimeOffsetUs, long segmentBaseAvailabilityTimeOffsetUs,
            long periodStartUnixTimeMs, long timeShiftBufferDepthMs, boolean dvbProfileDeclared)
            throws XmlPullParserException, IOException {
        long id = parseLong(xpp, "id", AdaptationSet.ID_UNSET);
        int contentType = parseContentType(xpp);
        String mimeType = xpp.getAttributeValue(null, "mimeType");
        String codecs = xpp.getAttributeValue(null, "codecs");
        int width = parseInt(xpp, "width", Format.NO_VALUE);
        int height = parseInt(xpp, "height", Format.NO_VALUE);
        float frameRate = parseFrameRate(xpp, Format.NO_VALUE);
        int audioChannels = Format.NO_VALUE;
        int audioSamplingRate = parseInt(xpp, "audioSamplingRate", Format.NO_VALUE);
        String language = xpp.getAttributeValue(null, "lang");
        String label = null;
        String drmSchemeType = null;
        List<DrmInitData.SchemeData> drmSchemeDatas = new ArrayList<>();
        List<Descriptor> inbandEventStreams = new ArrayList<>();
        List<Descriptor> accessibilityDescriptors = new ArrayList<>();
        List<Descriptor> roleDescriptors = new ArrayList<>();
        List<Descriptor> essentialProperties = new ArrayList<>();
        List<Descriptor> supplementalProperties = new ArrayList<>();
        List<Descriptor> viewpointDescriptors = new ArrayList<>();
        List<Descriptor> ratingDescriptors = new ArrayList<>();
        List<RepresentationInfo> representationInfos = new ArrayList<>();
        List<BaseUrl> baseUrls = new ArrayList<>();
        do {
            next(xpp);
            if (XmlPullParserUtil.isStartTag(xpp, "BaseURL")) {
                baseUrlAvailabilityTimeOffsetUs =
                        parseAvailabilityTimeOffsetUs(xpp, baseUrlAvailabilityTimeOffsetUs);
                baseUrls.addAll(parseBaseUrl(xpp, parentBaseUrls, dvbProfileDeclared));
            } else if (XmlPullParserUtil.isStartTag(xpp, "ContentProtection")) {
                Pair<String, DrmInitData.SchemeData> contentProtection = parseContentProtection(xpp);
                drmSchemeType = pickSchemeType(drmSchemeType, contentProtection.first);
                if (contentProtection.second != null) {
                    drmSchemeDatas.add(contentProtection.second);
                }
            } else if (XmlPullParserUtil.isStartTag(xpp, "ContentComponent")) {
                if (language == null) {
                    language = xpp.getAttributeValue(null, "lang");
                }
                if (contentType == C.TRACK_TYPE_UNKNOWN) {
                    contentType = parseContentType(xpp);
                }
                skipElement(xpp);
            } else if (XmlPullParserUtil.isStartTag(xpp, "Role")) {
                roleDescriptors.add(parseDescriptor(xpp, "Role"));
            } else if (XmlPullParserUtil.isStartTag(xpp, "AudioChannelConfiguration")) {
                audioChannels = parseAudioChannelConfiguration(xpp, codecs);
            } else if (XmlPullParserUtil.isStartTag(xpp, "Accessibility")) {
                accessibilityDescriptors.add(parseDescriptor(xpp, "Accessibility"));
            } else if (XmlPullParserUtil.isStartTag(xpp, "EssentialProperty")) {
                essentialProperties.add(parseDescriptor(xpp, "EssentialProperty"));
            } else if (XmlPullParserUtil.isStartTag(xpp, "SupplementalProperty")) {
                supplementalProperties.add(parseDescriptor(xpp, "SupplementalProperty"));
            } else if (XmlPullParserUtil.isStartTag(xpp, "Viewpoint")) {
                viewpointDescriptors.add(parseDescriptor(xpp, "Viewpoint"));
            } else if (XmlPullParserUtil.isStartTag(xpp, "Rating")) {
                ratingDescriptors.add(parseDescriptor(xpp, "Rating"));
            } else if (XmlPullParserUtil.isStartTag(xpp, "InbandEventStream")) {
                inbandEventStreams.add(parseDescriptor(xpp, "InbandEventStream"));
            } else if (XmlPullParserUtil.isStartTag(xpp, "Label")) {
                label = parseText(xpp, "Label").trim();
            } else if (XmlPullParserUtil.isStartTag(xpp, "Representation")) {
                representationInfos.add(parseRepresentation(xpp,
                        baseUrls.isEmpty() ? parentBaseUrls : baseUrls, mimeType, codecs, width,
                        height, frameRate, audioChannels, audioSamplingRate, language,
                        roleDescriptors, accessibilityDescriptors, essentialProperties,
                        supplementalProperties, segmentBase, periodStartUnixTimeMs,
                        periodDurationMs, baseUrlAvailabilityTimeOffsetUs,
                        segmentBaseAvailabilityTimeOffsetUs, timeShiftBufferDepthMs,
                        dvbProfileDeclared));
            } else if (XmlPullParserUtil.isStartTag(xpp, "SegmentBase")) {
                segmentBase = parseSegmentBase(xpp, segmentBase instanceof SegmentBase.SingleSegmentBase
                        ? (SegmentBase.SingleSegmentBase) segmentBase : null);
            } else if (XmlPullParserUtil.isStartTag(xpp, "SegmentList")) {
                segmentBaseAvailabilityTimeOffsetUs =
                        parseAvailabilityTimeOffsetUs(xpp, segmentBaseAvailabilityTimeOffsetUs);
                segmentBase = parseSegmentList(xpp, segmentBase instanceof SegmentBase.SegmentList
                                ? (SegmentBase.SegmentList) segmentBase : null, periodStartUnixTimeMs,
                        periodDurationMs, baseUrlAvailabilityTimeOffsetUs,
                        segmentBaseAvailabilityTimeOffsetUs, timeShiftBufferDepthMs);
            } else if (XmlPullParserUtil.isStartTag(xpp, "SegmentTemplate")) {
                segmentBaseAvailabilityTimeOffsetUs =
                        parseAvailabilityTimeOffsetUs(xpp, segmentBaseAvailabilityTimeOffsetUs);
                segmentBase = parseSegmentTemplate(xpp, segmentBase instanceof SegmentBase.SegmentTemplate
                                ? (SegmentBase.SegmentTemplate) segmentBase : null, periodDurationMs,
                        baseUrlAvailabilityTimeOffsetUs, segmentBaseAvailabilityTimeOffsetUs,
                        timeShiftBufferDepthMs, periodStartUnixTimeMs);
            } else {
                maybeSkipTag(xpp);
            }
        } while (!XmlPullParserUtil.isEndTag(xpp, "AdaptationSet"));

        List<Representation> representations = new ArrayList<>(representationInfos.size());
        for (RepresentationInfo info : representationInfos) {
            Representation representation = buildRepresentation(info, label, drmSchemeType,
                    drmSchemeDatas, inbandEventStreams);
            if (contentType == C.TRACK_TYPE_UNKNOWN) {
                contentType = trackTypeOf(representation.format);
            }
            representations.add(representation);
        }
        if (contentType == C.TRACK_TYPE_UNKNOWN && mimeType != null) {
            contentType = MimeTypes.getTrackType(mimeType);
        }
        return new AdaptationSet(id, contentType, representations, accessibilityDescriptors,
                essentialProperties, supplementalProperties, roleDescriptors, viewpointDescriptors,
                ratingDescriptors, inbandEventStreams);
    }

    private RepresentationInfo parseRepresentation(XmlPullParser xpp, List<BaseUrl> parentBaseUrls,
            @Nullable String adaptationMimeType, @Nullable String adaptationCodecs,
            int adaptationWidth, int adaptationHeight, float adaptationFrameRate,
            int adaptationAudioChannels, int adaptationAudioSamplingRate,
            @Nullable String language, List<Descriptor> adaptationRoles,
            List<Descriptor> adaptationAccessibility, List<Descriptor> adaptationEssential,
            List<Descriptor> adaptationSupplemental, @Nullable SegmentBase segmentBase,
            long periodStartUnixTimeMs, long periodDurationMs, long baseUrlAvailabilityTimeOffsetUs,
            long segmentBaseAvailabilityTimeOffsetUs, long timeShiftBufferDepthMs,
            boolean dvbProfileDeclared) throws XmlPullParserException, IOException {
        String id = xpp.getAttributeValue(null, "id");
        int bandwidth = parseInt(xpp, "bandwidth", Format.NO_VALUE);
        String mimeType = parseString(xpp, "mimeType", adaptationMimeType);
        String codecs = parseString(xpp, "codecs", adaptationCodecs);
        int width = parseInt(xpp, "width", adaptationWidth);
        int height = parseInt(xpp, "height", adaptationHeight);
        float frameRate = parseFrameRate(xpp, adaptationFrameRate);
        int audioChannels = adaptationAudioChannels;
        int audioSamplingRate = parseInt(xpp, "audioSamplingRate", adaptationAudioSamplingRate);
        String drmSchemeType = null;
        List<DrmInitData.SchemeData> drmSchemeDatas = new ArrayList<>();
        List<Descriptor> inbandEventStreams = new ArrayList<>();
        List<Descriptor> essentialProperties = new ArrayList<>();
        List<Descriptor> supplementalProperties = new ArrayList<>();
        List<BaseUrl> baseUrls = new ArrayList<>();
        do {
            next(xpp);
            if (XmlPullParserUtil.isStartTag(xpp, "BaseURL")) {
                baseUrlAvailabilityTimeOffsetUs =
                        parseAvailabilityTimeOffsetUs(xpp, baseUrlAvailabilityTimeOffsetUs);
                baseUrls.addAll(parseBaseUrl(xpp, parentBaseUrls, dvbProfileDeclared));
            } else if (XmlPullParserUtil.isStartTag(xpp, "AudioChannelConfiguration")) {
                audioChannels = parseAudioChannelConfiguration(xpp, codecs);
            } else if (XmlPullParserUtil.isStartTag(xpp, "SegmentBase")) {
                segmentBase = parseSegmentBase(xpp, segmentBase instanceof SegmentBase.SingleSegmentBase
                        ? (SegmentBase.SingleSegmentBase) segmentBase : null);
            } else if (XmlPullParserUtil.isStartTag(xpp, "SegmentList")) {
                segmentBaseAvailabilityTimeOffsetUs =
                        parseAvailabilityTimeOffsetUs(xpp, segmentBaseAvailabilityTimeOffsetUs);
                segmentBase = parseSegmentList(xpp, segmentBase instanceof SegmentBase.SegmentList
                                ? (SegmentBase.SegmentList) segmentBase : null, periodStartUnixTimeMs,
                        periodDurationMs, baseUrlAvailabilityTimeOffsetUs,
                        segmentBaseAvailabilityTimeOffsetUs, timeShiftBufferDepthMs);
            } else if (XmlPullParserUtil.isStartTag(xpp, "SegmentTemplate")) {
                segmentBaseAvailabilityTimeOffsetUs =
                        parseAvailabilityTimeOffsetUs(xpp, segmentBaseAvailabilityTimeOffsetUs);
                segmentBase = parseSegmentTemplate(xpp, segmentBase instanceof SegmentBase.SegmentTemplate
                                ? (SegmentBase.SegmentTemplate) segmentBase : null, periodDurationMs,
                        baseUrlAvailabilityTimeOffsetUs, segmentBaseAvailabilityTimeOffsetUs,
                        timeShiftBufferDepthMs, periodStartUnixTimeMs);
            } else if (XmlPullParserUtil.isStartTag(xpp, "ContentProtection")) {
                Pair<String, DrmInitData.SchemeData> contentProtection = parseContentProtection(xpp);
                drmSchemeType = pickSchemeType(drmSchemeType, contentProtection.first);
                if (contentProtection.second != null) {
                    drmSchemeDatas.add(contentProtection.second);
                }
            } else if (XmlPullParserUtil.isStartTag(xpp, "InbandEventStream")) {
                inbandEventStreams.add(parseDescriptor(xpp, "InbandEventStream"));
            } else if (XmlPullParserUtil.isStartTag(xpp, "EssentialProperty")) {
                essentialProperties.add(parseDescriptor(xpp, "EssentialProperty"));
            } else if (XmlPullParserUtil.isStartTag(xpp, "SupplementalProperty")) {
                supplementalProperties.add(parseDescriptor(xpp, "SupplementalProperty"));
            } else {
                maybeSkipTag(xpp);
            }
        } while (!XmlPullParserUtil.isEndTag(xpp, "Representation"));

        List<Descriptor> allProperties = new ArrayList<>(adaptationEssential);
        allProperties.addAll(adaptationSupplemental);
        allProperties.addAll(essentialProperties);
        allProperties.addAll(supplementalProperties);
        Format format = buildFormat(id, mimeType, width, height, frameRate, audioChannels,
                audioSamplingRate, bandwidth, language, adaptationRoles, adaptationAccessibility,
                allProperties, codecs);
        return new RepresentationInfo(format, baseUrls.isEmpty() ? parentBaseUrls : baseUrls,
                segmentBase != null ? segmentBase : new SegmentBase.SingleSegmentBase(),
                drmSchemeType, drmSchemeDatas, inbandEventStreams, essentialProperties,
                supplementalProperties);
    }

    private Format buildFormat(@Nullable String id, @Nullable String containerMimeType, int width,
            int height, float frameRate, int audioChannels, int audioSamplingRate, int bitrate,
            @Nullable String language, List<Descriptor> roleDescriptors,
            List<Descriptor> accessibilityDescriptors, List<Descriptor> properties,
            @Nullable String codecs) {
        String sampleMimeType = getSampleMimeType(containerMimeType, codecs);
        Format.Builder builder = new Format.Builder()
                .setId(id)
                .setContainerMimeType(containerMimeType)
                .setSampleMimeType(sampleMimeType)
                .setCodecs(codecs)
                .setPeakBitrate(bitrate)
                .setSelectionFlags(parseSelectionFlags(roleDescriptors))
                .setRoleFlags(parseRoleFlags(roleDescriptors, accessibilityDescriptors, properties))
                .setLanguage(language)
                .setWidth(width)
                .setHeight(height)
                .setFrameRate(frameRate)
                .setChannelCount(audioChannels)
                .setSampleRate(audioSamplingRate);
        if (MimeTypes.isText(sampleMimeType)) {
            builder.setSubsampleOffsetUs(subtitleSubSampleOffsetUs);
        }
        return builder.build();
    }

    private Representation buildRepresentation(RepresentationInfo info, @Nullable String label,
            @Nullable String adaptationSchemeType, List<DrmInitData.SchemeData> adaptationSchemeDatas,
            List<Descriptor> adaptationInbandEventStreams) {
        Format.Builder builder = info.format.buildUpon();
        if (label != null && info.format.label == null) {
            builder.setLabel(label);
        }
        List<DrmInitData.SchemeData> schemeDatas = new ArrayList<>();
        for (DrmInitData.SchemeData schemeData : adaptationSchemeDatas) {
            if (!schemeDatas.contains(schemeData)) {
                schemeDatas.add(schemeData);
            }
        }
        for (DrmInitData.SchemeData schemeData : info.drmSchemeDatas) {
            if (!schemeDatas.contains(schemeData)) {
                schemeDatas.add(schemeData);
            }
        }
        if (!schemeDatas.isEmpty()) {
            String schemeType = info.drmSchemeType != null ? info.drmSchemeType : adaptationSchemeType;
            builder.setDrmInitData(new DrmInitData(schemeType, schemeDatas));
        }
        List<Descriptor> inbandEventStreams = new ArrayList<>(adaptationInbandEventStreams);
        inbandEventStreams.addAll(info.inbandEventStreams);
        return Representation.newInstance(Representation.REVISION_ID_DEFAULT, builder.build(),
                info.baseUrls, info.segmentBase, inbandEventStreams, info.essentialProperties,
                info.supplementalProperties, null);
    }

    /**
     * Reads one ContentProtection element up to its end tag. Returns the protection scheme type
     * (the value of the mp4protection scheme, e.g. "cenc") and the scheme data of the DRM system,
     * or null data when no system could be identified.
     */
    protected Pair<String, DrmInitData.SchemeData> parseContentProtection(XmlPullParser xpp)
            throws XmlPullParserException, IOException {
        String schemeType = null;
        String licenseServerUrl = null;
        byte[] data = null;
        UUID uuid = null;
        UUID[] keyIds = null;
        List<DrmInitData.Laurl> laurls = new ArrayList<>();
        List<DrmInitData.Authzurl> authzurls = new ArrayList<>();
        String schemeIdUri = xpp.getAttributeValue(null, "schemeIdUri");
        if (schemeIdUri != null) {
            String scheme = schemeIdUri.toLowerCase(Locale.US);
            String defaultKid = XmlPullParserUtil.getAttributeValueIgnorePrefix(xpp, "default_KID");
            if (defaultKid != null && !defaultKid.trim().isEmpty()) {
                String[] kids = defaultKid.trim().split("\\s+");
                keyIds = new UUID[kids.length];
                for (int i = 0; i < kids.length; i++) {
                    keyIds[i] = UUID.fromString(kids[i]);
                }
            }
            if (SCHEME_MP4_PROTECTION.equals(scheme)) {
                schemeType = xpp.getAttributeValue(null, "value");
                if (keyIds != null) {
                    uuid = C.COMMON_PSSH_UUID;
                    data = PsshAtomUtil.buildPsshAtom(C.COMMON_PSSH_UUID, keyIds, null);
                }
            } else if (scheme.startsWith("urn:uuid:")) {
                uuid = UUID.fromString(schemeIdUri.substring("urn:uuid:".length()));
            }
        }
        do {
            next(xpp);
            if (XmlPullParserUtil.isStartTagIgnorePrefix(xpp, "pssh")) {
                String text = parseText(xpp, xpp.getName()).trim();
                if (!text.isEmpty()) {
                    byte[] pssh = Base64.decode(text, Base64.DEFAULT);
                    UUID psshUuid = PsshAtomUtil.parseUuid(pssh);
                    if (psshUuid != null) {
                        uuid = psshUuid;
                        data = pssh;
                    } else if (uuid != null) {
                        data = PsshAtomUtil.buildPsshAtom(uuid, pssh);
                    }
                }
            } else if (XmlPullParserUtil.isStartTagIgnorePrefix(xpp, "pro")) {
                String text = parseText(xpp, xpp.getName()).trim();
                if (!text.isEmpty() && data == null) {
                    uuid = C.PLAYREADY_UUID;
                    data = PsshAtomUtil.buildPsshAtom(C.PLAYREADY_UUID,
                            Base64.decode(text, Base64.DEFAULT));
                }
            } else if (XmlPullParserUtil.isStartTagIgnorePrefix(xpp, "laurl")
                    || XmlPullParserUtil.isStartTagIgnorePrefix(xpp, "Laurl")) {
                String attributeUrl = xpp.getAttributeValue(null, "licenseUrl");
                String licenseType = xpp.getAttributeValue(null, "licenseType");
                String text = parseText(xpp, xpp.getName()).trim();
                if (attributeUrl != null) {
                    licenseServerUrl = attributeUrl;
                } else if (!text.isEmpty()) {
                    laurls.add(new DrmInitData.Laurl(text, licenseType));
                }
            } else if (XmlPullParserUtil.isStartTagIgnorePrefix(xpp, "Authzurl")) {
                String authzType = xpp.getAttributeValue(null, "authzType");
                String text = parseText(xpp, xpp.getName()).trim();
                if (!text.isEmpty()) {
                    authzurls.add(new DrmInitData.Authzurl(text, authzType));
                }
            } else {
                maybeSkipTag(xpp);
            }
        } while (!XmlPullParserUtil.isEndTag(xpp, "ContentProtection"));
        DrmInitData.SchemeData schemeData = uuid == null ? null : new DrmInitData.SchemeData(uuid,
                licenseServerUrl, MimeTypes.VIDEO_MP4, data, keyIds,
                laurls.isEmpty() ? null : laurls.toArray(new DrmInitData.Laurl[0]),
                authzurls.isEmpty() ? null : authzurls.toArray(new DrmInitData.Authzurl[0]));
        return Pair.create(schemeType, schemeData);
    }

    /**
     * Reads an AudioChannelConfiguration element up to its end tag and returns the channel count,
     * Format.NO_VALUE when the scheme is unknown. A value of the MPEG scheme that is not a decimal
     * number throws NumberFormatException before the parser moves on.
     */
    protected int parseAudioChannelConfiguration(XmlPullParser xpp, @Nullable String codecs)
            throws IOException, XmlPullParserException {
        String schemeIdUri = parseString(xpp, "schemeIdUri", "").toLowerCase(Locale.US);
        int channelCount = Format.NO_VALUE;
        switch (schemeIdUri) {
            case "urn:mpeg:dash:23003:3:audio_channel_configuration:2011":
            case "tag:dts.com,2014:dash:audio_channel_configuration:2012":
            case "tag:dts.com,2018:uhd:audio_channel_configuration":
                channelCount = parseInt(xpp, "value", Format.NO_VALUE);
                break;
            case "urn:mpeg:mpegb:cicp:channelconfiguration":
                channelCount = cicpChannelCount(parseInt(xpp, "value", Format.NO_VALUE));
                break;
            case "tag:dolby.com,2014:dash:audio_channel_configuration:2011":
            case "urn:dolby:dash:audio_channel_configuration:2011":
                channelCount = dolbyChannelCount(xpp.getAttributeValue(null, "value"));
                break;
            default:
                break;
        }
        skipElement(xpp);
        return channelCount;
    }

    /** Channels of an MPEG-B CICP ChannelConfiguration index. */
    private static int cicpChannelCount(int index) {
        int[] channels = {Format.NO_VALUE, 1, 2, 3, 4, 5, 6, 8, Format.NO_VALUE, 3, 4, 7, 8,
                24, 8, 12, 10, 12, 14, 12, 14};
        return index >= 0 && index < channels.length ? channels[index] : Format.NO_VALUE;
    }

    /**
     * Channels of a Dolby channel mask (hex): one per set bit, two for the bits that stand for a
     * pair of speakers.
     */
    private static int dolbyChannelCount(@Nullable String value) {
        if (value == null) {
            return Format.NO_VALUE;
        }
        try {
            int mask = Integer.parseInt(value.trim(), 16);
            int pairBits = (1 << 10) | (1 << 9) | (1 << 6) | (1 << 5) | (1 << 4) | (1 << 2);
            return Integer.bitCount(mask) + Integer.bitCount(mask & pairBits);
        } catch (NumberFormatException e) {
            return Format.NO_VALUE;
        }
    }

    /** Builds the SegmentTemplate of the values read; subclasses may adjust them. */
    protected SegmentBase.SegmentTemplate buildSegmentTemplate(@Nullable RangedUri initialization,
            long timescale, long presentationTimeOffset, long startNumber, long endNumber,
            long duration, @Nullable List<SegmentBase.SegmentTimelineElement> timeline,
            long availabilityTimeOffsetUs, @Nullable UrlTemplate initializationTemplate,
            @Nullable UrlTemplate mediaTemplate, long timeShiftBufferDepthMs,
            long periodStartUnixTimeMs) {
        return new SegmentBase.SegmentTemplate(initialization, timescale, presentationTimeOffset,
                startNumber, endNumber, duration, timeline, availabilityTimeOffsetUs,
                initializationTemplate, mediaTemplate, msToUs(timeShiftBufferDepthMs),
                msToUs(periodStartUnixTimeMs));
    }

    private SegmentBase.SingleSegmentBase parseSegmentBase(XmlPullParser xpp,
            @Nullable SegmentBase.SingleSegmentBase parent)
            throws XmlPullParserException, IOException {
        long timescale = parseLong(xpp, "timescale", parent != null ? parent.timescale : 1);
        long presentationTimeOffset = parseLong(xpp, "presentationTimeOffset",
                parent != null ? parent.presentationTimeOffset : 0);
        long indexStart = parent != null ? parent.indexStart : 0;
        long indexLength = parent != null ? parent.indexLength : 0;
        String indexRange = xpp.getAttributeValue(null, "indexRange");
        if (indexRange != null) {
            long[] range = parseRange(indexRange);
            indexStart = range[0];
            indexLength = range[1];
        }
        RangedUri initialization = parent != null ? parent.initialization : null;
        do {
            next(xpp);
            if (XmlPullParserUtil.isStartTag(xpp, "Initialization")) {
                initialization = parseRangedUrl(xpp, "sourceURL", "range");
            } else {
                maybeSkipTag(xpp);
            }
        } while (!XmlPullParserUtil.isEndTag(xpp, "SegmentBase"));
        return new SegmentBase.SingleSegmentBase(initialization, timescale, presentationTimeOffset,
                indexStart, indexLength);
    }

    private SegmentBase.SegmentList parseSegmentList(XmlPullParser xpp,
            @Nullable SegmentBase.SegmentList parent, long periodStartUnixTimeMs,
            long periodDurationMs, long baseUrlAvailabilityTimeOffsetUs,
            long segmentBaseAvailabilityTimeOffsetUs, long timeShiftBufferDepthMs)
            throws XmlPullParserException, IOException {
        long timescale = parseLong(xpp, "timescale", parent != null ? parent.timescale : 1);
        long presentationTimeOffset = parseLong(xpp, "presentationTimeOffset",
                parent != null ? parent.presentationTimeOffset : 0);
        long duration = parseLong(xpp, "duration", parent != null ? parent.duration : C.TIME_UNSET);
        long startNumber = parseLong(xpp, "startNumber", parent != null ? parent.startNumber : 1);
        RangedUri initialization = null;
        List<SegmentBase.SegmentTimelineElement> timeline = null;
        List<RangedUri> segments = null;
        do {
            next(xpp);
            if (XmlPullParserUtil.isStartTag(xpp, "Initialization")) {
                initialization = parseRangedUrl(xpp, "sourceURL", "range");
            } else if (XmlPullParserUtil.isStartTag(xpp, "SegmentTimeline")) {
                timeline = parseSegmentTimeline(xpp, timescale, presentationTimeOffset, periodDurationMs);
            } else if (XmlPullParserUtil.isStartTag(xpp, "SegmentURL")) {
                if (segments == null) {
                    segments = new ArrayList<>();
                }
                segments.add(parseRangedUrl(xpp, "media", "mediaRange"));
            } else {
                maybeSkipTag(xpp);
            }
        } while (!XmlPullParserUtil.isEndTag(xpp, "SegmentList"));
        if (parent != null) {
            initialization = initialization != null ? initialization : parent.initialization;
            timeline = timeline != null ? timeline : parent.segmentTimeline;
            segments = segments != null ? segments : parent.mediaSegments;
        }
        return new SegmentBase.SegmentList(initialization, timescale, presentationTimeOffset,
                startNumber, duration, timeline,
                sumOffsets(baseUrlAvailabilityTimeOffsetUs, segmentBaseAvailabilityTimeOffsetUs),
                segments != null ? segments : Collections.emptyList(),
                msToUs(timeShiftBufferDepthMs), msToUs(periodStartUnixTimeMs));
    }

    private SegmentBase.SegmentTemplate parseSegmentTemplate(XmlPullParser xpp,
            @Nullable SegmentBase.SegmentTemplate parent, long periodDurationMs,
            long baseUrlAvailabilityTimeOffsetUs, long segmentBaseAvailabilityTimeOffsetUs,
            long timeShiftBufferDepthMs, long periodStartUnixTimeMs)
            throws XmlPullParserException, IOException {
        long timescale = parseLong(xpp, "timescale", parent != null ? parent.timescale : 1);
        long presentationTimeOffset = parseLong(xpp, "presentationTimeOffset",
                parent != null ? parent.presentationTimeOffset : 0);
        long duration = parseLong(xpp, "duration", parent != null ? parent.duration : C.TIME_UNSET);
        long startNumber = parseLong(xpp, "startNumber", parent != null ? parent.startNumber : 1);
        long endNumber = parseLong(xpp, "endNumber", parent != null ? parent.endNumber : C.INDEX_UNSET);
        UrlTemplate mediaTemplate = parseUrlTemplate(xpp, "media",
                parent != null ? parent.mediaTemplate : null);
        UrlTemplate initializationTemplate = parseUrlTemplate(xpp, "initialization",
                parent != null ? parent.initializationTemplate : null);
        RangedUri initialization = null;
        List<SegmentBase.SegmentTimelineElement> timeline = null;
        do {
            next(xpp);
            if (XmlPullParserUtil.isStartTag(xpp, "Initialization")) {
                initialization = parseRangedUrl(xpp, "sourceURL", "range");
            } else if (XmlPullParserUtil.isStartTag(xpp, "SegmentTimeline")) {
                timeline = parseSegmentTimeline(xpp, timescale, presentationTimeOffset, periodDurationMs);
            } else {
                maybeSkipTag(xpp);
            }
        } while (!XmlPullParserUtil.isEndTag(xpp, "SegmentTemplate"));
        if (parent != null) {
            initialization = initialization != null ? initialization : parent.initialization;
            timeline = timeline != null ? timeline : parent.segmentTimeline;
        }
        return buildSegmentTemplate(initialization, timescale, presentationTimeOffset, startNumber,
                endNumber, duration, timeline,
                sumOffsets(baseUrlAvailabilityTimeOffsetUs, segmentBaseAvailabilityTimeOffsetUs),
                initializationTemplate, mediaTemplate, timeShiftBufferDepthMs, periodStartUnixTimeMs);
    }

    /**
     * Reads the S elements of a SegmentTimeline. A negative repeat count repeats the element up to
     * the next element's start, or for the last one up to the end of the period.
     */
    private List<SegmentBase.SegmentTimelineElement> parseSegmentTimeline(XmlPullParser xpp,
            long timescale, long presentationTimeOffset, long periodDurationMs)
            throws XmlPullParserException, IOException {
        List<SegmentBase.SegmentTimelineElement> elements = new ArrayList<>();
        long time = presentationTimeOffset;
        long pendingDuration = C.TIME_UNSET;
        int pendingRepeat = 0;
        boolean pending = false;
        do {
            next(xpp);
            if (XmlPullParserUtil.isStartTag(xpp, "S")) {
                long start = parseLong(xpp, "t", C.TIME_UNSET);
                if (pending) {
                    time = addTimelineElements(elements, time, pendingDuration, pendingRepeat, start);
                }
                if (start != C.TIME_UNSET) {
                    time = start;
                }
                pendingDuration = parseLong(xpp, "d", C.TIME_UNSET);
                pendingRepeat = parseInt(xpp, "r", 0);
                pending = true;
                skipElement(xpp);
            } else {
                maybeSkipTag(xpp);
            }
        } while (!XmlPullParserUtil.isEndTag(xpp, "SegmentTimeline"));
        if (pending) {
            long periodEnd = periodDurationMs == C.TIME_UNSET ? C.TIME_UNSET
                    : presentationTimeOffset + SegmentBase.scale(periodDurationMs, timescale, 1000);
            addTimelineElements(elements, time, pendingDuration, pendingRepeat, periodEnd);
        }
        return elements;
    }

    private static long addTimelineElements(List<SegmentBase.SegmentTimelineElement> elements,
            long time, long duration, int repeat, long endTime) {
        if (duration == C.TIME_UNSET || duration <= 0) {
            throw new IllegalArgumentException("S element without a positive duration");
        }
        long count = repeat + 1L;
        if (repeat < 0) {
            count = endTime == C.TIME_UNSET || endTime <= time ? 1 : (endTime - time + duration - 1) / duration;
        }
        for (long i = 0; i < count; i++) {
            elements.add(new SegmentBase.SegmentTimelineElement(time, duration));
            time += duration;
        }
        return time;
    }

    private EventStream parseEventStream(XmlPullParser xpp) throws XmlPullParserException, IOException {
        String schemeIdUri = parseString(xpp, "schemeIdUri", "");
        String value = parseString(xpp, "value", "");
        long timescale = parseLong(xpp, "timescale", 1);
        long presentationTimeOffset = parseLong(xpp, "presentationTimeOffset", 0);
        List<Long> times = new ArrayList<>();
        List<EventMessage> events = new ArrayList<>();
        do {
            next(xpp);
            if (XmlPullParserUtil.isStartTag(xpp, "Event")) {
                long id = parseLong(xpp, "id", 0);
                long duration = parseLong(xpp, "duration", C.TIME_UNSET);
                long presentationTime = parseLong(xpp, "presentationTime", 0);
                String messageData = xpp.getAttributeValue(null, "messageData");
                String contentEncoding = xpp.getAttributeValue(null, "contentEncoding");
                String content = readElementContent(xpp, "Event");
                byte[] data;
                if (messageData != null) {
                    data = messageData.getBytes(StandardCharsets.UTF_8);
                } else if ("base64".equalsIgnoreCase(contentEncoding)) {
                    data = Base64.decode(content.trim(), Base64.DEFAULT);
                } else {
                    data = content.getBytes(StandardCharsets.UTF_8);
                }
                long durationMs = duration == C.TIME_UNSET
                        ? C.TIME_UNSET : SegmentBase.scale(duration, 1000, timescale);
                times.add(SegmentBase.scale(presentationTime - presentationTimeOffset,
                        C.MICROS_PER_SECOND, timescale));
                events.add(new EventMessage(schemeIdUri, value, durationMs, id, data));
            } else {
                maybeSkipTag(xpp);
            }
        } while (!XmlPullParserUtil.isEndTag(xpp, "EventStream"));
        long[] presentationTimesUs = new long[times.size()];
        for (int i = 0; i < presentationTimesUs.length; i++) {
            presentationTimesUs[i] = times.get(i);
        }
        return new EventStream(schemeIdUri, value, timescale, presentationTimeOffset,
                presentationTimesUs, events.toArray(new EventMessage[0]));
    }

    /** The content of the current element as XML text; the parser ends on its end tag. */
    private static String readElementContent(XmlPullParser xpp, String name)
            throws XmlPullParserException, IOException {
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        while (true) {
            int eventType = next(xpp);
            if (eventType == XmlPullParser.START_TAG) {
                depth++;
                sb.append('<').append(xpp.getName());
                for (int i = 0; i < xpp.getAttributeCount(); i++) {
                    sb.append(' ').append(xpp.getAttributeName(i)).append("=\"")
                            .append(escapeXml(xpp.getAttributeValue(i))).append('"');
                }
                sb.append('>');
            } else if (eventType == XmlPullParser.END_TAG) {
                if (depth == 0 && name.equals(xpp.getName())) {
                    return sb.toString();
                }
                depth--;
                sb.append("</").append(xpp.getName()).append('>');
            } else if (eventType == XmlPullParser.TEXT) {
                sb.append(escapeXml(xpp.getText()));
            }
        }
    }

    private static String escapeXml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private Descriptor parseDescriptor(XmlPullParser xpp, String tag)
            throws XmlPullParserException, IOException {
        String schemeIdUri = parseString(xpp, "schemeIdUri", "");
        String value = xpp.getAttributeValue(null, "value");
        String id = xpp.getAttributeValue(null, "id");
        skipElement(xpp);
        return new Descriptor(schemeIdUri, value, id);
    }

    private static RangedUri parseRangedUrl(XmlPullParser xpp, String urlAttribute,
            String rangeAttribute) throws XmlPullParserException, IOException {
        String url = xpp.getAttributeValue(null, urlAttribute);
        long start = 0;
        long length = C.LENGTH_UNSET;
        String range = xpp.getAttributeValue(null, rangeAttribute);
        if (range != null) {
            long[] parsed = parseRange(range);
            start = parsed[0];
            length = parsed[1];
        }
        skipElement(xpp);
        return new RangedUri(url, start, length);
    }

    /** "first-last" as {start, length}; length C.LENGTH_UNSET for an open range "first-". */
    private static long[] parseRange(String range) {
        String[] parts = range.trim().split("-", -1);
        long start = Long.parseLong(parts[0].trim());
        long length = C.LENGTH_UNSET;
        if (parts.length == 2 && !parts[1].trim().isEmpty()) {
            length = Long.parseLong(parts[1].trim()) - start + 1;
        }
        return new long[] {start, length};
    }

    /**
     * Reads a BaseURL element up to its end tag and resolves it against each parent base URL. An
     * absolute URL gives one entry; a relative one gives one per parent, with the parent's service
     * location, priority and weight unless the element sets its own.
     */
    protected List<BaseUrl> parseBaseUrl(XmlPullParser xpp, List<BaseUrl> parentBaseUrls,
            boolean dvbProfileDeclared) throws XmlPullParserException, IOException {
        String priorityValue = XmlPullParserUtil.getAttributeValueIgnorePrefix(xpp, "priority");
        String weightValue = XmlPullParserUtil.getAttributeValueIgnorePrefix(xpp, "weight");
        String serviceLocation = xpp.getAttributeValue(null, "serviceLocation");
        int priority = priorityValue != null ? Integer.parseInt(priorityValue.trim())
                : dvbProfileDeclared ? BaseUrl.DEFAULT_DVB_PRIORITY : BaseUrl.DEFAULT_PRIORITY;
        int weight = weightValue != null ? Integer.parseInt(weightValue.trim()) : BaseUrl.DEFAULT_WEIGHT;
        String url = parseText(xpp, xpp.getName()).trim();
        List<BaseUrl> baseUrls = new ArrayList<>();
        if (RangedUri.isAbsolute(url)) {
            baseUrls.add(new BaseUrl(url, serviceLocation != null ? serviceLocation : url, priority, weight));
            return baseUrls;
        }
        for (BaseUrl parent : parentBaseUrls) {
            String resolved = RangedUri.resolve(parent.url, url);
            baseUrls.add(new BaseUrl(resolved,
                    serviceLocation != null ? serviceLocation : parent.serviceLocation,
                    priorityValue != null ? priority : parent.priority,
                    weightValue != null ? weight : parent.weight));
        }
        return baseUrls;
    }

    /** The availabilityTimeOffset of the element added to the parent's, in microseconds. */
    private static long parseAvailabilityTimeOffsetUs(XmlPullParser xpp, long parentOffsetUs) {
        String value = xpp.getAttributeValue(null, "availabilityTimeOffset");
        if (value == null) {
            return parentOffsetUs;
        }
        long offsetUs = "INF".equals(value.trim()) ? Long.MAX_VALUE
                : (long) (Double.parseDouble(value.trim()) * C.MICROS_PER_SECOND);
        return sumOffsets(parentOffsetUs, offsetUs);
    }

    private static long sumOffsets(long a, long b) {
        if (a == C.TIME_UNSET) {
            return b;
        }
        if (b == C.TIME_UNSET) {
            return a;
        }
        if (a == Long.MAX_VALUE || b == Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        return a + b;
    }

    private static long msToUs(long timeMs) {
        return timeMs == C.TIME_UNSET ? C.TIME_UNSET : timeMs * 1000;
    }

    @Nullable
    private static UrlTemplate parseUrlTemplate(XmlPullParser xpp, String name,
            @Nullable UrlTemplate defaultValue) {
        String value = xpp.getAttributeValue(null, name);
        return value != null ? UrlTemplate.compile(value) : defaultValue;
    }

    private static int parseContentType(XmlPullParser xpp) {
        String contentType = xpp.getAttributeValue(null, "contentType");
        if (contentType == null) {
            return C.TRACK_TYPE_UNKNOWN;
        }
        switch (contentType) {
            case "audio":
                return C.TRACK_TYPE_AUDIO;
            case "video":
                return C.TRACK_TYPE_VIDEO;
            case "text":
                return C.TRACK_TYPE_TEXT;
            case "image":
                return C.TRACK_TYPE_IMAGE;
            default:
                return C.TRACK_TYPE_UNKNOWN;
        }
    }

    private static int trackTypeOf(Format format) {
        int type = MimeTypes.getTrackType(format.sampleMimeType);
        return type != C.TRACK_TYPE_UNKNOWN ? type : MimeTypes.getTrackType(format.containerMimeType);
    }

    /** A scheme type of a ContentProtection; a known protection scheme wins over other values. */
    @Nullable
    private static String pickSchemeType(@Nullable String current, @Nullable String candidate) {
        if (candidate == null) {
            return current;
        }
        if (current == null) {
            return candidate;
        }
        boolean known = candidate.equals("cenc") || candidate.equals("cbcs")
                || candidate.equals("cbc1") || candidate.equals("cens");
        boolean currentKnown = current.equals("cenc") || current.equals("cbcs")
                || current.equals("cbc1") || current.equals("cens");
        return known && !currentKnown ? candidate : current;
    }

    /** The sample MIME type from the container MIME type and the codecs. */
    @Nullable
    private static String getSampleMimeType(@Nullable String containerMimeType, @Nullable String codecs) {
        if (containerMimeType == null) {
            return null;
        }
        if (MimeTypes.isAudio(containerMimeType)) {
            String fromCodecs = MimeTypes.getAudioMediaMimeType(codecs);
            return fromCodecs != null ? fromCodecs : codecs == null ? containerMimeType : null;
        }
        if (MimeTypes.isVideo(containerMimeType)) {
            String fromCodecs = MimeTypes.getVideoMediaMimeType(codecs);
            return fromCodecs != null ? fromCodecs : codecs == null ? containerMimeType : null;
        }
        if (MimeTypes.isImage(containerMimeType) || MimeTypes.isText(containerMimeType)) {
            return containerMimeType;
        }
        if (MimeTypes.APPLICATION_MP4.equals(containerMimeType) && codecs != null) {
            if (codecs.startsWith("stpp")) {
                return MimeTypes.APPLICATION_TTML;
            } else if (codecs.startsWith("wvtt")) {
                return MimeTypes.TEXT_VTT;
            }
        }
        if (MimeTypes.APPLICATION_RAWCC.equals(containerMimeType) && codecs != null) {
            if (codecs.contains("cea708")) {
                return MimeTypes.APPLICATION_CEA708;
            } else if (codecs.contains("eia608") || codecs.contains("cea608")) {
                return MimeTypes.APPLICATION_CEA608;
            }
        }
        return null;
    }

    private static int parseSelectionFlags(List<Descriptor> roleDescriptors) {
        int flags = 0;
        for (Descriptor descriptor : roleDescriptors) {
            if (SCHEME_ROLE.equalsIgnoreCase(descriptor.schemeIdUri)
                    && ("forced_subtitle".equals(descriptor.value)
                    || "forced-subtitle".equals(descriptor.value))) {
                flags |= C.SELECTION_FLAG_FORCED;
            }
        }
        return flags;
    }

    private static int parseRoleFlags(List<Descriptor> roleDescriptors,
            List<Descriptor> accessibilityDescriptors, List<Descriptor> properties) {
        int flags = 0;
        for (Descriptor descriptor : roleDescriptors) {
            if (SCHEME_ROLE.equalsIgnoreCase(descriptor.schemeIdUri)) {
                flags |= roleFlagOf(descriptor.value);
            }
        }
        for (Descriptor descriptor : accessibilityDescriptors) {
            if (SCHEME_ROLE.equalsIgnoreCase(descriptor.schemeIdUri)) {
                flags |= roleFlagOf(descriptor.value);
            } else if (SCHEME_AUDIO_PURPOSE.equalsIgnoreCase(descriptor.schemeIdUri)) {
                if ("1".equals(descriptor.value)) {
                    flags |= C.ROLE_FLAG_DESCRIBES_VIDEO;
                } else if ("2".equals(descriptor.value)) {
                    flags |= C.ROLE_FLAG_ENHANCED_DIALOG_INTELLIGIBILITY;
                }
            }
        }
        for (Descriptor descriptor : properties) {
            if (SCHEME_TRICK_MODE.equalsIgnoreCase(descriptor.schemeIdUri)) {
                flags |= C.ROLE_FLAG_TRICK_PLAY;
            }
        }
        return flags;
    }

    private static int roleFlagOf(@Nullable String value) {
        if (value == null) {
            return 0;
        }
        switch (value) {
            case "main":
                return C.ROLE_FLAG_MAIN;
            case "alternate":
                return C.ROLE_FLAG_ALTERNATE;
            case "supplementary":
                return C.ROLE_FLAG_SUPPLEMENTARY;
            case "commentary":
                return C.ROLE_FLAG_COMMENTARY;
            case "dub":
                return C.ROLE_FLAG_DUB;
            case "emergency":
                return C.ROLE_FLAG_EMERGENCY;
            case "caption":
                return C.ROLE_FLAG_CAPTION;
            case "forced_subtitle":
            case "forced-subtitle":
            case "subtitle":
                return C.ROLE_FLAG_SUBTITLE;
            case "sign":
                return C.ROLE_FLAG_SIGN;
            case "description":
                return C.ROLE_FLAG_DESCRIBES_VIDEO;
            case "enhanced-audio-intelligibility":
                return C.ROLE_FLAG_ENHANCED_DIALOG_INTELLIGIBILITY;
            default:
                return 0;
        }
    }

    private static float parseFrameRate(XmlPullParser xpp, float defaultValue) {
        String value = xpp.getAttributeValue(null, "frameRate");
        if (value == null) {
            return defaultValue;
        }
        int slash = value.indexOf('/');
        if (slash == -1) {
            return Float.parseFloat(value.trim());
        }
        float numerator = Float.parseFloat(value.substring(0, slash).trim());
        float denominator = Float.parseFloat(value.substring(slash + 1).trim());
        return denominator == 0 ? defaultValue : numerator / denominator;
    }

    private static long parseDuration(XmlPullParser xpp, String name, long defaultValue) {
        String value = xpp.getAttributeValue(null, name);
        return value == null ? defaultValue : Util.parseXsDuration(value);
    }

    private static long parseDateTime(XmlPullParser xpp, String name, long defaultValue)
            throws ParserException {
        String value = xpp.getAttributeValue(null, name);
        return value == null ? defaultValue : Util.parseXsDateTime(value);
    }

    private static long parseLong(XmlPullParser xpp, String name, long defaultValue) {
        String value = xpp.getAttributeValue(null, name);
        return value == null ? defaultValue : Long.parseLong(value.trim());
    }

    private static float parseFloat(XmlPullParser xpp, String name, float defaultValue) {
        String value = xpp.getAttributeValue(null, name);
        return value == null ? defaultValue : Float.parseFloat(value.trim());
    }

    protected static int parseInt(XmlPullParser xpp, String name, int defaultValue) {
        String value = xpp.getAttributeValue(null, name);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    protected static String parseString(XmlPullParser xpp, String name, String defaultValue) {
        String value = xpp.getAttributeValue(null, name);
        return value == null ? defaultValue : value;
    }

    /**
     * The text of the element the parser stands on; nested elements are skipped. The parser ends
     * on the element's end tag.
     */
    protected static String parseText(XmlPullParser xpp, String label)
            throws XmlPullParserException, IOException {
        StringBuilder text = new StringBuilder();
        do {
            next(xpp);
            if (xpp.getEventType() == XmlPullParser.TEXT) {
                text.append(xpp.getText());
            } else {
                maybeSkipTag(xpp);
            }
        } while (!XmlPullParserUtil.isEndTag(xpp, label));
        return text.toString();
    }

    /** The comma separated profiles of the attribute, or defaultValue when it is absent. */
    protected static String[] parseProfiles(XmlPullParser xpp, String attributeName,
            String[] defaultValue) {
        String value = xpp.getAttributeValue(null, attributeName);
        if (value == null) {
            return defaultValue;
        }
        String[] profiles = value.split(",");
        for (int i = 0; i < profiles.length; i++) {
            profiles[i] = profiles[i].trim();
        }
        return profiles;
    }

    /** True when one of the profiles is a DVB-DASH profile. */
    protected static boolean isDvbProfileDeclared(String[] profiles) {
        for (String profile : profiles) {
            if (profile.startsWith(DVB_PROFILE_PREFIX)) {
                return true;
            }
        }
        return false;
    }

    /** Moves to the next event; a document that ends inside an element is malformed. */
    private static int next(XmlPullParser xpp) throws XmlPullParserException, IOException {
        int eventType = xpp.next();
        if (eventType == XmlPullParser.END_DOCUMENT) {
            throw ParserException.createForMalformedManifest("Unexpected end of document", null);
        }
        return eventType;
    }

    /** Skips the element the parser stands on, children included, when it is on a start tag. */
    private static void maybeSkipTag(XmlPullParser xpp) throws XmlPullParserException, IOException {
        if (XmlPullParserUtil.isStartTag(xpp)) {
            skipElement(xpp);
        }
    }

    /** From a start tag, moves to the matching end tag. */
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
