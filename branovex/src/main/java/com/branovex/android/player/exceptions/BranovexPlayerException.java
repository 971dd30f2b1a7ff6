/*
 * Checked exception that wraps player failures with an int severity, an int type code and a Bundle
 * of extra error data. Every constructor funnels into the six-argument one, which guarantees the
 * bundle exists and stamps it with the severity name and type code. Static factories turn
 * download, HTTP, DASH period and playlist failures into this type, copying details such as HTTP
 * code, URL, response body or playlist indexes into the bundle under the public key constants.
 * Readers then use getString or getInteger for one key, getErrorData for a copy, and toString or
 * log for a one-line summary.
 */
package com.branovex.android.player.exceptions;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.drm.DrmTodayException;
import com.branovex.logutils.Log;
import com.branovex.media3.datasource.HttpDataSource;
import com.branovex.media3.exoplayer.dash.DashPeriodNotFoundException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BranovexPlayerException extends Exception {

    /**
     * Source retention means lint checks the ints passed as severity, but nothing stops another
     * int at runtime; such a value prints as UNKNOWN in severityString.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({SEVERITY_INFO, SEVERITY_WARNING, SEVERITY_ERROR})
    public @interface Severity {
    }

    /**
     * log maps these three values to info, warning and error output, and severityString maps them
     * to INFO, WARNING and ERROR.
     */
    public static final int SEVERITY_INFO = 0;
    public static final int SEVERITY_WARNING = 1;
    public static final int SEVERITY_ERROR = 2;


    /**
     * A new TYPE_ constant must be listed here for lint and given a case in typeString; without
     * that case it prints as UNKNOWN in toString.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            TYPE_UNKNOWN, TYPE_AUDIO_TRACK_INITIALIZATION, TYPE_AUDIO_DECODER_INITIALIZATION,
            TYPE_AUDIO_WRITE_ERROR, TYPE_AUDIO_DECRYPTION_ERROR, TYPE_VIDEO_DECODER_INITIALIZATION,
            TYPE_VIDEO_DECRYPTION_ERROR, TYPE_MANIFEST_LOADING_FAILED, TYPE_SDK_INIT_ERROR,
            TYPE_NO_RENDERER_FOUND, TYPE_NO_PLAYABLE_CONTENT, TYPE_PLAYBACK_ERROR,
            TYPE_API_MISMATCH, TYPE_UNSUPPORTED_DRM, TYPE_SDK_NOT_INITIALIZED,
            TYPE_DRMTODAY_EXCEPTION, TYPE_DOWNLOAD_ERROR, TYPE_SECONDARY_DISPLAY,
            TYPE_KEY_EXPIRED, TYPE_DRM_KEY_DOWNLOAD_ERROR, TYPE_CONNECTIVITY_LOST_ERROR,
            TYPE_CONNECTIVITY_GAINED_INFO, TYPE_BEHIND_LIVE_WINDOW,
            TYPE_INVALID_PLAYER_LICENSE, TYPE_DATA_DOWLOAD_ERROR, TYPE_DRM_EXCEPTION,
            TYPE_AUDIO_UNSUPPORTED, TYPE_VIDEO_UNSUPPORTED, TYPE_TEXT_UNSUPPORTED,
            TYPE_USER_ID_NOT_PROVIDED, TYPE_MANIFEST_PARSING_FAILED,
            TYPE_AD_REQUEST_UNSUPPORTED, TYPE_DRM_PROVISION_ERROR, TYPE_CSL_LIMIT_REACHED,
            TYPE_CSL_NETWORK_ERROR, TYPE_HDCP_CONNECTION_WARNING,
            TYPE_AD_ERROR, TYPE_DNS_SERVER_ERROR, TYPE_TIME_OUT_ERROR,
            TYPE_MANIFEST_INVALID, TYPE_TUNNELING_ERROR, TYPE_VIDEO_BLOCKLIST_FAILED,
            TYPE_PLAYLIST_ITEM_PREFETCH_FAILED, TYPE_PLAYLIST_ITEM_TRANSITION_FAILED,
            TYPE_DOWNLOAD_WARNING
    })
    public @interface Type {
    }

    //Unknown or unspecified type of error.
    public static final int TYPE_UNKNOWN = 0;

    //Error while initializing the audio track.
    public static final int TYPE_AUDIO_TRACK_INITIALIZATION = 1;

    //Error while initializing the audio decoder.
    public static final int TYPE_AUDIO_DECODER_INITIALIZATION = 2;

    //Error while writing audio data to the audio track.
    public static final int TYPE_AUDIO_WRITE_ERROR = 3;

    //Error while drm decrypting audio data.
    public static final int TYPE_AUDIO_DECRYPTION_ERROR = 4;

    //Error while initializing the video decoder.
    public static final int TYPE_VIDEO_DECODER_INITIALIZATION = 5;

    //Error while drm decrypting video data.
    public static final int TYPE_VIDEO_DECRYPTION_ERROR = 6;

    //Unable to download/process a manifest
    public static final int TYPE_MANIFEST_LOADING_FAILED = 7;

    /**
     * Codes run from 0 to 44 without gaps, and each is written as-is under CODE in the error
     * bundle, so renumbering changes what bundle readers see.
     */
    public static final int TYPE_SDK_INIT_ERROR = 8;

    //No renderer found for the given source.
    public static final int TYPE_NO_RENDERER_FOUND = 9;

    //No playable tracks/formats contained in the source.
    public static final int TYPE_NO_PLAYABLE_CONTENT = 10;

    //Generic error while playing the source.
    public static final int TYPE_PLAYBACK_ERROR = 11;

    public static final int TYPE_API_MISMATCH = 12;

    public static final int TYPE_UNSUPPORTED_DRM = 13;

    public static final int TYPE_SDK_NOT_INITIALIZED = 14;

    public static final int TYPE_DRMTODAY_EXCEPTION = 15;

    public static final int TYPE_DOWNLOAD_ERROR = 16;

    public static final int TYPE_SECONDARY_DISPLAY = 17;

    public static final int TYPE_KEY_EXPIRED = 18;

    public static final int TYPE_DRM_KEY_DOWNLOAD_ERROR = 19;

    public static final int TYPE_CONNECTIVITY_LOST_ERROR = 20;

    public static final int TYPE_CONNECTIVITY_GAINED_INFO = 21;

    public static final int TYPE_BEHIND_LIVE_WINDOW = 22;

    public static final int TYPE_INVALID_PLAYER_LICENSE = 23;

    //Error while downloading manifest or similar data.
    public static final int TYPE_DATA_DOWLOAD_ERROR = 24;

    //Generic DRM failure.
    public static final int TYPE_DRM_EXCEPTION = 25;

    //Cannot decode the audio content.
    public static final int TYPE_AUDIO_UNSUPPORTED = 26;

    //Cannot decode the video content.
    public static final int TYPE_VIDEO_UNSUPPORTED = 27;

    //Cannot decode the text content.
    public static final int TYPE_TEXT_UNSUPPORTED = 28;

    public static final int TYPE_USER_ID_NOT_PROVIDED = 29;

    public static final int TYPE_MANIFEST_PARSING_FAILED = 30;

    public static final int TYPE_AD_REQUEST_UNSUPPORTED = 31;

    public static final int TYPE_DRM_PROVISION_ERROR = 32;

    public static final int TYPE_CSL_LIMIT_REACHED = 33;

    public static final int TYPE_CSL_NETWORK_ERROR = 34;

    public static final int TYPE_HDCP_CONNECTION_WARNING = 35;

    public static final int TYPE_AD_ERROR = 36;

    public static final int TYPE_DNS_SERVER_ERROR = 37;

    public static final int TYPE_TIME_OUT_ERROR = 38;

    public static final int TYPE_MANIFEST_INVALID = 39;

    public static final int TYPE_TUNNELING_ERROR = 40;

    public static final int TYPE_VIDEO_BLOCKLIST_FAILED = 41;

    public static final int TYPE_PLAYLIST_ITEM_PREFETCH_FAILED = 42;

    public static final int TYPE_PLAYLIST_ITEM_TRANSITION_FAILED = 43;

    public static final int TYPE_DOWNLOAD_WARNING = 44;

    public static final String MSG_MANIFEST_LOADING_FAILED = "Error while loading the manifest";
    public static final String MSG_VIDEO_DECODER_INITIALIZATION =
            "Error while initializing the video decoder";

    /**
     * Set once in the constructor and mirrored as text under SEVERITY in errorData.
     */
    private final @Severity
    int severity;
    /**
     * Mirrored as an int under CODE in errorData.
     */
    private final @Type
    int type;
    /**
     * Log tag for log and for the parse warning in getInteger.
     */
    private static final String TAG = "BranovexPlayerException";

    // Explicit cause message; takes precedence over the message derived from the cause chain
    @Nullable
    private final String explicitCauseMessage;

    /**
     * Never null, because the constructor substitutes an empty Bundle, and it always holds
     * SEVERITY and CODE. It is the caller's bundle itself, not a copy, so changes made later
     * through a kept reference show up here.
     */
    @NonNull
    private final Bundle errorData;

    // The httpCode field maps to the status code of an HTTP response
    public static final String HTTP_CODE = "httpCode";
    /**
     * Holds the request URI as text, or a null value when the URI was null; written by the
     * download and HTTP factories.
     */
    public static final String URL = "url";
    /**
     * Raw bytes of the error response, possibly null; written only by the download factories and
     * the invalid-response-code factory.
     */
    public static final String RESPONSE_BODY = "responseBody";

    /**
     * SEVERITY holds the severity name such as ERROR, while CODE holds the numeric type; the
     * constructor writes both on every instance.
     */
    public static final String SEVERITY = "severity";
    public static final String CODE = "code";
    /**
     * Track type taken from a DownloadException, -1 when it is unknown.
     */
    public static final String TRACK_TYPE = "trackType";

    // to serialise a playlist exception
    public static final String PLAYLIST_FAILED_ITEM_INDEX = "playlistFailedItemIndex";
    public static final String PLAYLIST_FAILED_ITEM = "playlistFailedItem";
    /**
     * These playlist keys are written only by the playlist createError factory.
     */
    public static final String PLAYLIST_CURRENT_ITEM_INDEX = "playlistCurrentItemIndex";
    public static final String PLAYLIST_SIZE = "playlistSize";
    public static final String PLAYLIST_STATE = "playlistState";


    /**
     * No cause and no extra data, so the bundle ends up holding only SEVERITY and CODE.
     */
    public BranovexPlayerException(@Severity int severity, @Type int type,
                                   @Nullable String errorMessage) {
        this(severity, type, errorMessage, null, null);
    }

    /**
     * getCauseMessage will use the root of this cause's chain, because no explicit cause message
     * is given.
     */
    public BranovexPlayerException(@Severity int severity, @Type int type,
                                   @Nullable String errorMessage, @Nullable Throwable cause) {
        this(severity, type, errorMessage, cause, null);
    }

    /**
     * A non-null explicit cause message here overrides whatever the cause chain would give
     * getCauseMessage.
     */
    public BranovexPlayerException(@Severity int severity, @Type int type,
                                   @Nullable String errorMessage, @Nullable Throwable cause,
                                   @Nullable String explicitCauseMessage) {
        this(severity, type, errorMessage, cause, explicitCauseMessage, null);
    }

    /**
     * Every other constructor ends here. The given bundle is kept and written to directly, so any
     * SEVERITY or CODE entries it already had are overwritten with this exception's values.
     */
    public BranovexPlayerException(@Severity int severity, @Type int type,
                                   @Nullable String errorMessage, @Nullable Throwable cause,
                                   @Nullable String explicitCauseMessage,
                                   @Nullable Bundle errorData) {
        super(errorMessage, cause);
        this.severity = severity;
        this.type = type;
        this.explicitCauseMessage = explicitCauseMessage;
        if (errorData == null) {
            // If no bundle has been provided via the constructor,
            // we initialise a bundle, to make sure the errorData bundle can be accessed
            // in a safe manner.
            errorData = new Bundle();
        }

        // Store severity and code in the bundle for easier access
        String errorSeverity = severityString(severity);
        errorData.putString(SEVERITY, errorSeverity);
        errorData.putInt(CODE, type);
        this.errorData = errorData;
    }

    @BranovexPlayerException.Severity
    public int getSeverity() {
        return severity;
    }

    @BranovexPlayerException.Type
    public int getType() {
        return type;
    }

    /**
     * Order of preference: the explicit cause message, then the message of the root of the cause
     * chain, then this exception's own message. Example: this wraps A, which wraps B with message
     * "timeout", so the result is "timeout".
     */
    public String getCauseMessage() {
        // Check if an explicit message has been set
        if (explicitCauseMessage != null) {
            return explicitCauseMessage;
        }
        // If it hasn't been set, we return the message of the root cause of the chain,
        // if it has one.
        Throwable ex = this;
        while (ex != null) {
            // Only the link with no cause qualifies, so a null message there is not replaced by an
            // intermediate link's message; the loop simply ends. With no cause at all, that link
            // is this exception, so its own message is returned.
            if (ex.getCause() == null) {
                String msg = ex.getMessage();
                if (msg != null) {
                    return msg;
                }
            }
            ex = ex.getCause();
        }
        // If nothing was found, we return the main error message of BranovexPlayerException
        // as a last resort
        return getMessage();
    }

    @NonNull
    public Bundle getErrorData() {
        // Returns a new shallow copy on each call, so callers can add or remove keys without
        // altering this exception; arrays such as the response body are still shared.
        return new Bundle(errorData);
    }

    /**
     * Any stored value is turned to text through toString, so CODE 16 reads back as "16"; absent
     * keys and null values both give null.
     */
    @Nullable
    public String getString(String key) {
        if (errorData.containsKey(key)) {
            Object value = errorData.get(key);
            return value != null ? value.toString() : null;
        }
        return null;
    }

    /**
     * Accepts numbers, narrowed with intValue, and numeric strings. A key holding "ERROR", as
     * SEVERITY does, fails to parse, logs a warning and gives null, as do absent keys and other
     * value types.
     */
    @Nullable
    public Integer getInteger(String key) {
        if (!errorData.containsKey(key)) {
            return null;
        }

        Object value = errorData.get(key);
        if (value instanceof Number) {
            // A long stored under the key is narrowed here and can lose its high bits.
            return ((Number) value).intValue();
        } else if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (NumberFormatException nfe) {
                Log.w(TAG, "Couldn't parse Integer: " + value);
            }
        }
        return null;
    }

    /**
     * A missing DASH period becomes a fatal manifest-invalid error whose bundle holds nothing
     * beyond severity and code.
     */
    @NonNull
    public static BranovexPlayerException createFatal(DashPeriodNotFoundException exception) {
        return new BranovexPlayerException(SEVERITY_ERROR, TYPE_MANIFEST_INVALID,
                "Manifest invalid", exception, null, null);
    }

    /**
     * Fatal DOWNLOAD_ERROR whose bundle holds the download's HTTP code, URL, track type and
     * response body.
     */
    @NonNull
    public static BranovexPlayerException createFatal(@NonNull DownloadException downloadException) {
        return new BranovexPlayerException(SEVERITY_ERROR,
                TYPE_DOWNLOAD_ERROR,
                "Download error",
                downloadException,
                null,
                createBundle(downloadException));
    }

    /**
     * Same bundle as the fatal variant, reported as a warning with TYPE_DOWNLOAD_WARNING.
     */
    @NonNull
    public static BranovexPlayerException createWarning(@NonNull DownloadException downloadException) {
        return new BranovexPlayerException(SEVERITY_WARNING,
                TYPE_DOWNLOAD_WARNING,
                "Download error",
                downloadException,
                null,
                createBundle(downloadException));
    }

    /**
     * HTTP_CODE and TRACK_TYPE can be -1 when the download failure had no response code or no
     * known track; URL and RESPONSE_BODY are stored even when null.
     */
    @NonNull
    private static Bundle createBundle(@NonNull DownloadException downloadException) {
        final Bundle bundle = new Bundle();
        final Uri uri = downloadException.getUri();
        bundle.putInt(HTTP_CODE, downloadException.getStatusCode());
        bundle.putString(URL, uri != null ? uri.toString() : null);
        bundle.putInt(TRACK_TYPE, downloadException.getTrackType());
        bundle.putByteArray(RESPONSE_BODY, downloadException.getResponseBody());
        return bundle;
    }

    /**
     * The caller chooses the type. Only the URL is recorded, and the HTTP exception's own message
     * becomes this exception's message.
     */
    public static BranovexPlayerException createFatal(@NonNull HttpDataSource.HttpDataSourceException exception, int type) {
        Bundle bundle = new Bundle();
        Uri uri = exception.dataSpec.uri;
        bundle.putString(URL, uri != null ? uri.toString() : null);
        return new BranovexPlayerException(SEVERITY_ERROR,
                type, exception.getMessage(), exception, null, bundle);
    }

    /**
     * Stores both indexes, the failed item's config and the playlist snapshot, with PLAYLIST_SIZE
     * set to the snapshot's length. Each getPlaylistSnapshot call returns a new list, so the size
     * and the stored list come from separate but equal copies.
     */
    public static BranovexPlayerException createError(int severity, String message, @NonNull PlaylistException playlistException) {
        Bundle bundle = new Bundle();
        bundle.putInt(PLAYLIST_CURRENT_ITEM_INDEX, playlistException.getCurrentItemIndex());
        bundle.putInt(PLAYLIST_FAILED_ITEM_INDEX, playlistException.getFailedItemIndex());
        bundle.putInt(PLAYLIST_SIZE, playlistException.getPlaylistSnapshot().size());
        bundle.putParcelableArrayList(PLAYLIST_STATE, playlistException.getPlaylistSnapshot());
        bundle.putParcelable(PLAYLIST_FAILED_ITEM, playlistException.getFailedConfig());

        final int type;
        // SEVERITY_ERROR means the transition to the item failed; warning, info or any other
        // severity is treated as a prefetch failure.
        if (severity == SEVERITY_ERROR) {
            type = TYPE_PLAYLIST_ITEM_TRANSITION_FAILED;
        } else {
            type = TYPE_PLAYLIST_ITEM_PREFETCH_FAILED;
        }

        return new BranovexPlayerException(severity, type,
                message, playlistException, null, bundle);
    }

    /**
     * Java picks between this overload and the next by the argument's declared type. An
     * InvalidResponseCodeException held in a variable declared as HttpDataSourceException goes to
     * the next overload and loses HTTP_CODE and RESPONSE_BODY.
     */
    public static BranovexPlayerException createError(int severity, String message,
                                                      HttpDataSource.InvalidResponseCodeException exception) {
        Bundle bundle = new Bundle();
        Uri uri = exception.dataSpec.uri;
        bundle.putInt(HTTP_CODE, exception.responseCode);
        bundle.putString(URL, uri != null ? uri.toString() : null);
        bundle.putByteArray(RESPONSE_BODY, exception.responseBody);
        return new BranovexPlayerException(severity,
                TYPE_DATA_DOWLOAD_ERROR, message, exception, null, bundle);
    }

    /**
     * Records only the URL; both HTTP overloads report TYPE_DATA_DOWLOAD_ERROR with the caller's
     * severity and message.
     */
    public static BranovexPlayerException createError(int severity, String message,
                                                      HttpDataSource.HttpDataSourceException exception) {
        Bundle bundle = new Bundle();
        Uri uri = exception.dataSpec.uri;
        bundle.putString(URL, uri != null ? uri.toString() : null);
        return new BranovexPlayerException(severity,
                TYPE_DATA_DOWLOAD_ERROR, message, exception, null, bundle);
    }

    /**
     * Returns the trace-id of the first {@link DrmTodayException} detected on the exception chain.
     *
     * @param throwable throwable that may contain a {@link DrmTodayException}.
     * @return the trace-id of the first {@link DrmTodayException}, or null if no such exception
     * was found in the exception chain.
     */
    @Nullable
    public static String getDrmTodayTraceId(@Nullable Throwable throwable) {
        Throwable t = throwable;
        // The search starts with the given throwable itself, so a DrmTodayException passed in
        // directly is matched before anything in its causes.
        while (t != null) {
            if (t instanceof DrmTodayException) {
                return ((DrmTodayException) t).getTraceId();
            }
            t = t.getCause();
        }
        return null;
    }

    @Override
    public String toString() {
        String message = getMessage();
        // The cause text equals the message whenever there is no cause and no explicit cause
        // message, because getCauseMessage then falls back to getMessage.
        String causeMessage = getCauseMessage();
        if (message != null && causeMessage != null && message.equals(causeMessage)) {
            // Don't log the cause message if it is equals to the message of this exception
            causeMessage = null;
        }

        // Example: severity ERROR, type 16, message "Download error" and root cause message
        // "timeout" give "[ERROR] [DOWNLOAD_ERROR] Download error: timeout " followed by the
        // bundle's string form. With a null message, only the cause text follows the brackets,
        // without a colon.
        return "[" + severityString(severity) + "]"
                + " [" + typeString(type) + "] "
                + (message != null ? message : "")
                + (causeMessage != null ? ((message != null ? ": " : "") + causeMessage) : "") + " "
                + errorData;
    }

    /**
     * Info and warning entries carry only the text. Error and any unknown severity also pass the
     * cause, so its stack trace is logged.
     */
    public void log() {
        switch (severity) {
            case SEVERITY_INFO:
                Log.i(TAG, this.toString());
                break;

            case SEVERITY_WARNING:
                Log.w(TAG, this.toString());
                break;

            case SEVERITY_ERROR:
                Log.e(TAG, this.toString(), getCause());
                break;

            default:
                Log.e(TAG, this.toString(), getCause());
        }
    }

    /**
     * Values outside 0 to 2 render as UNKNOWN; the same text is what the constructor stores under
     * SEVERITY.
     */
    private static String severityString(int severity) {
        switch (severity) {
            case SEVERITY_INFO:
                return "INFO";
            case SEVERITY_WARNING:
                return "WARNING";
            case SEVERITY_ERROR:
                return "ERROR";
        }
        return "UNKNOWN";
    }

    /**
     * Short labels for log output. Some keep the TYPE_ prefix and others do not, so they are no
     * reliable way back to the code; getType or CODE in the bundle are.
     */
    public static String typeString(@BranovexPlayerException.Type int errorType) {
        switch (errorType) {
            case TYPE_AUDIO_DECODER_INITIALIZATION:
                return "AUDIO_DECODER_INIT";

            case TYPE_DOWNLOAD_ERROR:
                return "DOWNLOAD_ERROR";

            case TYPE_KEY_EXPIRED:
                return "KEY_EXPIRED";

            case TYPE_AUDIO_WRITE_ERROR:
                return "AUDIO_WRITE";

            case TYPE_VIDEO_DECRYPTION_ERROR:
                return "VIDEO_DECRYPTION";

            case TYPE_AUDIO_DECRYPTION_ERROR:
                return "AUDIO_DECRYPTION";

            case TYPE_CONNECTIVITY_GAINED_INFO:
                return "CONNECTIVITY_GAINED";

            case TYPE_AUDIO_TRACK_INITIALIZATION:
                return "AUDIO_TRACK_INIT";

            case TYPE_INVALID_PLAYER_LICENSE:
                return "INVALID_LICENSE";

            case TYPE_VIDEO_DECODER_INITIALIZATION:
                return "VIDEO_DECODER_INIT";

            case TYPE_SECONDARY_DISPLAY:
                return "DISPLAY_ERROR";

            case TYPE_NO_PLAYABLE_CONTENT:
                return "NO_PLAYABLE_CONTENT";

            case TYPE_DRMTODAY_EXCEPTION:
                return "DRMTODAY_ERROR";

            case TYPE_SDK_NOT_INITIALIZED:
                return "NOT_INITIALIZED";

            case TYPE_CONNECTIVITY_LOST_ERROR:
                return "CONNECTIVITY_LOST";

            case TYPE_API_MISMATCH:
                return "API_MISPATCH";

            case TYPE_MANIFEST_LOADING_FAILED:
                return "MANIFEST_LOADING_FAILED";

            case TYPE_DRM_KEY_DOWNLOAD_ERROR:
                return "TYPE_DRM_KEY_DOWNLOAD_ERROR";

            case TYPE_BEHIND_LIVE_WINDOW:
                return "BEHIND_LIVE_WINDOW";

            case TYPE_PLAYBACK_ERROR:
                return "PLAYER_ERROR";

            case TYPE_NO_RENDERER_FOUND:
                return "NO_RENDERER";

            case TYPE_SDK_INIT_ERROR:
                return "INIT_ERROR";

            case TYPE_UNSUPPORTED_DRM:
                return "UNSUPPORTED_DRM";

            case TYPE_DATA_DOWLOAD_ERROR:
                return "TYPE_DATA_DOWLOAD_ERROR";

            case TYPE_DRM_EXCEPTION:
                return "DRM_ERROR";

            case TYPE_AUDIO_UNSUPPORTED:
                return "TYPE_AUDIO_UNSUPPORTED";

            case TYPE_VIDEO_UNSUPPORTED:
                return "TYPE_VIDEO_UNSUPPORTED";

            case TYPE_TEXT_UNSUPPORTED:
                return "TYPE_TEXT_UNSUPPORTED";

            case TYPE_USER_ID_NOT_PROVIDED:
                return "TYPE_USER_ID_NOT_PROVIDED";

            case TYPE_MANIFEST_PARSING_FAILED:
                return "TYPE_MANIFEST_PARSING_FAILED";

            case TYPE_AD_REQUEST_UNSUPPORTED:
                return "TYPE_AD_REQUEST_UNSUPPORTED";

            case TYPE_DRM_PROVISION_ERROR:
                return "TYPE_DRM_PROVISION_ERROR";

            case TYPE_CSL_LIMIT_REACHED:
                return "TYPE_CSL_LIMIT_REACHED";

            case TYPE_CSL_NETWORK_ERROR:
                return "TYPE_CSL_NETWORK_ERROR";

            case TYPE_HDCP_CONNECTION_WARNING:
                return "TYPE_HDCP_CONNECTION_WARNING";

            case TYPE_AD_ERROR:
                return "TYPE_AD_ERROR";

            case TYPE_DNS_SERVER_ERROR:
                return "TYPE_DNS_SERVER_ERROR";

            case TYPE_TIME_OUT_ERROR:
                return "TYPE_TIME_OUT_ERROR";

            case TYPE_MANIFEST_INVALID:
                return "TYPE_MANIFEST_INVALID";

            case TYPE_TUNNELING_ERROR:
                return "TYPE_TUNNELING_ERROR";

            case TYPE_VIDEO_BLOCKLIST_FAILED:
                return "TYPE_VIDEO_BLOCKLIST_FAILED";

            case TYPE_PLAYLIST_ITEM_PREFETCH_FAILED:
                return "PLAYLIST_ITEM_PREFETCH_FAILED";

            case TYPE_PLAYLIST_ITEM_TRANSITION_FAILED:
                return "PLAYLIST_ITEM_TRANSITION_FAILED";

            case TYPE_DOWNLOAD_WARNING:
                return "TYPE_DOWNLOAD_WARNING";

            // Has no body of its own, so it shares the default's UNKNOWN.
            case TYPE_UNKNOWN:

            default:
                return "UNKNOWN";

        }
    }
}
