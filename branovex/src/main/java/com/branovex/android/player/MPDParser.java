/*
 * Parses DASH manifests like its parent parser, with several hooks layered on top. When prescan is
 * on, parse buffers the whole manifest and runs a first pull-parser pass. That pass collects
 * Period BaseURLs and those ContentProtection entries that carry dashif:Laurl. A second, regular
 * pass then draws on that data through maybeModifyPeriodUrlInfo and parseContentProtection. Other
 * overrides decode hex channel masks, build DRM scheme data, overwrite segment availability
 * offsets and optionally merge compatible video adaptation sets. Per-parse state lives in instance
 * fields, so one instance parses one manifest at a time.
 */
package com.branovex.android.player;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.drm.DrmUtils;
import com.branovex.logutils.Log;
import com.branovex.media3.common.C;
import com.branovex.media3.common.DrmInitData;
import com.branovex.media3.common.ParserException;
import com.branovex.media3.common.util.XmlPullParserUtil;
import com.branovex.media3.exoplayer.dash.manifest.AdaptationSet;
import com.branovex.media3.exoplayer.dash.manifest.BaseUrl;
import com.branovex.media3.exoplayer.dash.manifest.DashManifest;
import com.branovex.media3.exoplayer.dash.manifest.DashManifestParser;
import com.branovex.media3.exoplayer.dash.manifest.Descriptor;
import com.branovex.media3.exoplayer.dash.manifest.Period;
import com.branovex.media3.exoplayer.dash.manifest.RangedUri;
import com.branovex.media3.exoplayer.dash.manifest.Representation;
import com.branovex.media3.exoplayer.dash.manifest.SegmentBase;
import com.branovex.media3.exoplayer.dash.manifest.UrlTemplate;
import com.branovex.media3.extractor.mp4.PsshAtomUtil;
import com.branovex.utils.IOUtils;
import com.google.common.base.Ascii;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A {@link DashManifestParser} for DASH media presentation descriptions.
 */
public class MPDParser extends DashManifestParser {
    private static final String TAG = "MPDParser";
    /**
     * Adaptation sets whose supplemental properties use this scheme are never merged by
     * mergeVideoAdaptationSets; they are passed through unchanged.
     */
    public static final String SCHEME_ID_URL_SET_SWITCHING = "urn:mpeg:dash:adaptation-set-switching:2016";

    /**
     * When true, parse buffers the input and prescans it first. parseContentProtection also
     * backfills missing license URLs from the prescan results during the main pass.
     */
    private final boolean prescan;
    /**
     * Chooses between mergeVideoAdaptationSets and the parent's merge behavior in
     * maybeMergeAdaptationSets.
     */
    private final boolean mergeVideoAdaptationSets;
    /**
     * Only positive values take effect. They replace minUpdatePeriodMs, and only for dynamic
     * manifests that have no Location.
     */
    private final long forceMinManifestUpdatePeriodMs;
    /**
     * Unless C.TIME_UNSET, this replaces the availability time offset of every segment template
     * built, after conversion from milliseconds to microseconds.
     */
    private final long availabilityStartTimeOffsetOverwriteMs;
    /**
     * Filled only by the prescan, one entry per Period holding its direct BaseURL children (empty
     * when it has none), in document order. It is read by index periodCounter in
     * maybeModifyPeriodUrlInfo.
     */
    private List<List<BaseUrl>> periodBaseUrls;
    /**
     * Index into periodBaseUrls. It is reset at the start of every parse.
     */
    private int periodCounter = 0;
    @Nullable
    private ArrayList<Pair<String, DrmInitData.SchemeData>> prescanContentProtections;
    /**
     * True only while the prescan pass runs, so that parseContentProtection does not try to
     * backfill from the list that is still being built.
     */
    private boolean isPrescanning;

    /**
     * Extension from base XML parsing
     * Holding the parsed Audio Sampling Rate in the current AdaptationSet
     */
    private int adaptationSetAudioSamplingRate = -1;
    /**
     * Like the sampling rate above, this is non-null only while super.parseAdaptationSet runs for
     * the current AdaptationSet.
     */
    private String adaptationSetCodecs = null;

    public MPDParser(boolean prescan, boolean mergeVideoAdaptationSets) {
        // Neither override is configured: no forced update period and no availability offset
        // overwrite.
        this(prescan, mergeVideoAdaptationSets, C.TIME_UNSET, C.TIME_UNSET);
    }

    public MPDParser(boolean prescan, boolean mergeVideoAdaptationSets, long minManifestUpdatePeriodMs, long availabilityStartTimeOffsetOverwriteMs) {
        // Passes Long.MAX_VALUE as the subtitle sub-sample offset to the parent.
        this(prescan, mergeVideoAdaptationSets, minManifestUpdatePeriodMs, availabilityStartTimeOffsetOverwriteMs, Long.MAX_VALUE);
    }

    public MPDParser(boolean prescan, boolean mergeVideoAdaptationSets, long minManifestUpdatePeriodMs, long availabilityStartTimeOffsetOverwriteMs, long subtitleSubSampleOffsetUs) {
        super(subtitleSubSampleOffsetUs);
        this.prescan = prescan;
        this.mergeVideoAdaptationSets = mergeVideoAdaptationSets;
        this.forceMinManifestUpdatePeriodMs = minManifestUpdatePeriodMs;
        this.availabilityStartTimeOffsetOverwriteMs = availabilityStartTimeOffsetOverwriteMs;
    }

    /**
     * Returns either the parent's manifest or, for dynamic manifests without Location, a rebuilt
     * copy that points at the fetch URI.
     */
    @Override
    public @NonNull
    DashManifest parse(Uri uri, InputStream inputStream) throws IOException {
        // maybeModifyPeriodUrlInfo reads periodBaseUrls at this index, so a reused instance must
        // start again from the first period.
        periodCounter = 0;
        // Prescan the stream for BaseUrls
        DashManifest dashManifest;
        // An InputStream can be read only once, so the prescan path keeps the whole manifest in
        // memory and reads it twice from separate streams.
        if (prescan) {
            isPrescanning = true;
            // read complete stream
            byte[] content = IOUtils.toByteArray(inputStream);

            // prescan
            ByteArrayInputStream bin = new ByteArrayInputStream(content);
            // A fresh list for each parse keeps license URLs from an earlier manifest out of this
            // one.
            prescanContentProtections = new ArrayList<>();
            prescanForPeriodBaseUrls(uri, bin);
            // Cleared before the main pass, so parseContentProtection may now merge the prescanned
            // license URLs into its results.
            isPrescanning = false;

            // parse
            bin = new ByteArrayInputStream(content);
            dashManifest = super.parse(uri, bin);
        } else {
            // periodBaseUrls stays null on this path, so maybeModifyPeriodUrlInfo always falls
            // back to the parent.
            dashManifest = super.parse(uri, inputStream);
        }

        // If a dynamic manifest does not contain Location tags,
        // we manually set the location to the URL the manifest was fetched from
        if (dashManifest.location == null && dashManifest.dynamic) {
            Log.d(TAG, "Applying Manifest Location for dynamic manifest Updates using " + uri.toString());
            // The periods are copied into a list because the DashManifest constructor takes a list
            // rather than the old manifest.
            List<Period> periods = new ArrayList<>(dashManifest.getPeriodCount());
            for (int i = 0; i < dashManifest.getPeriodCount(); ++i) {
                periods.add(dashManifest.getPeriod(i));
            }
            // Apply media player defaults if STPD is not defined
            long suggestedPresentationDelay = dashManifest.suggestedPresentationDelayMs != C.TIME_UNSET ?
                    dashManifest.suggestedPresentationDelayMs : 30000L;
            // Only the location, the update period and the presentation delay change. For example,
            // a forced 5000 ms replaces any MPD minimumUpdatePeriod, and a missing
            // suggestedPresentationDelay becomes 30000 ms. Setting the location to uri makes later
            // refreshes go to the URL this manifest came from.
            dashManifest = new DashManifest(dashManifest.availabilityStartTimeMs,
                    dashManifest.durationMs, dashManifest.minBufferTimeMs,
                    dashManifest.dynamic, forceMinManifestUpdatePeriodMs > 0 ? forceMinManifestUpdatePeriodMs : dashManifest.minUpdatePeriodMs,
                    dashManifest.timeShiftBufferDepthMs, suggestedPresentationDelay,
                    dashManifest.publishTimeMs, dashManifest.utcTiming,
                    dashManifest.serviceDescription, uri, periods);
        }
        return dashManifest;
    }

    /**
     * Elements we are interested in:
     * <pre>
     * MPD
     *     BaseUrl
     *     Period
     *          BaseUrl
     * </pre>
     */
    protected void prescanForPeriodBaseUrls(Uri uri, InputStream inputStream) throws ParserException {
        // Every failure, including the explicit one for a wrong root element, reaches the caller
        // as a malformed-manifest ParserException. In that case periodBaseUrls may be left partly
        // filled.
        try {
            XmlPullParserFactory xmlParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = xmlParserFactory.newPullParser();
            xpp.setInput(inputStream, null);
            // The first next() moves from the start of the document to the root element, which
            // must be MPD or parsing is rejected.
            int eventType = xpp.next();
            if (eventType == XmlPullParser.START_TAG && "MPD".equals(xpp.getName())) {
                // A declared DVB profile gives the default BaseUrl priority 1 instead of
                // Integer.MIN_VALUE; the weight is always 1.
                boolean dvbProfileDeclared = isDvbProfileDeclared(parseProfiles(xpp, "profiles", new String[0]));
                String baseUrl = uri.toString();
                periodBaseUrls = new ArrayList<>();
                // MPD-level BaseURLs, resolved against the manifest URI and used for all periods
                // that follow.
                ArrayList<BaseUrl> baseUrls = new ArrayList<>();
                do {
                    xpp.next();
                    if (XmlPullParserUtil.isStartTag(xpp, "BaseURL")) {
                        // Each MPD-level BaseURL is resolved against the manifest URI alone, not
                        // against earlier BaseURLs.
                        baseUrls.addAll(parseBaseUrl(xpp, Collections.singletonList(new BaseUrl(baseUrl, baseUrl, dvbProfileDeclared ? 1 : Integer.MIN_VALUE, 1)), dvbProfileDeclared));
                    } else if (XmlPullParserUtil.isStartTag(xpp, "Period")) {
                        // Store Location or Base URL for this period
                        int periodChildDepth = xpp.getDepth() + 1;
                        List<BaseUrl> currentPeriodBaseUrls = new ArrayList<>();
                        periodBaseUrls.add(currentPeriodBaseUrls);
                        // Scans everything inside the Period down to its end tag. BaseURLs are
                        // taken only at direct-child depth, while ContentProtection is taken at
                        // any depth.
                        do {
                            xpp.next();
                            if (XmlPullParserUtil.isStartTag(xpp, "BaseURL")) {
                                // Ignore BaseUrl elements of SegmentTemplate, SegmentList, AdaptionSet and Representation
                                if (xpp.getDepth() == periodChildDepth) {
                                    // Store information in case there is no Base URL provided inside the Period Tag
                                    currentPeriodBaseUrls.addAll(parseBaseUrl(xpp, baseUrls.isEmpty() ? Collections.singletonList(new BaseUrl(baseUrl, baseUrl, dvbProfileDeclared ? 1 : Integer.MIN_VALUE, 1)) : baseUrls, dvbProfileDeclared));
                                }
                            } else if (XmlPullParserUtil.isStartTag(xpp, "ContentProtection")) {
                                // Collect content protections that carry LAURLs
                                if (prescanContentProtections != null) {
                                    // isPrescanning is true here, so this call does not consult
                                    // the half-built prescan list.
                                    Pair<String, DrmInitData.SchemeData> result = parseContentProtection(xpp);
                                    // Only entries with license URLs are kept, because
                                    // maybeUpdateWithPrescanLaurls only copies license URLs.
                                    // dashifLaurls is never an empty array, so the length test
                                    // only guards the null case.
                                    if (result.second != null && result.second.dashifLaurls != null && result.second.dashifLaurls.length > 0) {
                                        prescanContentProtections.add(result);
                                    }
                                }
                            }
                        } while (!XmlPullParserUtil.isEndTag(xpp, "Period"));
                    }
                } while (!XmlPullParserUtil.isEndTag(xpp, "MPD"));
            } else {
                // Raised inside the try, so the catch below wraps it once more with itself as the
                // cause.
                throw ParserException.createForMalformedManifest("inputStream does not contain a valid media presentation description", null);
            }
        } catch (Exception e) {
            throw ParserException.createForMalformedManifest("inputStream does not contain a valid media presentation description", e);
        }
    }

    /**
     * Keeps the AdaptationSet attributes in fields for the duration of the parent's parse of that
     * set, so that overridden hooks called from inside it can see them.
     */
    @Override
    protected AdaptationSet parseAdaptationSet(XmlPullParser xpp, List<BaseUrl> parentBaseUrls, @Nullable SegmentBase segmentBase, long periodDurationMs, long baseUrlAvailabilityTimeOffsetUs, long segmentBaseAvailabilityTimeOffsetUs, long periodStartUnixTimeMs, long timeShiftBufferDepthMs, boolean dvbProfileDeclared) throws XmlPullParserException, IOException {
        // Remember the sample rate and codecs given on the AdaptationSet tag
        adaptationSetAudioSamplingRate = parseInt(xpp, "audioSamplingRate", -1);
        // Read before super consumes the element, while the parser is still on the AdaptationSet
        // start tag.
        adaptationSetCodecs = xpp.getAttributeValue(null, "codecs");
        AdaptationSet adaptationSet = super.parseAdaptationSet(xpp, parentBaseUrls, segmentBase, periodDurationMs,
                baseUrlAvailabilityTimeOffsetUs, segmentBaseAvailabilityTimeOffsetUs, periodStartUnixTimeMs, timeShiftBufferDepthMs, dvbProfileDeclared);
        // Reset after the set so its values do not leak into elements parsed later. If super
        // throws, the reset is skipped.
        adaptationSetAudioSamplingRate = -1;
        adaptationSetCodecs = null;
        return adaptationSet;
    }

    /**
     * Tries the parent's decimal parsing first. Only a NumberFormatException switches to reading
     * value as a hexadecimal bit mask.
     */
    @Override
    protected int parseAudioChannelConfiguration(XmlPullParser xpp, @Nullable String codecs) throws IOException, XmlPullParserException {
        try {
            return super.parseAudioChannelConfiguration(xpp, codecs);
        } catch (NumberFormatException nfe) {
            // Handle encoded audio channel configuration attributes
            String value = parseString(xpp, "value", "0");
            // Any value that is not hexadecimal throws a NumberFormatException out of this
            // handler. The default "0" yields zero channels.
            long audioChannels = Long.parseLong(value, 16);
            int audioChannelCount = 0;
            // One channel is counted for each of the mask bits 0x8000, 0x4000, 0x2000, 0x1000,
            // 0x0800 and 0x0001; other bits are ignored. For example, "F801" sets all six bits and
            // yields 6, while "A000" yields 2.
            if ((audioChannels & 0x8000) == 0x8000) {
                audioChannelCount++;
            }
            if ((audioChannels & 0x4000) == 0x4000) {
                audioChannelCount++;
            }
            if ((audioChannels & 0x2000) == 0x2000) {
                audioChannelCount++;
            }
            if ((audioChannels & 0x1000) == 0x1000) {
                audioChannelCount++;
            }
            if ((audioChannels & 0x0800) == 0x0800) {
                audioChannelCount++;
            }
            if ((audioChannels & 0x0001) == 0x0001) {
                audioChannelCount++;
            }
            // Consume until AudioChannelConfiguration end tag
            do {
                // Advances the parser to the element's end tag, so the caller continues after
                // AudioChannelConfiguration.
                xpp.next();
            } while (!XmlPullParserUtil.isEndTag(xpp, "AudioChannelConfiguration"));
            return audioChannelCount;
        }
    }

    /**
     * Reads one ContentProtection element up to its end tag. It returns its value attribute and
     * DRM scheme data, or null data when no system could be identified. It runs in both the
     * prescan pass and the main pass.
     */
    protected Pair<String, DrmInitData.SchemeData> parseContentProtection(XmlPullParser xpp) throws XmlPullParserException, IOException {
        // Without a schemeIdUri, neither default_KID nor value is read, and the system can come
        // only from a pssh or mspr:pro child.
        String schemeIdUri = xpp.getAttributeValue(null, "schemeIdUri");
        String schemeType = null;
        byte[] pssh = null;
        UUID uuid = null;
        byte[] commonPssh = null;
        byte[] ms_pro = null;
        UUID[] kids = null;
        ArrayList<DrmInitData.Laurl> laurls = null;
        ArrayList<DrmInitData.Authzurl> authzurls = null;
        String licenseServerUrl = null;
        if (schemeIdUri != null) {
            schemeType = xpp.getAttributeValue(null, "value");
            // default_KID may carry any namespace prefix and list several key IDs separated by
            // whitespace. A malformed UUID throws IllegalArgumentException.
            String defaultKid = XmlPullParserUtil.getAttributeValueIgnorePrefix(xpp, "default_KID");
            if (!TextUtils.isEmpty(defaultKid)) {
                String[] defaultKidStrings = defaultKid.split("\\s+");
                if (defaultKidStrings.length > 0) {
                    int kidsCount = 0;
                    kids = new UUID[defaultKidStrings.length];
                    for (String defaultKidString : defaultKidStrings) {
                        kids[kidsCount++] = UUID.fromString(defaultKidString);
                    }
                }
            }
            // The match ignores case. Unknown schemes leave uuid null unless a child supplies one.
            switch (Ascii.toLowerCase(schemeIdUri)) {
                case "urn:mpeg:dash:mp4protection:2011": {
                    uuid = SdkConsts.COMMON_PSSH_UUID;
                    if (kids != null) {
                        // For the common scheme, the pssh atom is built from the key IDs alone,
                        // with no system data. Without key IDs there is no atom.
                        commonPssh = PsshAtomUtil.buildPsshAtom(SdkConsts.COMMON_PSSH_UUID, kids, null);
                    }
                    break;
                }
                case "urn:uuid:9a04f079-9840-4286-ab92-e65be0885f95":
                    uuid = C.PLAYREADY_UUID;
                    break;
                case "urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed":
                    uuid = C.WIDEVINE_UUID;
                    break;
            }
        }
        do {
            xpp.next();
            // With the common UUID, every child is skipped, including license URL elements.
            // continue in a do-while still reaches the end-tag test, so the loop still stops at
            // the closing element.
            if (SdkConsts.COMMON_PSSH_UUID.equals(uuid)) {
                // Ignore other pssh boxes
                continue;
            }
            // A pssh child with any prefix is Base64-decoded. If it parses as a full pssh atom,
            // its system ID replaces the UUID taken from the scheme.
            if (XmlPullParserUtil.isStartTagIgnorePrefix(xpp, "pssh") && xpp.next() == XmlPullParser.TEXT) {
                pssh = Base64.decode(xpp.getText(), Base64.DEFAULT);
                uuid = PsshAtomUtil.parseUuid(pssh);
                // The decoded bytes are not a pssh atom, so a UUID is sought first in a urn:uuid:
                // scheme and then by inspecting the header bytes. The raw bytes are then wrapped
                // in a new atom for that system.
                if (uuid == null) {
                    // Not a pssh box - determine the UUID from the scheme
                    UUID uuidFromScheme = null;
                    if (schemeIdUri != null && schemeIdUri.startsWith("urn:uuid:")) {
                        // For example, "urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed" yields the
                        // UUID after the nine-character prefix. This uses the original case, since
                        // only the switch above lowercases.
                        String uuidStr = schemeIdUri.substring("urn:uuid:".length());
                        uuidFromScheme = UUID.fromString(uuidStr);
                    }
                    if (uuidFromScheme == null) {
                        // Determine UUID from content
                        if (DrmUtils.isWidevineHeader(pssh)) {
                            uuidFromScheme = SdkConsts.WIDEVINE_UUID;
                        } else if (DrmUtils.isPlayreadyHeader(pssh)) {
                            uuidFromScheme = SdkConsts.PLAYREADY_UUID;
                        }
                    }
                    if (uuidFromScheme != null) {
                        uuid = uuidFromScheme;
                        pssh = PsshAtomUtil.buildPsshAtom(uuidFromScheme, pssh);
                        Log.d(TAG, "Wrapped CENC:PSSH into new PSSH-Box after identifying UUID " + uuidFromScheme);
                    } else {
                        throw ParserException.createForMalformedManifest("Invalid pssh atom in cenc:pssh element. Unable to extract UUID for scheme data!", null);
                    }
                }
            } else if (XmlPullParserUtil.isStartTag(xpp, "ms:laurl")) {
                // Matched with the exact ms: prefix, unlike pssh. A later ms:laurl replaces an
                // earlier one.
                licenseServerUrl = xpp.getAttributeValue(null, "licenseUrl");
            } else if (XmlPullParserUtil.isStartTag(xpp, "mspr:pro") && xpp.next() == XmlPullParser.TEXT) {
                ms_pro = Base64.decode(xpp.getText(), Base64.DEFAULT);
            } else if (XmlPullParserUtil.isStartTag(xpp, "dashif:Laurl")) {
                String licenseType = xpp.getAttributeValue(null, "licenseType");
                // parseText consumes the element up to its end tag and returns its text.
                String laurl = parseText(xpp, "dashif:Laurl");
                if (laurl != null && !laurl.isEmpty()) {
                    DrmInitData.Laurl laurlEntry = new DrmInitData.Laurl(laurl, licenseType);
                    if (laurls == null) laurls = new ArrayList<>();
                    laurls.add(laurlEntry);
                } else {
                    Log.w(TAG, "Ignore empty dashif:Laurl");
                }
            } else if (XmlPullParserUtil.isStartTag(xpp, "dashif:Authzurl")) {
                String authzType = xpp.getAttributeValue(null, "authzType");
                String authzurl = parseText(xpp, "dashif:Authzurl");
                if (authzurl != null && !authzurl.isEmpty()) {
                    DrmInitData.Authzurl authzurlEntry = new DrmInitData.Authzurl(authzurl, authzType);
                    if (authzurls == null) authzurls = new ArrayList<>();
                    authzurls.add(authzurlEntry);
                } else {
                    Log.w(TAG, "Ignore empty dashif:Authzurl");
                }
            }
        } while (!XmlPullParserUtil.isEndTag(xpp, "ContentProtection"));
        // Arrays are created only when at least one entry exists, so null, never an empty array,
        // means none. Both the prescan filter and the backfill check depend on this.
        DrmInitData.Laurl[] laurlsArray = null;
        if (laurls != null) {
            if (!laurls.isEmpty()) {
                laurlsArray = new DrmInitData.Laurl[laurls.size()];
                laurls.toArray(laurlsArray);
            }
        }
        DrmInitData.Authzurl[] authzurlsArray = null;
        if (authzurls != null) {
            if (!authzurls.isEmpty()) {
                authzurlsArray = new DrmInitData.Authzurl[authzurls.size()];
                authzurls.toArray(authzurlsArray);
            }
        }
        DrmInitData.SchemeData data = null;
        // mspr:pro takes precedence: the data is PlayReady with the pro bytes, and any pssh,
        // detected UUID or key IDs are dropped.
        if (ms_pro != null) {
            // Override PlayReady UUID
            data = new DrmInitData.SchemeData(SdkConsts.PLAYREADY_UUID, licenseServerUrl, "video/mp4", ms_pro, null, laurlsArray, authzurlsArray);
        } else if (uuid != null) {
            if (pssh == null) {
                // With no pssh child, the atom built from default_KID is used. It is null when
                // there were no key IDs.
                pssh = commonPssh;
            }
            data = new DrmInitData.SchemeData(uuid, licenseServerUrl, "video/mp4", pssh, kids, laurlsArray, authzurlsArray);
        }
        // Backfill happens only in the main pass of a prescanning parser, and only for data that
        // has no license URLs of its own.
        if (prescan && !isPrescanning) {
            if (data != null && data.dashifLaurls == null) {
                data = maybeUpdateWithPrescanLaurls(data);
            }
        }
        // The first element is the raw value attribute, for example a protection scheme name; it
        // is null when schemeIdUri was missing.
        return Pair.create(schemeType, data);
    }

    @Override
    protected SegmentBase.SegmentTemplate buildSegmentTemplate(RangedUri initialization, long timescale, long presentationTimeOffset, long startNumber, long endNumber, long duration, List<SegmentBase.SegmentTimelineElement> timeline, long availabilityTimeOffsetUs, @Nullable UrlTemplate initializationTemplate, @Nullable UrlTemplate mediaTemplate, long timeShiftBufferDepthMs, long periodStartUnixTimeMs) {
        // Overwrite the availability time offset if one is configured
        if (availabilityStartTimeOffsetOverwriteMs != C.TIME_UNSET) {
            // For example, a configured 500 ms becomes 500000 us, whatever offset the manifest or
            // the caller supplied.
            availabilityTimeOffsetUs = availabilityStartTimeOffsetOverwriteMs * 1000;
        }
        return super.buildSegmentTemplate(initialization, timescale, presentationTimeOffset, startNumber, endNumber, duration, timeline, availabilityTimeOffsetUs, initializationTemplate, mediaTemplate, timeShiftBufferDepthMs, periodStartUnixTimeMs);
    }

    /**
     * Copies the laurl elements of a matching prescanned content protection
     * into the given scheme data.
     * Example:
     * AdaptationSet -> schemeIdUri=urn:mpeg:dash:mp4protection:2011; value=cenc; default_KID=[...]
     * Representation -> duplicate Adaptation-Set encryption description with default key ID
     * Period -> schemeIdUri=urn:mpeg:dash:mp4protection:2011; value=cenc; default_KID=[...]
     * BaseURL
     * schemeIdUri=urn:uuid:9a04f079-9840-4286-ab92-e65be0885f95; pssh=ms_pro
     * schemeIdUri=urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed; base64 binary
     * dashif:Laurl
     */
    @NonNull
    private DrmInitData.SchemeData maybeUpdateWithPrescanLaurls(@NonNull DrmInitData.SchemeData data) {
        // Returns data unchanged when no prescan ran or nothing matches.
        if (prescanContentProtections == null) return data;
        // Scans in document order, and the first match wins.
        for (Pair<String, DrmInitData.SchemeData> entry : prescanContentProtections) {
            if (entry.second == null) continue;
            if (data.matchesUUID(entry.second)) {
                // The entry must have the same DRM system and either equal key IDs or equal init
                // data. Arrays.equals treats two null arrays as equal, so two entries without key
                // IDs match on UUID alone.
                if (Arrays.equals(entry.second.keyIds, data.keyIds) || Arrays.equals(entry.second.data, data.data)) {
                    Log.d(TAG, "Updated entry UUID = " + data.getUuid() + " with Laurls: " + Arrays.toString(entry.second.dashifLaurls));
                    return data.copyWithLaurls(entry.second.dashifLaurls);
                }
            }
        }
        return data;
    }

    /**
     * Searches all Adaptation-Set-Tags during parsing
     * for video tracks which will be joined if track
     * types do not overlap.
     * <p>
     * e.g. 1080p and h265Hdr10
     * or H.264 SDR and H.264 HDR
     * <p>
     * If track types overlap, the adaptation sets
     * are kept as separate variants.
     * <p>
     * The function will re-add any not video related
     * adaptation sets left.
     */
    @NonNull
    private List<AdaptationSet> mergeVideoAdaptationSets(@NonNull List<AdaptationSet> adaptationSetList) {
        // Non-video, trick-mode and switching sets go straight to the output during the first
        // loop. Any merged or kept video sets are appended after them, so the order changes when
        // merging happens.
        List<AdaptationSet> outAdaptationSetList = new ArrayList<>();
        // Maps each track type to the video sets with representations of that type, paired with
        // each set's folded group type. LinkedHash types keep the manifest order.
        LinkedHashMap<Integer, LinkedHashSet<Pair<Integer, AdaptationSet>>> typeToAdaptationSet = new LinkedHashMap<>();

        int videoAdaptationSetCount = 0;
        for (AdaptationSet adaptationSet : adaptationSetList) {
            boolean noMerge = false;
            // A trick-mode descriptor in either the essential or the supplemental properties
            // excludes the set from merging.
            for (int i = 0; i < adaptationSet.essentialProperties.size() && !noMerge; ++i) {
                Descriptor d = adaptationSet.essentialProperties.get(i);
                noMerge = "http://dashif.org/guidelines/trickmode".equals(d.schemeIdUri);
            }
            for (int i = 0; i < adaptationSet.supplementalProperties.size() && !noMerge; ++i) {
                Descriptor d = adaptationSet.supplementalProperties.get(i);
                noMerge = "http://dashif.org/guidelines/trickmode".equals(d.schemeIdUri);
            }
            // Filter DVB Switching AdaptationSet from source
            boolean adaptationSetSwitching = false;
            for (int i = 0; i < adaptationSet.supplementalProperties.size() && !adaptationSetSwitching; ++i) {
                Descriptor d = adaptationSet.supplementalProperties.get(i);
                adaptationSetSwitching = SCHEME_ID_URL_SET_SWITCHING.equals(d.schemeIdUri);
            }
            // Optimize video adaptation sets
            if (adaptationSet.type == C.TRACK_TYPE_VIDEO && !noMerge && !adaptationSetSwitching) {
                ++videoAdaptationSetCount;
                // The group type is folded over all representations, starting from 0, through
                // getGroupType.
                int groupType = 0;
                LinkedHashSet<Integer> representationTypes = new LinkedHashSet<>();
                for (Representation representation : adaptationSet.representations) {
                    // Calculate "Legacy" Track type
                    int trackType = PlayerSDK.TRACK_TYPE_PROVIDER.getTrackType(representation.format);
                    // Calculate Advanced Track Type
                    groupType = PlayerSDK.TRACK_TYPE_PROVIDER.getGroupType(groupType, trackType);
                    representationTypes.add(trackType);
                }
                // Put into hash map
                for (Integer type : representationTypes) {
                    // A set whose representations span several track types is registered under
                    // each of them.
                    LinkedHashSet<Pair<Integer, AdaptationSet>> list = typeToAdaptationSet.get(type);
                    if (list == null) {
                        list = new LinkedHashSet<>();
                        typeToAdaptationSet.put(type, list);
                    }
                    list.add(new Pair<>(groupType, adaptationSet));
                }
            } else {
                outAdaptationSetList.add(adaptationSet);
            }
        }
        Iterator<Map.Entry<Integer, LinkedHashSet<Pair<Integer, AdaptationSet>>>> itEntries = typeToAdaptationSet.entrySet().iterator();
        // With at most one mergeable video set, the input list is returned as is, in its original
        // order.
        if (videoAdaptationSetCount > 1 && itEntries.hasNext()) {
            // Try to combine by checking if Types overlap
            HashMap<Pair<Integer, AdaptationSet>, Boolean> copyCandidates = new LinkedHashMap<>();
            // The sets of the first track type seed the variants. Each later type's sets are then
            // tested against them.
            LinkedHashSet<Pair<Integer, AdaptationSet>> variants = itEntries.next().getValue();
            while (itEntries.hasNext()) {
                LinkedHashSet<Pair<Integer, AdaptationSet>> tmpVariants = new LinkedHashSet<>();
                // Call merge only if not already merged
                LinkedHashSet<Pair<Integer, AdaptationSet>> alreadyMerged = new LinkedHashSet<>();
                // For example, with SDR set A and HDR set B whose group types do not overlap, B
                // merges into A. The output then holds one combined set instead of two.
                for (Pair<Integer, AdaptationSet> candidate : itEntries.next().getValue()) {
                    for (Pair<Integer, AdaptationSet> variant : variants) {
                        // Check overlap
                        if (PlayerSDK.TRACK_TYPE_PROVIDER.typesOverlap(candidate.first, variant.first)) {
                            // A variant that has already merged with a candidate in this round is
                            // not added again in its unmerged form.
                            if (alreadyMerged.contains(variant)) {
                                // Already merged
                            } else {
                                // Not intended to be merged
                                tmpVariants.add(variant);
                            }
                            // Mark to copy if not already merged
                            if (variant.second != candidate.second) {
                                // A true mark is set only once and can later be overwritten with
                                // false. It is never changed from false back to true.
                                if (copyCandidates.get(candidate) == null) {
                                    // Not already merged... just copy
                                    copyCandidates.put(candidate, true);
                                }
                            } else {
                                // Not candidate for copy, will be part of merge
                                copyCandidates.put(candidate, false);
                            }
                        } else {
                            // Merge variant set
                            tmpVariants.remove(variant);
                            // The merged pair replaces the variant, so later rounds test
                            // candidates against the combined group type.
                            tmpVariants.add(mergeAdaptationSets(variant, candidate));
                            // No need to re-merge again - types do not overlap
                            alreadyMerged.add(variant);
                            // Not candidate for copy, will be part of merge
                            copyCandidates.put(candidate, false);
                        }
                    }
                }
                // Update variants
                variants = tmpVariants;
            }
            // Add merged adaptation sets
            for (Pair<Integer, AdaptationSet> variant : variants) {
                // Variants come first, whether merged or kept, followed by candidates that could
                // not be merged.
                outAdaptationSetList.add(variant.second);
            }
            // Add not merged adaptation sets
            for (Map.Entry<Pair<Integer, AdaptationSet>, Boolean> candidateEntry : copyCandidates.entrySet()) {
                if (candidateEntry.getValue() == Boolean.TRUE) {
                    outAdaptationSetList.add(candidateEntry.getKey().second);
                }
            }
        } else {
            // Nothing to do, restore adaptation set list
            outAdaptationSetList = adaptationSetList;
        }
        return outAdaptationSetList;
    }

    /**
     * Merges two video only AdaptationSets for Multi-Resolution playback
     */
    @NonNull
    private Pair<Integer, AdaptationSet> mergeAdaptationSets(@NonNull Pair<Integer, AdaptationSet> setA, @NonNull Pair<Integer, AdaptationSet> setB) {
        // The fields of set A come first in every list, followed by those of set B. The source
        // sets are not modified.
        List<Representation> representations = new ArrayList<>(setA.second.representations);
        List<Descriptor> accessibilityDescriptors = new ArrayList<>(setA.second.accessibilityDescriptors);
        List<Descriptor> supplementalProperties = new ArrayList<>(setA.second.supplementalProperties);
        List<Descriptor> roleDescriptors = new ArrayList<>(setA.second.roleDescriptors);
        List<Descriptor> viewpointDescriptors = new ArrayList<>(setA.second.viewpointDescriptors);
        List<Descriptor> ratingDescriptors = new ArrayList<>(setA.second.ratingDescriptors);
        List<Descriptor> essentialProperties = new ArrayList<>(setA.second.essentialProperties);
        List<Descriptor> inbandEventStreams = new ArrayList<>(setA.second.inbandEventStreams);

        representations.addAll(setB.second.representations);
        accessibilityDescriptors.addAll(setB.second.accessibilityDescriptors);
        supplementalProperties.addAll(setB.second.supplementalProperties);
        roleDescriptors.addAll(setB.second.roleDescriptors);
        viewpointDescriptors.addAll(setB.second.viewpointDescriptors);
        ratingDescriptors.addAll(setB.second.ratingDescriptors);
        essentialProperties.addAll(setB.second.essentialProperties);
        inbandEventStreams.addAll(setB.second.inbandEventStreams);

        // The merged set has no ID and takes its type from set A. Its group type combines both
        // sides through getGroupType.
        Pair<Integer, AdaptationSet> mergedAdaptationSet =
                new Pair<>(PlayerSDK.TRACK_TYPE_PROVIDER.getGroupType(setA.first, setB.first),
                        new AdaptationSet(AdaptationSet.ID_UNSET, setA.second.type, representations, accessibilityDescriptors, essentialProperties, supplementalProperties, roleDescriptors, viewpointDescriptors, ratingDescriptors, inbandEventStreams));
        return mergedAdaptationSet;
    }

    /**
     * While the prescanned list is longer than periodCounter and its entry at that index is not
     * empty, that entry is returned and the counter advances. Calls that fall through to the
     * parent advance it as well.
     */
    @NonNull
    @Override
    protected PeriodUrlInfo maybeModifyPeriodUrlInfo(List<BaseUrl> baseUrls) {
        // There is a <BaseUrl> inside the current <Period>
        if (periodBaseUrls != null && periodBaseUrls.size() > periodCounter && !periodBaseUrls.get(periodCounter).isEmpty()) {
            return new PeriodUrlInfo(periodBaseUrls.get(periodCounter++));
        }
        // Next <Period>...
        ++periodCounter;
        return super.maybeModifyPeriodUrlInfo(baseUrls);
    }

    @NonNull
    @Override
    protected List<AdaptationSet> maybeMergeAdaptationSets(List<AdaptationSet> adaptationSets) {
        // Video merging applies only when the constructor flag is set. Otherwise the parent
        // decides.
        if (mergeVideoAdaptationSets) {
            return mergeVideoAdaptationSets(adaptationSets);
        } else {
            return super.maybeMergeAdaptationSets(adaptationSets);
        }
    }
}
