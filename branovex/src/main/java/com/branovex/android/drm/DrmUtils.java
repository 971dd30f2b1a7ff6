/*
 * Chooses a DRM scheme for playback, probes the device for the schemes it supports, runs license
 * POST requests and converts key IDs and protection headers between the Widevine, Playready and
 * Wiseplay formats. The selection methods read a lazily filled map from scheme to security level,
 * guarded by LOCK. The first read starts one SchemeChecker thread per hardware scheme and blocks
 * for up to ten seconds while they write their results into that map. License requests go through
 * executePost, which can enforce an overall acquisition timeout: a main-looper TimeoutHandler
 * disconnects the connection and sets a flag that the request thread turns into an IOException.
 */
package com.branovex.android.drm;

import android.annotation.TargetApi;
import android.media.MediaCrypto;
import android.media.UnsupportedSchemeException;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.network.Response;
import com.branovex.android.network.ResponseModifier;
import com.branovex.android.network.UserAgent;
import com.branovex.logutils.Log;
import com.branovex.utils.IOUtils;
import com.branovex.media3.common.DrmInitData;
import com.branovex.media3.exoplayer.drm.UnsupportedDrmException;
import com.branovex.media3.extractor.mp4.PsshAtomUtil;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused"})
public class DrmUtils {
    private static final String TAG = DrmUtils.class.getSimpleName();
    // Null until populateSupportedDrms runs, and set back to null by clearSupportedDRM to force a
    // new probe. Insertion order is kept, so Clearkey comes first and the hardware schemes follow
    // in the order their checks finished.
    private static LinkedHashMap<Drm, SecurityLevel> supportedDrmSecurityLevel = null;
    // Guards creation and reads of supportedDrmSecurityLevel, so concurrent callers wait for one
    // probe instead of each starting their own.
    private static final Object LOCK = new Object();

    private DrmUtils() {

    }

    // Renders each byte as two uppercase hex digits, with no separator, for logging. Negative
    // bytes print unsigned, so {0x0A, -1} gives "0AFF". A null array gives the literal text
    // "null", never an exception.
    @NonNull
    public static String bytesToString(@Nullable byte[] byteArray) {
        if (byteArray == null) {
            return "null";
        }

        StringBuilder sb = new StringBuilder();
        for (byte bite : byteArray) {
            sb.append(String.format("%02X", bite));
        }
        return sb.toString();
    }


    // A null drm means unencrypted content, so no key status can disable it. Otherwise the
    // decision falls to the key status alone.
    public static boolean isDisabled(@Nullable Drm drm, @Nullable KeyStatus keyStatus) {
        if (drm == null) return false;
        return isDisabled(keyStatus);
    }

    // NotFound always disables. OutputNotAllowed disables only when neither FORCE_HDCP_EXCEPTION
    // nor FORCE_REOPEN_ON_HDCP_STATE_CHANGE is set, because either flag means the HDCP case is
    // handled in another way. A null status is never disabled.
    public static boolean isDisabled(@Nullable KeyStatus keyStatus)    {
        return  keyStatus == KeyStatus.NotFound ||
                (keyStatus == KeyStatus.OutputNotAllowed && !PlayerSDK.FORCE_HDCP_EXCEPTION && !PlayerSDK.FORCE_REOPEN_ON_HDCP_STATE_CHANGE);
    }

    // Resolves the BestAvailable placeholder, which a null argument also stands for, against the
    // probed scheme set. Any concrete scheme is returned as given, even if the device does not
    // support it.
    @Nullable
    public static Drm selectBestDrm(@Nullable Drm drm) {
        if (drm == null)    {
            drm = Drm.BestAvailable;
        }

        // The probed set is passed as a Collection, which picks the private overload. That call
        // may block for the first probe.
        if(drm == Drm.BestAvailable) {
            return selectBestDrm(getSupportedDRM());
        } else {
            return drm;
        }
    }

    // Priority is Widevine, then Playready, Wiseplay and Clearkey. The only exception is that
    // Playready can beat Widevine on security level when both are present. Clearkey is always put
    // in the probed map, so null comes back only when the caller's collection excludes it.
    @Nullable
    private static Drm selectBestDrm(@NonNull Collection<Drm> supportedDrmList) {
        if (supportedDrmList.contains(Drm.Widevine)) {

            SecurityLevel wvSecurityLevel = DrmUtils.getDeviceSecurityLevel(Drm.Widevine);
            // If we get a hardware security level we can just choose Widevine
            if (wvSecurityLevel == SecurityLevel.SECURE_MEDIA_PATH) {
                return Drm.Widevine;
            }

            if (supportedDrmList.contains(Drm.Playready)) {
                // Playready is also available, we will see if we get a better security level
                SecurityLevel prSecurityLevel = DrmUtils.getDeviceSecurityLevel(Drm.Playready);
                // If either level is missing, the comparison is skipped and Widevine wins by
                // default. A tie also goes to Widevine, because Playready must be strictly lower
                // to win.
                if(prSecurityLevel != null && wvSecurityLevel != null) {
                    // Make sure we have security levels for either
                    // Lower level == higher security
                    return prSecurityLevel.level < wvSecurityLevel.level ? Drm.Playready : Drm.Widevine;
                }
            }
            return Drm.Widevine;
        } else if(supportedDrmList.contains(Drm.Playready)) {
            return Drm.Playready;
        } else if (supportedDrmList.contains(Drm.Wiseplay)) {
            return Drm.Wiseplay;
        } else if (supportedDrmList.contains(Drm.Clearkey)) {
            return Drm.Clearkey;
        } else {
            return null;
        }
    }

    // Drops every excluded scheme from the probed set before applying the same priority rules. A
    // null set excludes nothing. Excluding all four schemes yields null.
    @Nullable
    public static Drm selectBestDrmExcluded(@Nullable Set<Drm> excludeDrms) {
        List<Drm> supportedDrmList = new ArrayList<>();
        for (Drm drm : getSupportedDRM()){
            if(excludeDrms == null || !excludeDrms.contains(drm)) {
                supportedDrmList.add(drm);
            }
        }
        return selectBestDrm(supportedDrmList);
    }


    /**
     * Selects the DRM scheme to use for audio.
     *
     * @param videoDrm a given video drm scheme where the audio DRM scheme should be adapted to video
     * @param audioDrm a given audio DRM scheme, can be null
     * @return the audio DRM which is suitable for the given video provided scheme and the one based
     * selected before
     */
    public static Drm selectAudioDrm(@NonNull Drm videoDrm, @Nullable Drm audioDrm) {
        // Passes no exclusions, so BestAvailable resolves against the full probed set.
        return selectAudioDrmFiltered(videoDrm, audioDrm, null);
    }

    // Forwards the exclusions so that a BestAvailable audio choice cannot land on a scheme that
    // has already been ruled out.
    @Nullable
    public static Drm selectAudioDrm(@NonNull Drm videoDrm, @Nullable Drm audioDrm, @NonNull Set<Drm> excludeDrms) {
        return selectAudioDrmFiltered(videoDrm, audioDrm, excludeDrms);
    }

    // With exclusions, the result is a fresh mutable HashSet. Without them, it is the read-only
    // view from getSupportedDRM.
    @NonNull
    private static Set<Drm> getSupportedDRMExcluded(@Nullable Set<Drm> excludeDrms) {
        // Most times excludeDrms will be empty or null, therefore we
        // need a quick escape check
        if (excludeDrms == null || excludeDrms.isEmpty()) {
            return getSupportedDRM();
        } else {
            Set<Drm> supportedDrmList = new HashSet<>();
            for (Drm drm : getSupportedDRM()){
                if(!excludeDrms.contains(drm)) {
                    supportedDrmList.add(drm);
                }
            }
            return supportedDrmList;
        }
    }

    // The result can be null when the audio scheme is BestAvailable and every supported scheme is
    // excluded.
    private static Drm selectAudioDrmFiltered(@NonNull Drm videoDrm, @Nullable Drm audioDrm, @Nullable Set<Drm> excludeDrms) {
        if (audioDrm == null) {
            // DRM for audio is chosen based on video DRM by default
            audioDrm = videoDrm;
        }

        // As we might exclude some DRM we want to pull the list again here
        if (audioDrm == Drm.BestAvailable) {
            audioDrm = DrmUtils.selectBestDrm(DrmUtils.getSupportedDRMExcluded(excludeDrms));
        }

        // The override applies only when video uses Playready on the device family matched by
        // manufacturer and model prefix. It also applies only when Widevine survives the
        // exclusions. Otherwise the audio choice made above stands.
        if(videoDrm == Drm.Playready) {
            /* On amazon boxes audio is only available with Widevine. Once we start with a Playready
             * we need to use widevine for audio.
             */
            if (Build.MANUFACTURER.equals("Amazon") &&
                    Build.MODEL.startsWith("AFT")) {
                Set<Drm> supportedDrmList = DrmUtils.getSupportedDRMExcluded(excludeDrms);
                if(supportedDrmList.contains(Drm.Widevine)) {
                    audioDrm = Drm.Widevine;
                }
            }
        }
        return audioDrm;
    }

    /**
     * Executes a POST request and passes the response through the given modifiers.
     *
     * @return the response data, modified if modifiers are given
     * @throws IOException if the request fails
     */
    public static byte[] executeModifierPost(@NonNull String url,
                                             @Nullable byte[] data,
                                             @Nullable Map<String, String> requestProperties,
                                             @Nullable HashMap<String, List<String>> responseHeaders,
                                             int connectionTimeoutMs,
                                             int readTimeoutMs,
                                             int acquisitionTimeoutMs,
                                             @Nullable SSLSocketFactory sslSocketFactory,
                                             @Nullable List<ResponseModifier> responseModifiers,
                                             int responseType,
                                             @Nullable Object tag) throws IOException {
        // A map is always created so that the Response handed to the modifiers has headers, even
        // when the caller did not ask for them.
        if (responseHeaders == null) {
            responseHeaders = new HashMap<>();
        }

        // Any HTTP error status or transport failure surfaces here as an IOException, usually an
        // HttpExecutorException, so the modifiers only ever see successful responses.
        Pair<byte[], Integer> requestResult = executePost(url, data, requestProperties, responseHeaders, connectionTimeoutMs, readTimeoutMs, acquisitionTimeoutMs, sslSocketFactory);
        byte[] responseData = requestResult.first;

        // Without modifiers, the raw body is returned untouched. With them, each modifier receives
        // the Response returned by the one before it, in list order, and the last one's data is
        // returned.
        if (responseModifiers != null) {
            Response response = new Response(responseType, Uri.parse(url), responseHeaders, requestResult.second, responseData);
            response.setTag(tag);

            for (ResponseModifier modifier : responseModifiers) {
                // The tag is set again before each modifier, because a modifier may return a
                // different Response object that does not carry the tag.
                response.setTag(tag);
                response = modifier.onResponse(response);
            }
            responseData = response.getData();
        }

        return responseData;
    }

    // Convenience overload; converts the Uri to its string form.
    @NonNull
    public static Pair<byte[], Integer> executePost(Uri uri, byte[] data, Map<String, String> requestProperties) throws IOException {
        return executePost(uri.toString(), data, requestProperties);
    }

    @NonNull
    public static Pair<byte[], Integer> executePost(String url, byte[] data, Map<String, String> requestProperties) throws IOException {
        // Defaults: no header capture, 8000 ms connect and read timeouts, -1 to turn off the
        // acquisition timeout, and no custom SSL factory.
        return executePost(url, data, requestProperties, null, 8000, 8000, -1, null);
    }

    // Thrown for a failed license request. It carries the status code, which is -1 when it could
    // not be read, the error body, the response headers and the original IOException. The message
    // is not passed to IOException.
    public static final class HttpExecutorException extends IOException {
        /**
         * Response HTTP status code.
         */
        public final int responseCode;

        /**
         * Response HTTP body.
         */
        @Nullable
        public final String responseBody;

        /**
         * Response HTTP headers.
         */
        @Nullable
        public final Map<String, List<String>> responseHeaders;

        /**
         * Root cause.
         */
        @Nullable
        public final Throwable cause;

        /**
         * Every argument apart from the status code may be null. The body is null when the error
         * stream could not be read.
         */
        public HttpExecutorException(int responseCode, @Nullable String responseBody, @Nullable Map<String, List<String>> responseHeaders,@Nullable Throwable cause) {
            this.responseCode = responseCode;
            this.responseBody = responseBody;
            this.responseHeaders = responseHeaders;
            this.cause = cause;
        }
    }

    // Returns the response body together with the HTTP status code. Response headers are copied
    // into the caller's map only on the success path. On a non-success status, the error body and
    // headers are packed into an HttpExecutorException. The connection is always disconnected in
    // the finally block.
    @NonNull
    public static Pair<byte[], Integer> executePost(String url,
                                                    byte[] data,
                                                    Map<String, String> requestProperties,
                                                    @Nullable Map<String, List<String>> responseHeaders,
                                                    int connectTimeoutMs,
                                                    int readTimeoutMs,
                                                    int acquisitionTimeoutMs,
                                                    @Nullable SSLSocketFactory sslSocketFactory) throws IOException {
        // Declared outside the try block so that the finally block can disconnect the connection
        // and the catch blocks can check the timeout flag even when the failure happens early.
        HttpURLConnection urlConnection = null;
        AtomicBoolean timedOut = null;
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();

            if ((urlConnection instanceof HttpsURLConnection) && (sslSocketFactory != null)) {
                ((HttpsURLConnection)urlConnection).setSSLSocketFactory(sslSocketFactory);
            }

            // -1 turns the overall timeout off. Otherwise a delayed main-thread message
            // disconnects the connection after acquisitionTimeoutMs. It is scheduled before any
            // I/O, so it also limits connecting and writing.
            if (acquisitionTimeoutMs != -1) {
                TimeoutHandler handler = getTimeoutHandler();
                timedOut = handler.scheduleTimeout(urlConnection, acquisitionTimeoutMs);
            }
            urlConnection.setRequestMethod("POST");
            // Output is enabled only when there is a body to send.
            urlConnection.setDoOutput(data != null);
            urlConnection.setDoInput(true);
            // 8000 is treated as "leave unchanged", so these setters run only for other values.
            // Passing 8000 keeps whatever timeout the connection already has.
            if(connectTimeoutMs != 8_000) {
                urlConnection.setConnectTimeout(connectTimeoutMs);
            }
            if(readTimeoutMs != 8_000) {
                urlConnection.setReadTimeout(readTimeoutMs);
            }
            // Set before the caller's properties, so a "User-Agent" entry in requestProperties
            // replaces it.
            urlConnection.setRequestProperty("User-Agent", new UserAgent().toString());
            if (requestProperties != null) {
                for (Map.Entry<String, String> requestProperty : requestProperties.entrySet()) {
                    urlConnection.setRequestProperty(requestProperty.getKey(), requestProperty.getValue());
                }
            }

            // Write the data if we have any
            if (data != null) {
                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                out.write(data);
                out.close();
            }

            try {
                // Try to return the result in any case
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                // The headers are captured only after getInputStream succeeds. A failed request
                // reports its headers through the exception instead.
                if (responseHeaders != null) {
                    responseHeaders.putAll(urlConnection.getHeaderFields());
                }

                // The body is read fully before the finally block disconnects. getResponseCode
                // returns -1 if the status cannot be read.
                return new Pair<>(IOUtils.toByteArray(in), getResponseCode(urlConnection));

            } catch (IOException responseException) {
                // The acquisition timeout is checked first, so a read that fails because the
                // handler disconnected is reported as a timeout and not as an HTTP error.
                maybeThrowTimedOutException(timedOut);
                // Unable to parse the result let's see if we have a more detailed error response somewhere.
                String body = null;
                try {
                    body = IOUtils.toString(new BufferedInputStream(urlConnection.getErrorStream()));
                } catch (IOException e) {
                    Log.e(TAG, "Error parsing Drm response body: " + e.getMessage());
                }
                // The status is read after the error body. It may still be -1, which the log shows
                // as "undefined".
                int responseCode = getResponseCode(urlConnection);

                Log.e(TAG, "Drm error: " + (responseCode != -1 ? responseCode : "undefined") + ", message: " + body);

                // This exception is also an IOException, so the outer catch block below sees it
                // too and checks the timeout flag a second time before rethrowing.
                throw new HttpExecutorException(responseCode, body, urlConnection.getHeaderFields(), responseException);
            }

            // Those are checked exceptions that can happen during
            // POST or GET operations. We handle code here so that
            // this method is responsible of the error handling.
        } catch (Exception e) {
            // A timeout replaces any other failure, such as a connect or write error caused by the
            // disconnect. Otherwise the original exception is rethrown unchanged.
            maybeThrowTimedOutException(timedOut);
            throw e;
        } finally {
            // Runs on every path, so the connection is released whether the request succeeds,
            // fails or times out.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    // Wraps getResponseCode so that a failure to read the status is logged and becomes -1 instead
    // of replacing the exception already being handled.
    private static int getResponseCode(@NonNull HttpURLConnection urlConnection) {
        int responseCode = -1;
        try {
            responseCode = urlConnection.getResponseCode();
        } catch (IOException responseCodeException) {
            Log.e(TAG, "Error parsing Drm response code: " + responseCodeException.getMessage());
        }

        return responseCode;
    }

    // The parameter order differs from the byte[] overload, which takes the provider before the
    // content ID. This overload reorders the arguments when it forwards them.
    public static byte[] generateWidvineCencHeader(@NonNull UUID cencKeyId, @NonNull byte[] contentId, @NonNull String provider, @NonNull String policy) {
        byte[] keyIdBytes = getBytes(cencKeyId);
        return generateWidvineCencHeader(keyIdBytes, provider, contentId, policy);
    }

    // Decodes a base64 Playready key ID, which must decode to exactly 16 bytes, then reorders it
    // to the big-endian form used by cenc and builds a UUID from it.
    public static UUID cencFromPlayreadyKID(String base64KID) {
        byte[] decode = Base64.decode(base64KID, Base64.DEFAULT);
        if (decode.length != 16) {
            throw new IllegalArgumentException("Expected a byte array of length 16 after decoding KID!. Got " + decode.length + " bytes!");
        }
        byte[] cenc = playreadyToCenc(decode);
        return createUuid(cenc);
    }


    // Unlike the String overload, this one does not check the length. Fewer than 16 bytes fails
    // inside playreadyToCenc, and any bytes after the first 16 are ignored.
    public static UUID cencFromPlayreadyKID(byte[] decode) {

        byte[] cenc = playreadyToCenc(decode);

        return createUuid(cenc);
    }

    // Decodes base64 data and parses it as a Playready object. Parse errors propagate to the
    // caller.
    public static UUID getKIDFromPlayreadySchemeData(String data) {
        return getKIDFromPlayreadySchemeData(Base64.decode(data, Base64.DEFAULT));
    }

    // Scans every value of the response header named "x-dt-li" and base64-decodes each one as
    // UTF-8 JSON. It returns the "ti" string of the first value that has it. A value that is not
    // JSON is logged and skipped, and null comes back if none match.
    @Nullable
    public static String getDrmTodayIdFromResponseHeader(@Nullable Map<String, List<String>> responseHeaders) {
        if (responseHeaders != null){
            // The lookup uses the exact lower-case key, so it finds the header only if the map
            // stores it under that casing.
            List<String> licenseInfos = responseHeaders.get("x-dt-li");
            if (licenseInfos != null) {
                for (String li : licenseInfos) {
                    String licenseInfo = new String(Base64.decode(li, Base64.DEFAULT), Charset.forName("UTF-8"));
                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(licenseInfo);
                        if (obj.has("ti")){
                            return obj.getString("ti");
                        } else {
                            continue;
                        }
                    } catch (JSONException e) {
                        Log.w(TAG, " DrmToday Response License Info Header not in JSON");
                    }
                }
            }
        }
        return null;
    }

    @NonNull
    public static String STAGING_DT_DASHBOARD_URL = "https://fe.staging.drmtoday.com/dashboard/";

    @NonNull
    public static String TEST_DT_DASHBOARD_URL = "https://fe.test.drmtoday.com/dashboard/";

    @NonNull
    public static String PROD_DT_DASHBOARD_URL = "https://fe.drmtoday.com/dashboard/";

    // Maps a license server URL to one of the three dashboard URL constants by substring match. A
    // URL that matches none of the known license hosts yields null.
    @Nullable
    public static String getDrmTodayDashboardUrl(@NonNull String licUrl) {
        if (licUrl.contains("https://lic.staging.drmtoday.com")) {
            return STAGING_DT_DASHBOARD_URL;
        } else if (licUrl.contains("https://lic.drmtoday.com")) {
            return PROD_DT_DASHBOARD_URL;
        } else if (licUrl.contains("https://lic.test.drmtoday.com")) {
            return TEST_DT_DASHBOARD_URL;
        } else {
            return null;
        }
    }

    // Parses a Playready object in little-endian order. The layout is a 4-byte total length, which
    // must equal the array length, a 2-byte record count, and then records each made of a 2-byte
    // type, a 2-byte length and the record data. The key ID comes from the first type-1 record.
    // Null comes back when no such record exists.
    @Nullable
    public static UUID getKIDFromPlayreadySchemeData(byte[] decode) {
        ByteBuffer bb = ByteBuffer.wrap(decode);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        int dataLength = bb.getInt();
        if (dataLength != decode.length) {
            throw new IllegalArgumentException("Data length and expected length do not match: " + decode.length + " != " + dataLength);
        }

        // The count is a signed short, so a count above 32767 reads as negative and the loop does
        // not run.
        short numRecords = bb.getShort();
        for (int i = 0;  i < numRecords; i++) {
            char recordType = bb.getChar();
            if (recordType == 1) {
                char recordLength = bb.getChar();
                StringBuilder headerStringBuilder = new StringBuilder();
                // The header record is UTF-16LE. The loop keeps the low byte of each two-byte unit
                // and drops the high byte, which fits the ASCII-only XML this code reads. A record
                // length of 20 gives 10 characters.
                for (int j = 0; j < recordLength; j +=2) {
                    headerStringBuilder.append((char) bb.get());
                    bb.get();
                }
                String headerXml = headerStringBuilder.toString();
                // This takes the text between the first <KID> and </KID> tags as the base64 key
                // ID. If either tag is missing, substring throws.
                String keyIdString = headerXml.substring(headerXml.indexOf("<KID>") + 5, headerXml.indexOf("</KID>"));
                return cencFromPlayreadyKID(keyIdString);
            }

        }
        return null;
    }

    // Accepts either a full PSSH box, which is unwrapped to its Playready payload, or a bare
    // Playready object. Any parsing exception is logged and turns into null.
    @Nullable
    public static UUID getKIDFromPlayreadySchemeData(@NonNull DrmInitData.SchemeData schemeData) {
        UUID keyId = null;
        if (schemeData.data != null) {
            try {
                byte[] rawData = schemeData.data;
                byte[] psshData = PsshAtomUtil.parseSchemeSpecificData(rawData, SdkConsts.PLAYREADY_UUID);
                if (psshData != null) {
                    rawData = psshData;
                }
                keyId = getKIDFromPlayreadySchemeData(rawData);
            } catch (Exception e) {
                Log.w(TAG, "Error extracting KID from Playready data: " + e.getMessage());
            }
        }
        return keyId;
    }

    // Encodes a Widevine cenc header protobuf that holds exactly one key ID, along with the
    // provider, content ID and policy. The result is the serialized message bytes.
    public static byte[] generateWidvineCencHeader(
            byte[] keyId,
            String widevineProviderId,
            byte[] widevineContentId,
            String widevinePolicy) {

        WidevineHeader.WidevineCencHeader header = new WidevineHeader.WidevineCencHeader();
        header.algorithm = 1;
        header.policy = widevinePolicy;
        header.contentId = widevineContentId;
        header.provider = widevineProviderId;
        // The proto field is repeated, so the single key goes into a one-element array.
        header.keyId = new byte[1][];
        header.keyId[0] = keyId;

        return MessageNano.toByteArray(header);
    }

    // Reuses the key ID from existing Widevine init data to build an equivalent Playready object.
    // Init data that does not parse as the protobuf yields null.
    @Nullable
    public static byte[] generatePlayreadyHeader(@NonNull byte[] initData, @NonNull String licenseServerUrl) {
        try {
            WidevineHeader.WidevineCencHeader widevineHeader = WidevineHeader.WidevineCencHeader.parseFrom(initData);
            return generatePlayreadyHeader(widevineHeader, licenseServerUrl);
        } catch (InvalidProtocolBufferNanoException e) {
            Log.w(TAG, "Unable to read Widevine PSSH Header!");
            return null;
        }
    }

    // Builds a JSON Wiseplay header from the key IDs and content ID of Widevine init data. The
    // bytes must be the bare protobuf and not a PSSH box. Every failure, including a parse error
    // or missing fields, is logged and yields null.
    @Nullable
    public static byte[] generateWiseplayHeader(@NonNull byte[] initData, @NonNull String licenseServerUrl) {
        try {
            WidevineHeader.WidevineCencHeader widevineHeader = WidevineHeader.WidevineCencHeader.parseFrom(initData);

            if (widevineHeader.keyId == null || widevineHeader.keyId.length == 0) {
                Log.e(TAG, "No KeyID found in Widevine header! Can not create Wiseplay Header");
                return null;
            }
            JSONObject obj = new JSONObject();
            JSONArray keyIds = new JSONArray();
            // Every key ID is included, each base64 encoded without line breaks.
            for (byte[] bytes : widevineHeader.keyId) {
                keyIds.put(Base64.encodeToString(bytes, Base64.NO_WRAP));
            }

            obj.put("version", "V1.0");
            obj.put("contentID", Base64.encodeToString(widevineHeader.contentId, Base64.NO_WRAP));
            obj.put("kids", keyIds);
            obj.put("enschema", "cenc");
            String jsonString = obj.toString();
            // On Android, String.getBytes uses the platform default charset, UTF-8. The JSON is
            // ASCII here in any case, since every value is base64 or a fixed literal.
            return jsonString.getBytes();
        } catch (Exception e) {
            Log.w(TAG, "Unable to read Wiseplay PSSH Header!");
            return null;
        }
    }

    // Returns the scheme-specific payload when data is a PSSH box for drmScheme. Otherwise data is
    // returned unchanged, on the assumption that it is already bare init data.
    @Nullable
    public static byte[] extractPsshData(@NonNull UUID drmScheme, @Nullable byte[] data) {
        if (data == null) {
            return null;
        }
        // A null data argument returns null before this check, so a null scheme throws only when
        // there is data to parse.
        if (drmScheme == null) {
            throw new NullPointerException("DRM scheme can not be null!");
        }
        byte[] psshData = PsshAtomUtil.parseSchemeSpecificData(data, drmScheme);
        if (psshData == null) {
            psshData = data;
        }
        return psshData;
    }

    // Splits the UUID into its two 64-bit halves and writes the most significant half as
    // big-endian bytes 0 to 7.
    public static byte[] getBytes(@NonNull UUID uuid) {
        long msb = uuid.getMostSignificantBits();
        long lsb = uuid.getLeastSignificantBits();
        byte[] buffer = new byte[16];

        // For byte i, the shift is 8 * (7 - i), so i = 0 takes the top byte (a shift of 56) and i
        // = 7 takes the bottom byte (a shift of 0).
        for (int i = 0; i < 8; i++) {
            buffer[i] = (byte) (msb >>> 8 * (7 - i));
        }
        for (int i = 8; i < 16; i++) {
            buffer[i] = (byte) (lsb >>> 8 * (7 - i));
        }

        return buffer;
    }

    // Base64 variant of the overload below. The decoded bytes must be at least 16.
    public static UUID createUuid(@NonNull String base64) {
        return createUuid(Base64.decode(base64, Base64.DEFAULT));
    }

    // ByteBuffer reads big-endian by default, so the first 8 bytes become the most significant
    // half. Fewer than 16 bytes throws BufferUnderflowException, and any extra bytes are ignored.
    public static UUID createUuid(byte[] bytes) {
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        long high = bb.getLong();
        long low = bb.getLong();
        return new UUID(high, low);
    }

    // The first call may block for up to the ten-second probe. Null comes back for a null drm, an
    // unsupported scheme, or a scheme whose check missed the timeout.
    @Nullable
    public static SecurityLevel getDeviceSecurityLevel(@Nullable Drm drm) {
        SecurityLevel securityLevel=null;

        synchronized (LOCK) {
            populateSupportedDrms();
            if (drm != null) {
                securityLevel = supportedDrmSecurityLevel.get(drm);
            }
        }

        return securityLevel;
    }

    /**
     * This thread checks DRM.
     */
    private static final class SchemeChecker extends Thread {
        /**
         * Only Widevine, Playready or Wiseplay, as the constructor enforces.
         */
        @NonNull
        private final Drm drm;
        /**
         * When true, a negative answer from MediaCrypto.isCryptoSchemeSupported is accepted
         * without trying to open MediaDrm.
         */
        private final boolean trustApi;
        /**
         * The deadline is measured from the start of run. A result that arrives after it is
         * dropped, even if the scheme works.
         */
        private final long timeoutMs;
        @NonNull
        private final Semaphore semaphore;

        /**
         * Clearkey and BestAvailable are rejected because they have no hardware probe.
         */
        private SchemeChecker(@NonNull Drm drm, boolean trustApi, long timeoutMs, @NonNull Semaphore semaphore) {
            super("SchemeCheckerThread-" + drm);

            if (!(drm == Drm.Widevine || drm == Drm.Playready || drm == Drm.Wiseplay))  {
                throw new IllegalArgumentException("Drm must be Widevine, Playready or Wiseplay");
            }
            this.drm = drm;
            this.trustApi = trustApi;
            this.timeoutMs = timeoutMs;
            this.semaphore = semaphore;
        }

        /**
         * Starts the probe on its own thread and returns at once. Completion is signalled only
         * through one release of the shared semaphore.
         */
        public static void check(@NonNull Drm drm, boolean trustApi, long timeoutMs, @NonNull Semaphore semaphore) {
            new SchemeChecker(drm, trustApi, timeoutMs, semaphore).start();
        }

        @Override
        public void run() {
            Log.d(TAG, "Starting DRM check for " + drm + " on device: " +
                    Build.MANUFACTURER + " " + Build.MODEL);
            long startTime = System.nanoTime();
            long maxTime = startTime + TimeUnit.NANOSECONDS.convert(timeoutMs, TimeUnit.MILLISECONDS);
            final SecurityLevel drmLevel;
            // Playready on this device family is recorded as SECURE_MEDIA_PATH without opening
            // MediaDrm, so the probe never touches it there.
            if (drm == Drm.Playready && Build.MANUFACTURER.equals("Amazon") && Build.MODEL.startsWith("AFT")) {
                drmLevel = SecurityLevel.SECURE_MEDIA_PATH;
            } else {
                drmLevel = getDrmSupportedLevel(drm, trustApi);
            }
            long durationMs = TimeUnit.MILLISECONDS.convert(System.nanoTime() - startTime, TimeUnit.NANOSECONDS);
            // A late result is logged and not stored, so the scheme stays out of the supported set
            // even though the device reported it.
            if (drmLevel != null && System.nanoTime() > maxTime) {
                Log.w(TAG, "DRM check for " + drm + " timed out after " + durationMs + "ms");
            } else if (drmLevel != null) {
                // Writes straight into the shared map. The waiting thread in populateSupportedDrms
                // holds LOCK while this runs.
                supportedDrmSecurityLevel.put(drm, drmLevel);
                Log.i(TAG, "DRM check completed for " + drm + " in " + durationMs + "ms with security level: " + drmLevel);
            } else {
                Log.i(TAG, "DRM check completed for " + drm + " in " + durationMs + "ms - not supported");
            }
            // Released on every outcome, including timeouts and unsupported schemes, so the waiter
            // can stop as soon as all three threads have reported.
            semaphore.release();
        }

        /**
         * Maps each probed scheme to its system UUID. The default case returns null, which
         * getDrmSupportedLevel treats as unsupported.
         */
        private static UUID getUUIDforDrm(@NonNull Drm drm) {
            switch (drm) {
                case Widevine:
                    return SdkConsts.WIDEVINE_UUID;
                case Wiseplay:
                    return SdkConsts.WISEPLAY_UUID;
                case Playready:
                    return SdkConsts.PLAYREADY_UUID;
                default:
                    return null;
            }
        }

        /**
         * A scheme counts as supported exactly when a MediaDrm can be created for it. Its security
         * level then comes from the "securityLevel" property. Creation errors mean unsupported.
         * The instance is always released, and a failed release is only logged.
         */
        @Nullable
        private static SecurityLevel getDrmSupportedLevel(@NonNull Drm drm, boolean trustApi) {
            UUID uuid = getUUIDforDrm(drm);
            if (uuid == null) {
                return null;
            }

            boolean cryptoSchemeSupported = MediaCrypto.isCryptoSchemeSupported(uuid);
            Log.i(TAG, "DRM scheme " + drm + " is reported as " +
                    (cryptoSchemeSupported ? "" : "not ") + "supported by isCryptoSchemeSupported");

            // Without trust, a negative answer from the API is only a hint, and the MediaDrm
            // attempt below decides the result.
            if (trustApi && !cryptoSchemeSupported) {
                // Trust the API value if it says false
                return null;
            }

            BranovexMediaDrm mediaDrm = null;
            try {
                if (trustApi || cryptoSchemeSupported) {
                    // Create MediaDrm to query the security level
                    Log.i(TAG, "Creating MediaDrm for " + drm + " to get security level");
                } else {
                    // Verify with MediaDrm when we don't trust the API
                    Log.i(TAG, "Verifying DRM scheme " + drm + " with MediaDrm (isCryptoSchemeSupported returned false)");
                }

                // L3 is not forced here, so the probe reports the device's native Widevine level.
                mediaDrm = createMediaDrm(uuid, false);
                return getSecurityLevelFromMediaDrm(mediaDrm);
            } catch (Exception e)   {
                Log.i(TAG, "DRM scheme " + drm + " is not supported: " + e.getMessage());
                return null;
            } finally {
                if (mediaDrm != null) {
                    try {
                        mediaDrm.release();
                    } catch (Exception e) {
                        Log.e(TAG, "Exception while releasing MediaDrm during DRM support check " +
                                "(device: " + Build.MANUFACTURER + " " + Build.MODEL +
                                ", Android " + Build.VERSION.SDK_INT + "): " + e.getMessage());
                    }
                }
            }
        }
    }

    // Returns a read-only view of the map's key set, which is live and not a copy. It always
    // contains Clearkey, plus whichever hardware schemes finished their check in time.
    public static Set<Drm> getSupportedDRM() {
        synchronized (LOCK) {
            populateSupportedDrms();
            return Collections.unmodifiableSet(supportedDrmSecurityLevel.keySet());
        }
    }

    // Runs the probe once per process, or again after clearSupportedDRM. Callers block while
    // holding LOCK until every checker has reported or ten seconds have passed.
    private static void populateSupportedDrms() {
        synchronized (LOCK) {
            if (supportedDrmSecurityLevel == null) {
                supportedDrmSecurityLevel = new LinkedHashMap<>();
                // Clearkey is supported on all platforms
                supportedDrmSecurityLevel.put(Drm.Clearkey, SecurityLevel.SOFTWARE);

                // Below API 18 no MediaDrm probe is run, so only Clearkey is reported.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    int timeoutMs = 10_000;
                    // The semaphore starts at zero, and each of the three checkers adds one permit
                    // when it finishes.
                    Semaphore drmCheckSemaphore = new Semaphore(0);
                    // A scheme listed in drmSchemesToVerify gets trustApi false, which means a
                    // negative answer from MediaCrypto is double-checked by opening MediaDrm.
                    SchemeChecker.check(Drm.Widevine, !PlayerSDK.DRM_SETTINGS.drmSchemesToVerify.contains(Drm.Widevine), timeoutMs, drmCheckSemaphore);
                    SchemeChecker.check(Drm.Playready, !PlayerSDK.DRM_SETTINGS.drmSchemesToVerify.contains(Drm.Playready), timeoutMs, drmCheckSemaphore);
                    SchemeChecker.check(Drm.Wiseplay, !PlayerSDK.DRM_SETTINGS.drmSchemesToVerify.contains(Drm.Wiseplay), timeoutMs, drmCheckSemaphore);
                    // Wait up to timeoutMs for all three checks to finish
                    boolean acquired = false;
                    try {
                        // Waiting for three permits at once means this returns true only when all
                        // three checkers have finished. If the wait fails or is interrupted, the
                        // map stays as it is, and schemes still running will drop their results at
                        // their own deadline.
                        acquired = drmCheckSemaphore.tryAcquire(3, timeoutMs, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        // Ignore
                    } finally {
                        if (!acquired) {
                            Log.w(TAG, "Didn't achieve to check DRM support in time!");
                        }
                    }
                }
            }
        }
    }

    // Test hook; the next read starts a fresh probe.
    @VisibleForTesting
    static void clearSupportedDRM() {
        synchronized (LOCK) {
            supportedDrmSecurityLevel = null;
        }
    }

    // May block on the first probe. A null drm or BestAvailable is never in the set, so both give
    // false.
    public static boolean isDrmSupported(Drm drm) {
        return getSupportedDRM().contains(drm);
    }

    // Expects the bare Widevine protobuf, not a PSSH box. Only the first key ID is used, read as a
    // big-endian UUID. A key ID shorter than 16 bytes throws from createUuid.
    @Nullable
    public static UUID getKIDFromWidevineHeader(byte[] wvHeader) {
        try {
            WidevineHeader.WidevineCencHeader header = WidevineHeader.WidevineCencHeader.parseFrom(wvHeader);
            if (header.keyId != null && header.keyId.length > 0) {
                return createUuid(header.keyId[0]);
            }
            return null;
        } catch (InvalidProtocolBufferNanoException e) {
            Log.e(TAG, "Unable to parse Widevine header from given data!");
            return null;
        }
    }

    /**
     * The first scheme data whose system UUID is exactly the given one, or null.
     */
    @Nullable
    public static DrmInitData.SchemeData getFirstSchemeDataByUuid(@NonNull DrmInitData drmInitData, @NonNull UUID uuid) {
        // A null system UUID on an entry never matches, because equals is called on the argument.
        for (int i = 0; i < drmInitData.schemeDataCount; i++) {
            if (uuid.equals(drmInitData.get(i).getUuid())) {
                return drmInitData.get(i);
            }
        }
        return null;
    }

    // Like the Playready variant, this accepts a full PSSH box or bare init data. Every exception
    // is caught and turns into null.
    @Nullable
    public static UUID getKIDFromWidevineSchemeData(@NonNull DrmInitData.SchemeData schemeData) {
        UUID keyId = null;
        if (schemeData.data != null) {
            try {
                byte[] initData = PsshAtomUtil.parseSchemeSpecificData(schemeData.data, SdkConsts.WIDEVINE_UUID);
                if (initData == null) {
                    initData = schemeData.data;
                }
                keyId = getKIDFromWidevineHeader(initData);
            } catch (Exception e) {
                Log.w(TAG, "Error extracting KID from Widevine data: " + e.getMessage());
            }
        }
        return keyId;
    }

    // Success means only that the bytes parsed as the protobuf. parseFrom either returns a message
    // or throws, so the null check always passes once parsing succeeds.
    public static boolean isWidevineHeader(byte[] data) {
        try {
            WidevineHeader.WidevineCencHeader header = WidevineHeader.WidevineCencHeader.parseFrom(data);
            return header != null;
        } catch (InvalidProtocolBufferNanoException e) {
            return false;
        }
    }

    // True only when a type-1 record yields a key ID. Any parse error, wrong length or missing tag
    // gives false.
    public static boolean isPlayreadyHeader(byte[] data) {
        try {
            return getKIDFromPlayreadySchemeData(data) != null;
        } catch (Exception e) {
            return false;
        }
    }

    // Builds a Playready object that holds one UTF-16LE header record, made from the first
    // Widevine key ID and the given license URL.
    @Nullable
    static byte[] generatePlayreadyHeader(@NonNull WidevineHeader.WidevineCencHeader widevineHeader, @NonNull String licenseServerUrl) {
        if ((widevineHeader.keyId == null) || (widevineHeader.keyId.length == 0)) {
            Log.e(TAG, "No KeyID found in Widevine header! Can not create Playready Header");
            return null;
        }
        if (widevineHeader.keyId.length > 1) {
            Log.w(TAG, "More than one KeyID found in Widevine Header! Using only the first one!");
        }
        byte[] wvKeyId = widevineHeader.keyId[0];
        // The byte swap is its own inverse, so the same helper turns the big-endian Widevine key
        // ID into Playready's little-endian GUID layout.
        byte[] prKeyId = playreadyToCenc(wvKeyId);
        String xml = "<WRMHEADER xmlns=\"http://schemas.microsoft.com/DRM/2007/03/PlayReadyHeader\" version=\"4.0.0.0\"><DATA><PROTECTINFO><KEYLEN>16</KEYLEN><ALGID>AESCTR</ALGID></PROTECTINFO><KID>" + Base64.encodeToString(prKeyId, Base64.NO_WRAP) + "</KID><LA_URL>" + licenseServerUrl +"</LA_URL></DATA></WRMHEADER>";
        byte[] headerBytes = xml.getBytes();
        // The 10 header bytes are the 4-byte total size, the 2-byte record count, the 2-byte
        // record type and the 2-byte record length. A 300-byte XML string gives 600 UTF-16 bytes
        // plus 10, so 610 in total.
        int size = headerBytes.length * 2 + 10;
        ByteBuffer bb = ByteBuffer.allocate(size);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(size);
        bb.putShort((short) 1);
        bb.putShort((short) 1);
        // The record length is cast to a short, so this layout holds at most 32767 bytes of UTF-16
        // data.
        bb.putShort((short) (headerBytes.length * 2));
        // Playready header is utf16
        for (int i=0; i<headerBytes.length; i++) {
            // Each XML byte is written as a UTF-16LE code unit with a zero high byte, which
            // matches ASCII text only.
            bb.put(headerBytes[i]);
            bb.put((byte) 0);
        }
        return bb.array();
    }

    /**
     * Creates an instance of {@link BranovexMediaDrm} for the given scheme.
     *
     * @param uuid the UUID of the DRM provider
     * @param forceWidevineL3 if true try to create a Widevine L3 even if Widevine L1 would be available
     * @return an instance of {@link BranovexMediaDrm}.
     * @throws UnsupportedSchemeException if the given DRM scheme is not supported.
     * @throws UnsupportedDrmException if the DRM scheme is supported but DRM is not supported on the current device.
     */
    @TargetApi(18)
    public static BranovexMediaDrm createMediaDrm(UUID uuid, boolean forceWidevineL3) throws UnsupportedSchemeException, UnsupportedDrmException {
        // Non-Widevine schemes, and Widevine without forcing, are returned exactly as created.
        BranovexMediaDrm mediaDrm = BranovexMediaDrm.newInstance(uuid);
        if (SdkConsts.WIDEVINE_UUID.equals(uuid)) {
            if (PlayerSDK.FORCE_WIDEVINE_L3 || forceWidevineL3) {
                // MediaDrm abort on some boxes if L3 is tried to be forced
                // to workaround that we try to instantiate a new instance
                // in case it fails
                try {
                    mediaDrm.setPropertyString("securityLevel", "L3");
                } catch (Exception e) {
                    Log.e(TAG, "Unable to force Widevine L3: " + e.getMessage());
                    // MediaDrm might be broken open a new one
                    mediaDrm = BranovexMediaDrm.newInstance(uuid);
                }
            }
        }
        return mediaDrm;
    }

    // L1, EH and H1 map to SECURE_MEDIA_PATH, while L2 and HW map to ROOT_OF_TRUST. Any other
    // value, and any failure to read the property, counts as SOFTWARE, so a MediaDrm that opens is
    // always treated as at least software-supported.
    private static SecurityLevel getSecurityLevelFromMediaDrm(BranovexMediaDrm mediaDrm) {
        try {
            String securityLevelProperty = mediaDrm.getPropertyString("securityLevel");
            switch (securityLevelProperty) {
                case "L1":
                case "EH":
                case "H1":
                    return SecurityLevel.SECURE_MEDIA_PATH;
                case "L2":
                case "HW":
                    return SecurityLevel.ROOT_OF_TRUST;
                default:
                    return SecurityLevel.SOFTWARE;
            }
        } catch (Exception e) {
            return SecurityLevel.SOFTWARE;
        }
    }

    // Reverses bytes 0 to 3, swaps 4 with 5 and 6 with 7, and leaves 8 to 15 unchanged. For
    // example, 00 01 02 03 04 05 06 07 becomes 03 02 01 00 05 04 07 06. The input needs at least
    // 16 bytes.
    private static byte[] playreadyToCenc(byte[] decode) {
        byte[] cenc = new byte[16];
        System.arraycopy(decode, 0, cenc, 0, 16);
        // Swap the byte order of the first three GUID fields
        cenc[0] = decode[3];
        cenc[1] = decode[2];
        cenc[2] = decode[1];
        cenc[3] = decode[0];
        cenc[4] = decode[5];
        cenc[5] = decode[4];
        cenc[6] = decode[7];
        cenc[7] = decode[6];
        return cenc;
    }


    // A null flag means no acquisition timeout was scheduled.
    private static void maybeThrowTimedOutException(AtomicBoolean timedOut) throws IOException {
        if (timedOut != null && timedOut.get()) {
            throw new IOException("License fetch exceeded acquisition timeout");
        }
    }

    // Holder class, so the handler is created only on the first request that sets an acquisition
    // timeout.
    private static final class TimeoutHandlerHolder   {
        private static final TimeoutHandler INSTANCE = new TimeoutHandler();
    }

    private static TimeoutHandler getTimeoutHandler() {
        return TimeoutHandlerHolder.INSTANCE;
    }

    // Bound to the main looper, so timeout messages are delivered there whichever thread runs the
    // request.
    private static final class TimeoutHandler extends Handler {
        private static final int MESSAGE_TIMEOUT = 1;

        TimeoutHandler() {
            super(Looper.getMainLooper());
        }

        /**
         * Returns a flag that stays false unless the timeout fires while the connection is still
         * reachable.
         */
        @NonNull
        private AtomicBoolean scheduleTimeout(HttpURLConnection connection, long timeoutMs)   {
            final AtomicBoolean interruptedFlag = new AtomicBoolean(false);
            Pair<WeakReference<HttpURLConnection>, AtomicBoolean> messagePair = new Pair<>(new WeakReference<>(connection), interruptedFlag);
            // The message holds the connection through a WeakReference, so a pending timeout does
            // not keep a finished connection in memory.
            sendMessageDelayed(obtainMessage(MESSAGE_TIMEOUT, messagePair), timeoutMs);
            return interruptedFlag;

        }

        @Override public void handleMessage(Message msg)  {
            if (msg.what == MESSAGE_TIMEOUT)    {
                // We have to cast here because generic are erased at runtime
                @SuppressWarnings("unchecked")
                Pair<WeakReference<HttpURLConnection>, AtomicBoolean> timeoutPair = (Pair<WeakReference<HttpURLConnection>, AtomicBoolean>) msg.obj;
                // If the connection has been collected, nothing is done and the flag stays false.
                HttpURLConnection urlConnection = timeoutPair.first.get();
                if (urlConnection != null)  {
                    // The flag is set before the disconnect, so the request thread, which fails
                    // because of that disconnect, already sees the flag and reports a timeout.
                    timeoutPair.second.set(true);
                    urlConnection.disconnect();
                }
            }
        }
    }
}
