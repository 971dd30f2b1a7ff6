/*
 * Parses a JSON playback description into typed fields, keeps them editable through getters and
 * setters, and turns them back into JSON (toJSON, toString) or into the extras Bundle a player
 * activity reads (toBundle). The constructor is the only parser. It maps each string constant
 * below to its enum, fills the nested SideloadedTrack and DrmBackend objects and one of three
 * DrmConfiguration classes, and throws on unknown values. toJSON reverses the string mapping and
 * omits empty optional parts, which the constructor rebuilds as empty values. toBundle goes
 * further: it chooses a concrete Drm and a licence backend for the player, ranking candidates with
 * DrmComparator by the security level the device reports. drmType and drmConfiguration must agree
 * before either output method is called.
 */
package com.branovex.sdk.configuration;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmUtils;
import com.branovex.android.drm.SecurityLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines a media configuration, including adaptive streams.
 * <p>
 * It can be loaded from a json string and has {@link #toString()} and
 * {@link #toJSON()} methods to retrieve a string or {@link JSONObject} object of this class
 * that can be later on used to load the config.
 * <p>
 * The {@link #toBundle()} method creates a {@link Bundle} with the player's intent extras.
 * <p>
 * Configuration example (notice the case):
 * <p/>
 * <pre>
 * <code>
 * {
 * "id": "unique-id",
 * "version": "1",
 * "contentUrl": "https://contentUrl...",
 * "contentType": "DASH",
 * "startTimeMs": 0,
 * "autoPlay": true,
 * "live": false,
 * "threesixty": true,
 * "preferredTextLanguage": "fi",
 * "preferredAudioLanguage": "specific",
 * "sideloadedTracks": [
 * {
 * "trackType": "THUMBNAIL",
 * "url": "https://imageUrl...",
 * "mimeType": "image/jpg",
 * "intervalMs": 1000,
 * "gridWidth": 5,
 * "gridHeight": 5
 * },
 * {
 * "trackType": "SUBTITLE",
 * "url": "https://subtitleUrl...",
 * "mimeType": "text/vtt",
 * "language": "en",
 * "label": "English",
 * "kind": "subtitles"
 * }
 * ],
 * "metaData": {
 * "anything": "goes",
 * "here": "anything"
 * },
 * "contentParameters": {
 * "key": "value"
 * },
 * "segmentParameters": {
 * "key": "value"
 * },
 * "segmentQueryParameters": {
 * "key": "value"
 * },
 * "drmType": "DRMTODAY_ONBOARD",
 * "drmSystem": "AUTO",
 * "drmConfiguration": {
 * "drmType": "DRMTODAY_ONBOARD",
 * "baseUrl": "localhost:8877",
 * "assetId": "asset-id"
 * }
 * }
 * </code>
 * </pre>
 */
@SuppressWarnings("WeakerAccess")
public class PlayerConfig {
    /**
     * Log tag for the warnings toBundle writes when it cannot choose a DRM backend.
     */
    private static final String TAG = "PlayerConfig";

    /**
     * JSON spellings of ContentType. The constructor matches them exactly and case-sensitively,
     * and toJSON writes them back. ContentType.UNKNOWN has no spelling here, so it can never be
     * parsed and is written out as AUTO.
     */
    private static final String CONTENT_TYPE_AUTO = "AUTO";
    private static final String CONTENT_TYPE_DASH = "DASH";
    private static final String CONTENT_TYPE_SMOOTH = "SMOOTH";
    private static final String CONTENT_TYPE_HLS = "HLS";
    private static final String CONTENT_TYPE_FILE = "FILE";

    /**
     * JSON spellings of DrmType. Each DrmConfiguration implementation returns one of these same
     * strings from getDrmType, and toJSON compares the two to detect a configuration of the wrong
     * kind.
     */
    private static final String DRM_TYPE_NONE = "NONE";
    private static final String DRM_TYPE_DRMTODAY = "DRMTODAY";
    private static final String DRM_TYPE_DRMTODAY_ONBOARD = "DRMTODAY_ONBOARD";
    private static final String DRM_TYPE_CUSTOM = "CUSTOM";

    /**
     * JSON spellings of DrmSystem, used in both directions like the content type strings above.
     * "AUTO" is the default when drmSystem is absent.
     */
    private static final String DRM_SYSTEM_AUTO = "AUTO";
    private static final String DRM_SYSTEM_WIDEVINE = "WIDEVINE";
    private static final String DRM_SYSTEM_PLAYREADY = "PLAYREADY";
    private static final String DRM_SYSTEM_FAIRPLAY = "FAIRPLAY";
    private static final String DRM_SYSTEM_BRANOVEX = "BRANOVEX";


    /**
     * UNKNOWN is returned only by getContentType(true) when the URL cannot be classified. The
     * constructor never stores it.
     */
    public enum ContentType {
        AUTO, DASH, SMOOTH, HLS, FILE, UNKNOWN
    }

    /**
     * Selects which DrmConfiguration subclass the constructor builds. NONE builds none, and
     * DRMTODAY, DRMTODAY_ONBOARD and CUSTOM build DrmTodayConfiguration,
     * DrmTodayOnboardConfiguration and CustomDrmConfiguration respectively.
     */
    public enum DrmType {
        NONE, DRMTODAY, DRMTODAY_ONBOARD, CUSTOM
    }

    /**
     * Read by toBundle only in the DRMTODAY branch. The other DRM types carry it through JSON but
     * do not use it.
     */
    public enum DrmSystem {
        AUTO, WIDEVINE, PLAYREADY, FAIRPLAY, BRANOVEX
    }

    @NonNull
    private String id;
    @NonNull
    private String version;
    @NonNull
    private String contentUrl;
    /**
     * Stored exactly as parsed or set. AUTO stays AUTO here and is resolved only on demand by
     * getContentType(true).
     */
    @NonNull
    private ContentType contentType;

    /**
     * Start position in milliseconds. toBundle multiplies it by 1000, so 2500 becomes 2500000 in
     * INTENT_POSITION_TO_PLAY.
     */
    private long startTimeMs;
    /**
     * Defaults to true when the JSON omits autoPlay, and is forwarded as INTENT_START_PLAYING.
     */
    private boolean autoPlay;

    /**
     * live and threesixty default to false. toJSON writes them, but toBundle does not place them
     * in the Bundle.
     */
    private boolean live;
    private boolean threesixty;

    /**
     * Null when absent. toBundle adds the matching intent extra only when a value is set, and
     * toJSON omits it through putOpt.
     */
    @Nullable
    private String preferredTextLanguage;
    @Nullable
    private String preferredAudioLanguage;

    /**
     * Never null after parsing, because an absent sideloadedTracks key yields an empty array.
     * toJSON omits an empty array again.
     */
    @NonNull
    private SideloadedTrack[] sideloadedTracks;
    /**
     * The constructor replaces a missing metaData object with an empty one, so this is null only
     * if a caller sets null. toJSON drops it when it is null or empty, and toBundle does not
     * forward it.
     */
    @Nullable
    private JSONObject metaData;

    /**
     * Each of these three maps is empty rather than null when its JSON key is missing, and all
     * values are strings. contentParameters and segmentParameters are merged into the header
     * Bundle, while segmentQueryParameters goes into the query Bundle.
     */
    @NonNull
    private Map<String, String> contentParameters;
    @NonNull
    private Map<String, String> segmentParameters;
    @NonNull
    private Map<String, String> segmentQueryParameters;
    /**
     * Must agree with drmConfiguration. For NONE the configuration is ignored. For any other type,
     * toJSON needs a configuration whose getDrmType string equals this type's spelling, and
     * toBundle casts it to the matching subclass.
     */
    @NonNull
    private DrmType drmType;
    @NonNull
    private DrmSystem drmSystem;
    /**
     * After parsing, this is null only for DrmType.NONE. For the other three types the constructor
     * sets the matching subclass.
     */
    @Nullable
    private DrmConfiguration drmConfiguration;

    /**
     * Final and assigned only by the constructor, from the optional configurationUrl key. There is
     * no setter, and toJSON writes it back when non-null.
     */
    @Nullable
    private final String configurationUrl;

    /**
     * Parses jsonConfig in one pass. Malformed JSON or a missing required key surfaces as
     * JSONException. An unrecognised enum string, an unknown track type or a drmType mismatch
     * surfaces as IllegalArgumentException, so callers have to handle both.
     */
    public PlayerConfig(@NonNull String jsonConfig) throws JSONException {
        JSONObject json = new JSONObject(jsonConfig);
        // id, version and contentUrl are required: getString throws JSONException when any of them
        // is missing, so no half-built object escapes.
        id = json.getString("id");
        version = json.getString("version");
        contentUrl = json.getString("contentUrl");
        // An absent contentType means AUTO. Any other spelling, including lower-case "dash",
        // reaches the default branch and throws.
        String cType = json.optString("contentType", "AUTO");
        switch (cType) {
            case CONTENT_TYPE_AUTO:
                contentType = PlayerConfig.ContentType.AUTO;
                break;
            case CONTENT_TYPE_DASH:
                contentType = PlayerConfig.ContentType.DASH;
                break;
            case CONTENT_TYPE_FILE:
                contentType = PlayerConfig.ContentType.FILE;
                break;
            case CONTENT_TYPE_HLS:
                contentType = PlayerConfig.ContentType.HLS;
                break;
            case CONTENT_TYPE_SMOOTH:
                contentType = PlayerConfig.ContentType.SMOOTH;
                break;
            default:
                throw new IllegalArgumentException("Unexpected content type: " + cType);
        }

        // A missing startTimeMs falls back to 0, so playback starts at the beginning.
        startTimeMs = json.optLong("startTimeMs", 0);

        autoPlay = json.optBoolean("autoPlay", true);

        live = json.optBoolean("live", false);
        threesixty = json.optBoolean("threesixty", false);

        // optString with a null fallback leaves both languages null when absent. toBundle and
        // toJSON then skip them.
        preferredTextLanguage = json.optString("preferredTextLanguage", null);
        preferredAudioLanguage = json.optString("preferredAudioLanguage", null);

        // When present, sideloadedTracks must be a JSON array of objects; getJSONArray and
        // getJSONObject throw JSONException otherwise.
        if (!json.has("sideloadedTracks")) {
            sideloadedTracks = new SideloadedTrack[0];
        } else {
            JSONArray tracksArray = json.getJSONArray("sideloadedTracks");
            sideloadedTracks = new SideloadedTrack[tracksArray.length()];
            for (int trackIdx = 0; trackIdx < tracksArray.length(); trackIdx++) {
                JSONObject track = tracksArray.getJSONObject(trackIdx);
                // Each track's fields are written directly through the nested class's private
                // fields, which the outer class may access.
                SideloadedTrack sideloadedTrack = new SideloadedTrack();

                // trackType and url are the only required keys per track. Every other track key is
                // optional.
                String trackType = track.getString("trackType");
                switch (trackType) {
                    case SideloadedTrack.TYPE_SUBTITLE:
                        sideloadedTrack.trackType = SideloadedTrack.Type.SUBTITLE;
                        break;
                    case SideloadedTrack.TYPE_THUMBNAIL:
                        sideloadedTrack.trackType = SideloadedTrack.Type.THUMBNAIL;
                        break;
                    default:
                        throw new IllegalArgumentException("Unexpected SideloadedTrack type: " + trackType);
                }

                sideloadedTrack.url = track.getString("url");
                sideloadedTrack.mimeType = track.optString("mimeType", null);
                // intervalMs, gridWidth and gridHeight become -1 when absent, so -1 marks a value
                // that was not given.
                sideloadedTrack.intervalMs = track.optLong("intervalMs", -1);
                sideloadedTrack.gridWidth = track.optLong("gridWidth", -1);
                sideloadedTrack.gridHeight = track.optLong("gridHeight", -1);
                sideloadedTrack.language = track.optString("language", null);
                sideloadedTrack.label = track.optString("label", null);
                sideloadedTrack.kind = track.optString("kind", null);

                sideloadedTracks[trackIdx] = sideloadedTrack;
            }
        }

        // optJSONObject returns null both when metaData is missing and when its value is not an
        // object.
        metaData = json.optJSONObject("metaData");
        if (metaData == null) {
            metaData = new JSONObject();
        }

        // optJSONObject yields null for a missing key, and JSONtoMap turns that into an empty map,
        // keeping these three fields non-null.
        contentParameters = JSONtoMap(json.optJSONObject("contentParameters"));
        segmentParameters = JSONtoMap(json.optJSONObject("segmentParameters"));
        segmentQueryParameters = JSONtoMap(json.optJSONObject("segmentQueryParameters"));

        // The local string drmType shadows the field of the same name, which is why the field is
        // written through this.drmType here and below.
        String drmType = json.optString("drmType", "NONE");
        switch (drmType) {
            case DRM_TYPE_NONE:
                this.drmType = DrmType.NONE;
                break;
            case DRM_TYPE_DRMTODAY:
                this.drmType = DrmType.DRMTODAY;
                break;
            case DRM_TYPE_DRMTODAY_ONBOARD:
                this.drmType = DrmType.DRMTODAY_ONBOARD;
                break;
            case DRM_TYPE_CUSTOM:
                this.drmType = DrmType.CUSTOM;
                break;
            default:
                throw new IllegalArgumentException("Unexpected Drm type: " + drmType);
        }

        // drmSystem is parsed and validated even when drmType is NONE, so an unknown spelling
        // throws regardless.
        String drmSystem = json.optString("drmSystem", "AUTO");
        switch (drmSystem) {
            case DRM_SYSTEM_AUTO:
                this.drmSystem = DrmSystem.AUTO;
                break;
            case DRM_SYSTEM_WIDEVINE:
                this.drmSystem = DrmSystem.WIDEVINE;
                break;
            case DRM_SYSTEM_PLAYREADY:
                this.drmSystem = DrmSystem.PLAYREADY;
                break;
            case DRM_SYSTEM_FAIRPLAY:
                this.drmSystem = DrmSystem.FAIRPLAY;
                break;
            case DRM_SYSTEM_BRANOVEX:
                this.drmSystem = DrmSystem.BRANOVEX;
                break;
            default:
                throw new IllegalArgumentException("Unexpected Drm system type: " + drmSystem);
        }

        // For any real DRM type, the drmConfiguration object is required and must repeat the same
        // drmType string. For example, a root "DRMTODAY" with an inner "DRMTODAY_ONBOARD" throws
        // before any other field is read.
        if (this.drmType != DrmType.NONE) {
            JSONObject drmconfig = json.getJSONObject("drmConfiguration");
            // Compares the raw root string rather than the enum, so the inner value must use
            // exactly the same upper-case spelling.
            if (!drmType.equals(drmconfig.getString("drmType"))) {
                throw new IllegalArgumentException("Drm types don't match, " +
                        "type defined in config root: " + drmType + ", " +
                        "type inside DrmConfig: " + drmconfig.getString("drmType"));
            }
            // No default branch is needed: NONE was excluded above, and each of the three
            // remaining enum values has a case.
            switch (this.drmType) {
                case DRMTODAY:
                    DrmTodayConfiguration drmTodayConfiguration = new DrmTodayConfiguration();
                    // environment, userId, sessionId and merchant are required for DRMTODAY.
                    // assetId, variantId and authToken stay null when missing.
                    String environment = drmconfig.getString("environment");
                    switch (environment) {
                        case DrmTodayConfiguration.ENVIRONMENT_TESTING:
                            drmTodayConfiguration.environment = DrmTodayConfiguration.Environment.TESTING;
                            break;
                        case DrmTodayConfiguration.ENVIRONMENT_STAGING:
                            drmTodayConfiguration.environment = DrmTodayConfiguration.Environment.STAGING;
                            break;
                        case DrmTodayConfiguration.ENVIRONMENT_PRODUCTION:
                            drmTodayConfiguration.environment = DrmTodayConfiguration.Environment.PRODUCTION;
                            break;
                        default:
                            throw new IllegalArgumentException("Unexpected DrmToday environment: " + environment);
                    }
                    drmTodayConfiguration.userId = drmconfig.getString("userId");
                    drmTodayConfiguration.sessionId = drmconfig.getString("sessionId");
                    drmTodayConfiguration.merchant = drmconfig.getString("merchant");
                    drmTodayConfiguration.assetId = drmconfig.optString("assetId", null);
                    drmTodayConfiguration.variantId = drmconfig.optString("variantId", null);
                    drmTodayConfiguration.authToken = drmconfig.optString("authToken", null);
                    this.drmConfiguration = drmTodayConfiguration;
                    break;
                case DRMTODAY_ONBOARD:
                    DrmTodayOnboardConfiguration drmTodayOnboardConfiguration = new DrmTodayOnboardConfiguration();
                    // baseUrl is required for the onboard type; assetId is optional.
                    drmTodayOnboardConfiguration.baseUrl = drmconfig.getString("baseUrl");
                    drmTodayOnboardConfiguration.assetId = drmconfig.optString("assetId", null);
                    this.drmConfiguration = drmTodayOnboardConfiguration;
                    break;
                case CUSTOM:
                    CustomDrmConfiguration customDrmConfiguration = new CustomDrmConfiguration();
                    // Each backend key is optional and a missing one leaves that backend null. An
                    // object with none of the four keys still produces a CustomDrmConfiguration,
                    // with every backend null.
                    customDrmConfiguration.FAIRPLAY = JSONtoDrmBackend(drmconfig.optJSONObject("FAIRPLAY"));
                    customDrmConfiguration.BRANOVEX = JSONtoDrmBackend(drmconfig.optJSONObject("BRANOVEX"));
                    customDrmConfiguration.PLAYREADY = JSONtoDrmBackend(drmconfig.optJSONObject("PLAYREADY"));
                    customDrmConfiguration.WIDEVINE = JSONtoDrmBackend(drmconfig.optJSONObject("WIDEVINE"));
                    this.drmConfiguration = customDrmConfiguration;
                    break;
            }
        } else {
            // For NONE, any drmConfiguration present in the JSON is ignored.
            this.drmConfiguration = null;
        }

        // Read last. The final field is assigned on every path that completes, and any earlier
        // exception aborts construction before this point.
        configurationUrl = json.optString("configurationUrl", null);
    }

    @Nullable
    public String getConfigurationUrl() {
        // Null unless the parsed JSON carried a configurationUrl key.
        return this.configurationUrl;
    }

    @NonNull
    public String getId() {
        return id;
    }

    /**
     * Rejects null at runtime, because the annotation alone does not stop a null argument. The
     * other required-string setters below follow the same pattern.
     */
    public void setId(@NonNull String id) {
        //noinspection ConstantConditions
        if (id == null) {
            throw new IllegalArgumentException("Id can't be null");
        }
        this.id = id;
    }

    @NonNull
    public String getVersion() {
        return version;
    }

    public void setVersion(@NonNull String version) {
        //noinspection ConstantConditions
        if (version == null) {
            throw new IllegalArgumentException("Version can't be null");
        }
        this.version = version;
    }

    @NonNull
    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(@NonNull String contentUrl) {
        //noinspection ConstantConditions
        if (contentUrl == null) {
            throw new IllegalArgumentException("Content url can't be null");
        }
        this.contentUrl = contentUrl;
    }

    /**
     * Returns the content type, can return {@link ContentType#AUTO}
     */
    @NonNull
    public ContentType getContentType() {
        // Returns the stored value, so AUTO comes back as AUTO. Use the overload with true to have
        // the type guessed from the URL.
        return getContentType(false);
    }

    /**
     * Returns the content type
     *
     * @param resolveIfAuto returns the real {@link ContentType} if it is set to {@link ContentType#AUTO}
     *                      this parameter is ignored in case the contentType is something else than {@link ContentType#AUTO}.
     */
    @NonNull
    public ContentType getContentType(boolean resolveIfAuto) {
        // Guessing happens only for AUTO and never changes the stored field, so each call repeats
        // it. The returned code maps 0 to DASH, 1 to HLS, 2 to SMOOTH and 3 to FILE, the same
        // codes toBundle writes to INTENT_CONTENT_TYPE. Any other code gives UNKNOWN.
        if (contentType.equals(ContentType.AUTO) && resolveIfAuto) {
            int guessedFormat = com.branovex.android.player.PlayerConfig.guessFormat(contentUrl);
            switch (guessedFormat) {
                case 0:
                    return ContentType.DASH;
                case 1:
                    return ContentType.HLS;
                case 2:
                    return ContentType.SMOOTH;
                case 3:
                    return ContentType.FILE;
                default:
                    return ContentType.UNKNOWN;
            }
        }
        return contentType;
    }

    /**
     * Pass a non-null value. toJSON and toBundle switch on this field, and a switch on null throws
     * NullPointerException. The same holds for setDrmType and setDrmSystem.
     */
    public void setContentType(@NonNull ContentType contentType) {
        this.contentType = contentType;
    }

    public long getStartTimeMs() {
        return startTimeMs;
    }

    public void setStartTimeMs(long startTimeMs) {
        this.startTimeMs = startTimeMs;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public boolean isLive() {
        return live;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public boolean isThreesixty() {
        return threesixty;
    }

    public void setThreesixty(boolean threesixty) {
        this.threesixty = threesixty;
    }

    @Nullable
    public String getPreferredTextLanguage() {
        return preferredTextLanguage;
    }

    public void setPreferredTextLanguage(@Nullable String preferredTextLanguage) {
        this.preferredTextLanguage = preferredTextLanguage;
    }

    @Nullable
    public String getPreferredAudioLanguage() {
        return preferredAudioLanguage;
    }

    public void setPreferredAudioLanguage(@Nullable String preferredAudioLanguage) {
        this.preferredAudioLanguage = preferredAudioLanguage;
    }

    /**
     * Returns the stored array itself, so writes into it change this configuration.
     */
    @NonNull
    public SideloadedTrack[] getSideloadedTracks() {
        return sideloadedTracks;
    }

    /**
     * The array must not be null: toJSON and toBundle read its length without a check. Each
     * element also needs a non-null track type for the same reason.
     */
    public void setSideloadedTracks(@NonNull SideloadedTrack[] sideloadedTracks) {
        this.sideloadedTracks = sideloadedTracks;
    }

    @Nullable
    public JSONObject getMetaData() {
        return metaData;
    }

    /**
     * Null is accepted. toJSON then omits metaData, and a later parse of that JSON restores an
     * empty object.
     */
    public void setMetaData(@Nullable JSONObject metaData) {
        this.metaData = metaData;
    }

    /**
     * Returns the stored map itself, so edits through it show up in later toJSON and toBundle
     * output.
     */
    @NonNull
    public Map<String, String> getContentParameters() {
        return contentParameters;
    }

    /**
     * Keep these three maps non-null: toBundle passes contentParameters and segmentParameters to
     * HashMap.putAll, which throws NullPointerException on null.
     */
    public void setContentParameters(@NonNull Map<String, String> contentParameters) {
        this.contentParameters = contentParameters;
    }

    @NonNull
    public Map<String, String> getSegmentParameters() {
        return segmentParameters;
    }

    public void setSegmentParameters(@NonNull Map<String, String> segmentParameters) {
        this.segmentParameters = segmentParameters;
    }

    @NonNull
    public Map<String, String> getSegmentQueryParameters() {
        return segmentQueryParameters;
    }

    public void setSegmentQueryParameters(@NonNull Map<String, String> segmentQueryParameters) {
        this.segmentQueryParameters = segmentQueryParameters;
    }

    @NonNull
    public DrmType getDrmType() {
        return drmType;
    }

    /**
     * Changing the type does not touch drmConfiguration, so set a matching configuration as well.
     * Otherwise toJSON throws IllegalStateException, and toBundle either throws the same or fails
     * on the cast with ClassCastException.
     */
    public void setDrmType(@NonNull DrmType drmType) {
        this.drmType = drmType;
    }

    @NonNull
    public DrmSystem getDrmSystem() {
        return drmSystem;
    }

    /**
     * Only toBundle's DRMTODAY branch consults this value.
     */
    public void setDrmSystem(@NonNull DrmSystem drmSystem) {
        this.drmSystem = drmSystem;
    }

    @Nullable
    public DrmConfiguration getDrmConfiguration() {
        return drmConfiguration;
    }

    /**
     * A null configuration is valid only while drmType is NONE.
     */
    public void setDrmConfiguration(@Nullable DrmConfiguration drmConfiguration) {
        this.drmConfiguration = drmConfiguration;
    }

    @Override
    @NonNull
    public String toString() {
        // Delegates to toJSON, so it throws the same IllegalStateException when drmType and
        // drmConfiguration disagree.
        return toJSON().toString();
    }

    @NonNull
    public JSONObject toJSON() {
        // Builds a fresh object on each call. Only JSONException is caught, so the
        // IllegalStateExceptions below reach the caller.
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("version", version);
            json.put("contentUrl", contentUrl);
            // Starts as AUTO, so both AUTO and UNKNOWN (which have no case) are written as "AUTO".
            // This keeps "UNKNOWN", which the constructor would reject, out of the output.
            String sType = CONTENT_TYPE_AUTO;
            switch (contentType) {
                case HLS:
                    sType = CONTENT_TYPE_HLS;
                    break;
                case DASH:
                    sType = CONTENT_TYPE_DASH;
                    break;
                case FILE:
                    sType = CONTENT_TYPE_FILE;
                    break;
                case SMOOTH:
                    sType = CONTENT_TYPE_SMOOTH;
                    break;
            }
            json.put("contentType", sType);
            json.put("startTimeMs", startTimeMs);
            json.put("autoPlay", autoPlay);
            json.put("live", live);
            json.put("threesixty", threesixty);
            // putOpt skips null values, so unset optional strings are absent from the output
            // rather than written as JSON null.
            json.putOpt("preferredTextLanguage", preferredTextLanguage);
            json.putOpt("preferredAudioLanguage", preferredAudioLanguage);

            // Omitted entirely when there are no tracks, matching the constructor's empty-array
            // default.
            if (sideloadedTracks.length != 0) {
                JSONArray tracks = new JSONArray();
                for (SideloadedTrack sideloadedTrack : sideloadedTracks) {
                    JSONObject track = new JSONObject();
                    String trackType = "";
                    switch (sideloadedTrack.trackType) {
                        case SUBTITLE:
                            trackType = SideloadedTrack.TYPE_SUBTITLE;
                            break;
                        case THUMBNAIL:
                            trackType = SideloadedTrack.TYPE_THUMBNAIL;
                            break;
                    }
                    // trackType and url are always written, mirroring the two keys the constructor
                    // requires.
                    track.put("trackType", trackType);
                    track.put("url", sideloadedTrack.url);
                    track.putOpt("mimeType", sideloadedTrack.mimeType);
                    // putOpt on a long always writes, so the -1 defaults for interval and grid
                    // size appear in the output.
                    track.putOpt("intervalMs", sideloadedTrack.intervalMs);
                    track.putOpt("gridWidth", sideloadedTrack.gridWidth);
                    track.putOpt("gridHeight", sideloadedTrack.gridHeight);
                    track.putOpt("language", sideloadedTrack.language);
                    track.putOpt("label", sideloadedTrack.label);
                    track.putOpt("kind", sideloadedTrack.kind);
                    tracks.put(track);
                }
                json.put("sideloadedTracks", tracks);
            }

            // An empty metaData object is left out; the constructor turns a missing one back into
            // an empty object.
            if (metaData != null && metaData.length() != 0) {
                json.put("metaData", metaData);
            }

            // mapToJSON returns null for an empty map and putOpt then skips the key, so empty
            // parameter maps are not serialised.
            json.putOpt("contentParameters", mapToJSON(contentParameters));
            json.putOpt("segmentParameters", mapToJSON(segmentParameters));
            json.putOpt("segmentQueryParameters", mapToJSON(segmentQueryParameters));

            // Starts as NONE; the switch overrides it only for the three real DRM types.
            String sDrmType = DRM_TYPE_NONE;
            switch (drmType) {
                case DRMTODAY:
                    sDrmType = DRM_TYPE_DRMTODAY;
                    break;
                case DRMTODAY_ONBOARD:
                    sDrmType = DRM_TYPE_DRMTODAY_ONBOARD;
                    break;
                case CUSTOM:
                    sDrmType = DRM_TYPE_CUSTOM;
                    break;
            }
            json.put("drmType", sDrmType);

            // Starts as AUTO; the switch overrides it for the four named systems.
            String sDrmSystem = DRM_SYSTEM_AUTO;
            switch (drmSystem) {
                case PLAYREADY:
                    sDrmSystem = DRM_SYSTEM_PLAYREADY;
                    break;
                case WIDEVINE:
                    sDrmSystem = DRM_SYSTEM_WIDEVINE;
                    break;
                case FAIRPLAY:
                    sDrmSystem = DRM_SYSTEM_FAIRPLAY;
                    break;
                case BRANOVEX:
                    sDrmSystem = DRM_SYSTEM_BRANOVEX;
                    break;
            }
            json.put("drmSystem", sDrmSystem);

            // Validates before writing. A missing configuration throws here, and so does one whose
            // own type string differs: DrmType.DRMTODAY paired with a DrmTodayOnboardConfiguration
            // compares "DRMTODAY_ONBOARD" with "DRMTODAY". Passing this check is what guarantees
            // that the casts in the switch below succeed.
            if (drmType != DrmType.NONE) {
                if (drmConfiguration == null) {
                    throw new IllegalStateException("Cannot have a null drm configuration with drm type " + drmType);
                }
                if (!drmConfiguration.getDrmType().equals(sDrmType)) {
                    throw new IllegalStateException("Drm configuration's type " + drmConfiguration.getDrmType() + " and config's drm type " + sDrmType + " don't match.");
                }
                // No NONE case is needed because the enclosing check already excluded it.
                JSONObject drmJson = new JSONObject();
                switch (drmType) {
                    case DRMTODAY:
                        DrmTodayConfiguration config = (DrmTodayConfiguration) drmConfiguration;
                        // PRODUCTION is the fallback, overridden only for TESTING and STAGING.
                        String sEnv = DrmTodayConfiguration.ENVIRONMENT_PRODUCTION;
                        switch (config.environment) {
                            case TESTING:
                                sEnv = DrmTodayConfiguration.ENVIRONMENT_TESTING;
                                break;
                            case STAGING:
                                sEnv = DrmTodayConfiguration.ENVIRONMENT_STAGING;
                                break;
                        }
                        drmJson.put("environment", sEnv);
                        drmJson.put("userId", config.userId);
                        drmJson.put("sessionId", config.sessionId);
                        drmJson.put("merchant", config.merchant);

                        drmJson.putOpt("assetId", config.assetId);
                        drmJson.putOpt("variantId", config.variantId);
                        drmJson.putOpt("authToken", config.authToken);
                        break;
                    case DRMTODAY_ONBOARD:
                        DrmTodayOnboardConfiguration onboardConfig = (DrmTodayOnboardConfiguration) drmConfiguration;
                        drmJson.put("baseUrl", onboardConfig.baseUrl);
                        drmJson.putOpt("assetId", onboardConfig.assetId);
                        break;
                    case CUSTOM:
                        CustomDrmConfiguration customConfig = (CustomDrmConfiguration) drmConfiguration;
                        // Absent backends are skipped through putOpt, because drmBackendToJSON
                        // returns null for them.
                        drmJson.putOpt("BRANOVEX", drmBackendToJSON(customConfig.BRANOVEX));
                        drmJson.putOpt("WIDEVINE", drmBackendToJSON(customConfig.WIDEVINE));
                        drmJson.putOpt("PLAYREADY", drmBackendToJSON(customConfig.PLAYREADY));
                        drmJson.putOpt("FAIRPLAY", drmBackendToJSON(customConfig.FAIRPLAY));
                        break;
                }
                json.put("drmConfiguration", drmJson);
            }
            // Written last, and only when the constructor received a configurationUrl.
            json.putOpt("configurationUrl", this.configurationUrl);

        } catch (JSONException e) {
            // Should never happen
            e.printStackTrace();
        }
        // Returned even if a JSONException interrupted filling it, in which case it holds only the
        // keys written before the failure.
        return json;
    }

    /**
     * Builds the player's extras under fixed INTENT_ key names. Most optional extras are added
     * only when they have a value, so the receiver must handle missing keys. Like toJSON, it
     * throws IllegalStateException when a DRM type has no configuration, but it does not compare
     * type strings, so a configuration of the wrong kind fails on the cast instead.
     */
    @NonNull
    public Bundle toBundle() {
        Bundle b = new Bundle();

        // contentUrl and autoPlay are always written. The position extra below is the start time
        // scaled by 1000; for example, 1500 ms becomes 1500000.
        b.putString("INTENT_URL", contentUrl);
        b.putBoolean("INTENT_START_PLAYING", autoPlay);
        // The player reads this position in microseconds.
        b.putLong("INTENT_POSITION_TO_PLAY", startTimeMs * 1000);

        // Same null check as toJSON, done before any cast.
        if (drmType != DrmType.NONE) {
            if (this.drmConfiguration == null) {
                throw new IllegalStateException("Cannot have a null drm configuration with drm type " + drmType);
            }
            // Stays null when no player configuration can be built, and INTENT_DRM_CONFIGURATION
            // is then left out of the Bundle.
            com.branovex.android.drm.DrmConfiguration drmCfgForPlayer = null;
            switch (drmType) {
                case DRMTODAY:
                    DrmTodayConfiguration drmCfg = (DrmTodayConfiguration) this.drmConfiguration;
                    // Maps the environment enum to the licence server base address that the
                    // player-side DrmTodayConfiguration builder takes as its first argument.
                    String environment = "";
                    switch (drmCfg.environment) {
                        case TESTING:
                            environment = "https://lic.test.drmtoday.com";
                            break;
                        case STAGING:
                            environment = "https://lic.staging.drmtoday.com";
                            break;
                        case PRODUCTION:
                            environment = "https://lic.drmtoday.com";
                            break;
                    }
                    Drm drm;
                    // Only PLAYREADY and WIDEVINE select a specific system. AUTO, FAIRPLAY and
                    // BRANOVEX all fall back to Drm.BestAvailable.
                    switch (drmSystem) {
                        case PLAYREADY:
                            drm = Drm.Playready;
                            break;
                        case WIDEVINE:
                            drm = Drm.Widevine;
                            break;
                        case AUTO:
                        case FAIRPLAY:
                        case BRANOVEX:
                        default:
                            drm = Drm.BestAvailable;
                            break;
                    }
                    // assetId, variantId and authToken may be null here; they are passed on
                    // exactly as parsed.
                    drmCfgForPlayer =
                            new com.branovex.android.drm.DrmTodayConfiguration.Builder(
                                    environment,
                                    drmCfg.userId,
                                    drmCfg.sessionId,
                                    drmCfg.merchant,
                                    drmCfg.assetId,
                                    drm
                            ).variantId(drmCfg.variantId)
                                    .authToken(drmCfg.authToken)
                                    .get();
                    break;
                case DRMTODAY_ONBOARD:
                    DrmTodayOnboardConfiguration onboardCfg = (DrmTodayOnboardConfiguration) this.drmConfiguration;
                    break;
                case CUSTOM:
                    // Chooses one backend and the Drm to pair with it. The FAIRPLAY backend is not
                    // considered in this selection.
                    CustomDrmConfiguration customCfg = (CustomDrmConfiguration) this.drmConfiguration;

                    Drm drmForPlayer = null;
                    DrmBackend backendToUseForPlayer = null;
                    // A BRANOVEX backend takes priority over WIDEVINE and PLAYREADY, even when
                    // they are also configured. It is paired with Drm.BestAvailable, so the player
                    // picks the actual system.
                    if (customCfg.BRANOVEX != null) {
                        backendToUseForPlayer = customCfg.BRANOVEX;
                        drmForPlayer = Drm.BestAvailable;
                    } else {
                        // Without a BRANOVEX backend, the only candidates are WIDEVINE and
                        // PLAYREADY, each added only when its backend is configured.
                        List<Drm> drms = new ArrayList<>();
                        if (customCfg.WIDEVINE != null) {
                            drms.add(Drm.Widevine);
                        }
                        if (customCfg.PLAYREADY != null) {
                            drms.add(Drm.Playready);
                        }
                        // With neither WIDEVINE nor PLAYREADY configured, this logs and leaves
                        // both choices null, so no DRM extra is added.
                        if (drms.size() == 0) {
                            Log.w(TAG, "No compatible drm found for config: " + id);
                        } else {
                            // Sorted ascending, so the most secure drm ends up last
                            if (drms.size() > 1) {
                                // Sorting asks DrmComparator, which queries the device's security
                                // level for each DRM. With Widevine at SECURE_MEDIA_PATH and
                                // Playready at ROOT_OF_TRUST, the order becomes [Playready,
                                // Widevine] and Widevine is chosen. A single candidate skips the
                                // sort and any device query.
                                Collections.sort(drms, new DrmComparator());
                            }
                            // After the ascending sort, the last element is the one with the
                            // highest reported security level.
                            drmForPlayer = drms.get(drms.size() - 1);
                            if (drmForPlayer == Drm.Widevine) {
                                backendToUseForPlayer = customCfg.WIDEVINE;
                            } else if (drmForPlayer == Drm.Playready) {
                                backendToUseForPlayer = customCfg.PLAYREADY;
                            }
                        }
                    }

                    // Only licensingUrl and provisioningParameters of the chosen backend reach the
                    // player; the other URLs and parameter maps are not forwarded. mapToBundle
                    // gives null for an empty parameter map.
                    if (backendToUseForPlayer != null) {
                        drmCfgForPlayer =
                                new com.branovex.android.drm.DrmConfiguration.Builder()
                                        .url(backendToUseForPlayer.licensingUrl)
                                        .drm(drmForPlayer)
                                        .requestParameters(mapToBundle(backendToUseForPlayer.provisioningParameters))
                                        .get();
                    } else {
                        // Reached when no candidate existed. The other extras are still filled,
                        // but the Bundle lacks INTENT_DRM_CONFIGURATION.
                        Log.w(TAG, "Could not determine DrmBackend for config: " + id);
                    }

                    List<Drm> drms = new ArrayList<>();
                    if (customCfg.WIDEVINE != null) {
                        drms.add(Drm.Widevine);
                    }
                    if (customCfg.PLAYREADY != null) {
                        drms.add(Drm.Playready);
                    }
                    break;
            }
            // Covers the result of both the DRMTODAY and the CUSTOM branch.
            if (drmCfgForPlayer != null) {
                b.putParcelable("INTENT_DRM_CONFIGURATION", drmCfgForPlayer);
            }
        }

        // -1 is sent for AUTO and UNKNOWN. The other codes are the ones getContentType(true)
        // decodes.
        int ctype = -1;
        switch (contentType) {
            case HLS:
                ctype = 1;
                break;
            case DASH:
                ctype = 0;
                break;
            case FILE:
                ctype = 3;
                break;
            case SMOOTH:
                ctype = 2;
                break;
        }
        // Always written, so the receiver always finds INTENT_CONTENT_TYPE, possibly as -1.
        b.putInt("INTENT_CONTENT_TYPE", ctype);

        if (preferredAudioLanguage != null) {
            b.putString("INTENT_PREFERRED_AUDIO_LANGUAGE", preferredAudioLanguage);
        }
        if (preferredTextLanguage != null) {
            b.putString("INTENT_PREFERRED_TEXT_LANGUAGE", preferredTextLanguage);
        }

        // Merges into a fresh map so the stored maps stay untouched. segmentParameters is applied
        // second, so on a shared key the segment value wins: content "a" and segment "b" for the
        // same key gives "b".
        Map<String, String> headerParams = new HashMap<>();
        headerParams.putAll(contentParameters);
        headerParams.putAll(segmentParameters);
        // mapToBundle returns null when the merged map is empty, and no header extra is added
        // then.
        Bundle headerParamsBundle = mapToBundle(headerParams);
        if (headerParamsBundle != null) {
            b.putParcelable("INTENT_HEADER_PARAMS_BUNDLE", headerParamsBundle);
        }

        Bundle queryParamsBundle = mapToBundle(segmentQueryParameters);
        if (queryParamsBundle != null) {
            b.putParcelable("INTENT_QUERY_PARAMS_BUNDLE", queryParamsBundle);
        }

        // Only SUBTITLE tracks are forwarded. THUMBNAIL tracks, and every track's kind, interval
        // and grid values, are not placed in the Bundle.
        if (sideloadedTracks.length != 0) {
            ArrayList<Bundle> subtitles = new ArrayList<>();
            for (SideloadedTrack st : sideloadedTracks) {
                // equals is called on the returned type, so a track with a null type throws
                // NullPointerException here.
                if (st.getTrackType().equals(SideloadedTrack.Type.SUBTITLE)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("INTENT_SUBTITLE_URL", st.getUrl());
                    if (st.mimeType != null) {
                        bundle.putString("INTENT_SUBTITLE_MIME_TYPE", st.mimeType);
                    }
                    if (st.language != null) {
                        bundle.putString("INTENT_SUBTITLE_LANGUAGE", st.language);
                    }
                    if (st.label != null) {
                        bundle.putString("INTENT_SUBTITLE_NAME", st.label);
                    }
                    subtitles.add(bundle);
                }
            }
            // The list extra is added only when at least one subtitle track was found.
            if (subtitles.size() > 0) {
                b.putParcelableArrayList("INTENT_SUBTITLE_BUNDLE_ARRAYLIST", subtitles);
            }
        }

        return b;
    }

    /**
     * Copies every key of the object as a string via getString, and returns an empty map, never
     * null, for null input. Key order is not kept because the result is a HashMap.
     */
    @NonNull
    private static Map<String, String> JSONtoMap(@Nullable JSONObject json) throws JSONException {
        Map<String, String> out = new HashMap<>();
        if (json != null) {
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                // Each key is visited once because JSONObject keys are unique; values of other
                // JSON types are read through getString.
                String key = it.next();
                out.put(key, json.getString(key));
            }
        }
        return out;
    }

    /**
     * Returns null rather than an empty object for null or empty input, so callers using putOpt
     * omit the key altogether.
     */
    @Nullable
    private static JSONObject mapToJSON(@Nullable Map<String, String> map) {
        if (map == null || map.isEmpty()) {
            return null;
        } else {
            JSONObject json = new JSONObject();
            try {
                for (String key : map.keySet()) {
                    // org.json's put with a null value removes the key, so a null map value does
                    // not appear in the result.
                    json.put(key, map.get(key));
                }
            } catch (JSONException e) {
                // Should really not happen
                e.printStackTrace();
            }
            return json;
        }
    }

    /**
     * Follows the same null-for-empty rule as mapToJSON, which lets toBundle skip empty extras.
     * Every value is stored with putString.
     */
    @Nullable
    private static Bundle mapToBundle(@Nullable Map<String, String> map) {
        if (map == null || map.isEmpty()) {
            return null;
        } else {
            Bundle b = new Bundle();
            for (String key : map.keySet()) {
                b.putString(key, map.get(key));
            }
            return b;
        }
    }

    /**
     * Reads one backend object. Each URL is optional and null when absent, and each parameter map
     * is empty when absent. Null input gives null, which marks that backend as not configured.
     */
    @Nullable
    private static DrmBackend JSONtoDrmBackend(@Nullable JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        DrmBackend drmBackend = new DrmBackend();
        drmBackend.licensingUrl = json.optString("licensingUrl", null);
        drmBackend.licensingParameters = JSONtoMap(json.optJSONObject("licensingParameters"));

        drmBackend.provisioningUrl = json.optString("provisioningUrl", null);
        drmBackend.provisioningParameters = JSONtoMap(json.optJSONObject("provisioningParameters"));

        drmBackend.certificateUrl = json.optString("certificateUrl", null);
        drmBackend.certificateParameters = JSONtoMap(json.optJSONObject("certificateParameters"));
        return drmBackend;
    }

    /**
     * Inverse of JSONtoDrmBackend: null URLs and empty maps are left out, so a backend with
     * nothing set serialises to an empty object instead of being skipped.
     */
    @Nullable
    private static JSONObject drmBackendToJSON(@Nullable DrmBackend drmBackend) {
        if (drmBackend == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.putOpt("licensingUrl", drmBackend.licensingUrl);
            json.putOpt("licensingParameters", mapToJSON(drmBackend.licensingParameters));

            json.putOpt("provisioningUrl", drmBackend.provisioningUrl);
            json.putOpt("provisioningParameters", mapToJSON(drmBackend.provisioningParameters));

            json.putOpt("certificateUrl", drmBackend.certificateUrl);
            json.putOpt("certificateParameters", mapToJSON(drmBackend.certificateParameters));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * One external track supplied next to the main stream, filled by the constructor or through
     * the setters. Subtitle tracks reach the player through toBundle; thumbnail fields are carried
     * only into toJSON output.
     */
    public static class SideloadedTrack {
        /**
         * JSON spellings of Type, matched case-sensitively by the constructor.
         */
        static final String TYPE_THUMBNAIL = "THUMBNAIL";
        static final String TYPE_SUBTITLE = "SUBTITLE";

        public enum Type {
            SUBTITLE, THUMBNAIL
        }

        @NonNull
        private Type trackType;
        @NonNull
        private String url;
        @Nullable
        private String mimeType;

        /**
         * Each of these three is -1 when not given. They are parsed with optLong, so any integer
         * JSON value is accepted.
         */
        private long intervalMs;
        private long gridWidth;
        private long gridHeight;

        @Nullable
        private String language;
        @Nullable
        private String label;
        @Nullable
        private String kind;

        @NonNull
        public Type getTrackType() {
            return trackType;
        }

        /**
         * Null is refused because toJSON switches on the track type and toBundle calls equals on
         * it.
         */
        public void setTrackType(@NonNull Type trackType) {
            //noinspection ConstantConditions
            if (trackType == null) {
                throw new IllegalArgumentException("Track type can't be null");
            }
            this.trackType = trackType;
        }

        @NonNull
        public String getUrl() {
            return url;
        }

        /**
         * url is the only other track field the parser requires; toBundle copies it into
         * INTENT_SUBTITLE_URL.
         */
        public void setUrl(@NonNull String url) {
            //noinspection ConstantConditions
            if (url == null) {
                throw new IllegalArgumentException("Url can't be null");
            }
            this.url = url;
        }

        @Nullable
        public String getMimeType() {
            return mimeType;
        }

        public void setMimeType(@Nullable String mimeType) {
            this.mimeType = mimeType;
        }

        public long getIntervalMs() {
            return intervalMs;
        }

        public void setIntervalMs(long intervalMs) {
            this.intervalMs = intervalMs;
        }

        public long getGridWidth() {
            return gridWidth;
        }

        public void setGridWidth(long gridWidth) {
            this.gridWidth = gridWidth;
        }

        public long getGridHeight() {
            return gridHeight;
        }

        public void setGridHeight(long gridHeight) {
            this.gridHeight = gridHeight;
        }

        @Nullable
        public String getLanguage() {
            return language;
        }

        public void setLanguage(@Nullable String language) {
            this.language = language;
        }

        @Nullable
        public String getLabel() {
            return label;
        }

        public void setLabel(@Nullable String label) {
            this.label = label;
        }

        @Nullable
        public String getKind() {
            return kind;
        }

        public void setKind(@Nullable String kind) {
            this.kind = kind;
        }
    }

    /**
     * Implemented by the three DRM settings classes. getDrmType must return the DrmType spelling
     * that matches the class, because toJSON compares it with the config's drmType before casting.
     */
    public interface DrmConfiguration {
        @NonNull
        String getDrmType();
    }

    /**
     * Settings for DrmType.DRMTODAY. The parser requires environment, userId, sessionId and
     * merchant; assetId, variantId and authToken are optional.
     */
    public static class DrmTodayConfiguration implements DrmConfiguration {
        static final String ENVIRONMENT_TESTING = "TESTING";
        static final String ENVIRONMENT_STAGING = "STAGING";
        static final String ENVIRONMENT_PRODUCTION = "PRODUCTION";

        /**
         * Each value selects a licence server base address in toBundle. toJSON writes PRODUCTION
         * for any value other than TESTING and STAGING.
         */
        public enum Environment {
            TESTING, // lic.test.drmtoday.com
            STAGING, // lic.staging.drmtoday.com
            PRODUCTION // lic.drmtoday.com
        }

        /**
         * The environment and the three strings after it are the required DRMTODAY settings, and
         * their setters reject null.
         */
        @NonNull
        private Environment environment;
        @NonNull
        private String userId;
        @NonNull
        private String sessionId;
        @NonNull
        private String merchant;

        @Nullable
        private String assetId;
        @Nullable
        private String variantId;
        @Nullable
        private String authToken;

        @NonNull
        public Environment getEnvironment() {
            return environment;
        }

        public void setEnvironment(@NonNull Environment environment) {
            //noinspection ConstantConditions
            if (environment == null) {
                throw new IllegalArgumentException("Environment can't be null");
            }
            this.environment = environment;
        }

        @NonNull
        public String getUserId() {
            return userId;
        }

        public void setUserId(@NonNull String userId) {
            //noinspection ConstantConditions
            if (userId == null) {
                throw new IllegalArgumentException("User id can't be null");
            }
            this.userId = userId;
        }

        @NonNull
        public String getSessionId() {
            return sessionId;
        }

        public void setSessionId(@NonNull String sessionId) {
            //noinspection ConstantConditions
            if (sessionId == null) {
                throw new IllegalArgumentException("Session id can't be null");
            }
            this.sessionId = sessionId;
        }

        @NonNull
        public String getMerchant() {
            return merchant;
        }

        public void setMerchant(@NonNull String merchant) {
            //noinspection ConstantConditions
            if (merchant == null) {
                throw new IllegalArgumentException("Merchant can't be null");
            }
            this.merchant = merchant;
        }

        @Nullable
        public String getAssetId() {
            return assetId;
        }

        public void setAssetId(@Nullable String assetId) {
            this.assetId = assetId;
        }

        @Nullable
        public String getVariantId() {
            return variantId;
        }

        public void setVariantId(@Nullable String variantId) {
            this.variantId = variantId;
        }

        @Nullable
        public String getAuthToken() {
            return authToken;
        }

        public void setAuthToken(@Nullable String authToken) {
            this.authToken = authToken;
        }

        @Override
        @NonNull
        public String getDrmType() {
            // Fixed spelling that toJSON checks against the config's drmType, here "DRMTODAY".
            return DRM_TYPE_DRMTODAY;
        }
    }

    /**
     * Settings for DrmType.DRMTODAY_ONBOARD: a required baseUrl and an optional assetId, both read
     * by the constructor and written by toJSON.
     */
    public static class DrmTodayOnboardConfiguration implements DrmConfiguration {
        @NonNull
        private String baseUrl;

        @Nullable
        private String assetId;

        @NonNull
        public String getBaseUrl() {
            return baseUrl;
        }

        public void setBaseUrl(@NonNull String baseUrl) {
            //noinspection ConstantConditions
            if (baseUrl == null) {
                throw new IllegalArgumentException("Base url can't be null");
            }
            this.baseUrl = baseUrl;
        }

        @Nullable
        public String getAssetId() {
            return assetId;
        }

        public void setAssetId(@Nullable String assetId) {
            this.assetId = assetId;
        }

        @Override
        @NonNull
        public String getDrmType() {
            return DRM_TYPE_DRMTODAY_ONBOARD;
        }
    }

    /**
     * Holds one optional backend per DRM system. toBundle picks a single backend for the player,
     * preferring BRANOVEX.
     */
    public static class CustomDrmConfiguration implements DrmConfiguration {
        /**
         * The field names match the JSON keys the constructor reads and toJSON writes, exactly as
         * spelled.
         */
        @Nullable
        private DrmBackend WIDEVINE;
        @Nullable
        private DrmBackend PLAYREADY;
        @Nullable
        private DrmBackend FAIRPLAY;
        @Nullable
        private DrmBackend BRANOVEX;

        @Nullable
        public DrmBackend getWIDEVINE() {
            return WIDEVINE;
        }

        public void setWIDEVINE(@Nullable DrmBackend WIDEVINE) {
            this.WIDEVINE = WIDEVINE;
        }

        @Nullable
        public DrmBackend getPLAYREADY() {
            return PLAYREADY;
        }

        public void setPLAYREADY(@Nullable DrmBackend PLAYREADY) {
            this.PLAYREADY = PLAYREADY;
        }

        @Nullable
        public DrmBackend getFAIRPLAY() {
            return FAIRPLAY;
        }

        public void setFAIRPLAY(@Nullable DrmBackend FAIRPLAY) {
            this.FAIRPLAY = FAIRPLAY;
        }

        @Nullable
        public DrmBackend getBRANOVEX() {
            return BRANOVEX;
        }

        public void setBRANOVEX(@Nullable DrmBackend BRANOVEX) {
            this.BRANOVEX = BRANOVEX;
        }

        @Override
        @NonNull
        public String getDrmType() {
            return DRM_TYPE_CUSTOM;
        }
    }

    /**
     * Licence, provisioning and certificate endpoints, each with its own string parameters. URLs
     * may be null, while the maps are kept non-null by the setters and by JSONtoDrmBackend.
     */
    public static class DrmBackend {
        @Nullable
        private String licensingUrl;
        @NonNull
        private Map<String, String> licensingParameters;

        @Nullable
        private String provisioningUrl;
        @NonNull
        private Map<String, String> provisioningParameters;

        @Nullable
        private String certificateUrl;
        @NonNull
        private Map<String, String> certificateParameters;

        @Nullable
        public String getLicensingUrl() {
            return licensingUrl;
        }

        public void setLicensingUrl(@Nullable String licensingUrl) {
            this.licensingUrl = licensingUrl;
        }

        @NonNull
        public Map<String, String> getLicensingParameters() {
            return licensingParameters;
        }

        /**
         * The three parameter setters reject null, preserving the non-null maps that
         * JSONtoDrmBackend always creates.
         */
        public void setLicensingParameters(@NonNull Map<String, String> licensingParameters) {
            //noinspection ConstantConditions
            if (licensingParameters == null) {
                throw new IllegalArgumentException("Licensing parameters can't be null");
            }
            this.licensingParameters = licensingParameters;
        }

        @Nullable
        public String getProvisioningUrl() {
            return provisioningUrl;
        }

        public void setProvisioningUrl(@Nullable String provisioningUrl) {
            this.provisioningUrl = provisioningUrl;
        }

        @NonNull
        public Map<String, String> getProvisioningParameters() {
            return provisioningParameters;
        }

        public void setProvisioningParameters(@NonNull Map<String, String> provisioningParameters) {
            //noinspection ConstantConditions
            if (provisioningParameters == null) {
                throw new IllegalArgumentException("Provisioning parameters can't be null");
            }
            this.provisioningParameters = provisioningParameters;
        }

        @Nullable
        public String getCertificateUrl() {
            return certificateUrl;
        }

        public void setCertificateUrl(@Nullable String certificateUrl) {
            this.certificateUrl = certificateUrl;
        }

        @NonNull
        public Map<String, String> getCertificateParameters() {
            return certificateParameters;
        }

        public void setCertificateParameters(@NonNull Map<String, String> certificateParameters) {
            //noinspection ConstantConditions
            if (certificateParameters == null) {
                throw new IllegalArgumentException("Certificate parameters can't be null");
            }
            this.certificateParameters = certificateParameters;
        }
    }

    /**
     * Orders Drm values by the security level the device reports for them, so an ascending sort
     * puts the strongest last. No reported level ranks lowest, SECURE_MEDIA_PATH ranks highest,
     * and ROOT_OF_TRUST sits between them.
     */
    private static final class DrmComparator implements Comparator<Drm> {

        @Override
        public int compare(Drm drm1, Drm drm2) {
            // Same DRM's
            if (drm1.equals(drm2)) {
                // Equal values return before any device query is made.
                return 0;
            }

            // The level is queried from the device on every comparison, not cached.
            SecurityLevel sc1 = DrmUtils.getDeviceSecurityLevel(drm1);
            SecurityLevel sc2 = DrmUtils.getDeviceSecurityLevel(drm2);
            // A DRM with no reported level ranks below one that has a level.
            if (sc1 == null) {
                if (sc2 == null) {
                    return 0;
                } else {
                    return -1;
                }
            } else {
                if (sc2 == null) {
                    return 1;
                } else {
                    // The checks run from strongest down: a SECURE_MEDIA_PATH on either side
                    // decides first, then ROOT_OF_TRUST. For example, ROOT_OF_TRUST against
                    // SECURE_MEDIA_PATH reaches the second test and returns -1.
                    if (sc1.equals(SecurityLevel.SECURE_MEDIA_PATH)) {
                        return 1;
                    } else if (sc2.equals(SecurityLevel.SECURE_MEDIA_PATH)) {
                        return -1;
                    } else if (sc1.equals(SecurityLevel.ROOT_OF_TRUST)) {
                        return 1;
                    } else if (sc2.equals(SecurityLevel.ROOT_OF_TRUST)) {
                        return -1;
                    }
                }
            }
            // Reached when both levels are reported but neither is SECURE_MEDIA_PATH or
            // ROOT_OF_TRUST. Such a pair makes Collections.sort, and with it toBundle, throw
            // IllegalArgumentException.
            throw new IllegalArgumentException("Unexpected drm comparison: " + drm1 + " and " + drm2);
        }
    }

}
