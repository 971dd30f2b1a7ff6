/*
 * Serves as the media DRM callback for a DrmTodayConfiguration. Provisioning requests go to the
 * device's default URL. Key requests go either to the configured licence service or, when the
 * manifest gives a licence URL and the configuration prefers it, to the optional
 * dashifDrmCallback. Every request passes through the request modifiers of BaseDrmCallback before
 * executeModifierPost sends it. A successful key request leaves state for later calls: the server
 * Date, a tracking token sent back on the next request, and the key IDs the response covers. reset
 * clears the token and key IDs, and onDrmConfigurationChanged swaps the configuration used by
 * later requests.
 */
package com.branovex.android.player;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmTodayException;
import com.branovex.android.drm.DrmTodayUriFactory;
import com.branovex.android.drm.DrmUtils;
import com.branovex.android.drm.LicenseServerTimeProvider;
import com.branovex.android.network.Request;
import com.branovex.android.network.RequestModifier;
import com.branovex.android.network.ResponseModifier;
import com.branovex.android.utils.DateUtils;
import com.branovex.logutils.Log;
import com.branovex.media3.common.DrmInitData;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.exoplayer.drm.ExoMediaDrm;
import com.branovex.media3.exoplayer.drm.MediaDrmCallback;
import com.branovex.media3.exoplayer.drm.MediaDrmCallbackException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WidevineDrmTodayCallback extends BaseDrmCallback implements ExtendedMediaDrmCallback, DrmConfigurationListener {

    public static final String DRMTODAY_WIDEVINE_LICENSE_BASE_PATH = "license-proxy-widevine/cenc/";
    public static final String LICENSE_NOT_FOUND = "License Key not found";

    private static final String TAG = "DRMTodayCallback";
    private static final String DRMTODAY_CSL_TRACKING_TOKEN_HEADER = "x-dt-csl-tracking-token";

    static final String KEY_LOG_REQUEST_ID = "logRequestId";
    static final String KEY_ASSET_ID = "assetId";
    static final String KEY_VARIANT_ID = "variantId";

    /**
     * Replaced whole by onDrmConfigurationChanged; read on each key request to build the default
     * URL and request properties.
     */
    private DrmTodayConfiguration configuration;
    /**
     * Server time of the last key request as returned by DateUtils.parseServerDate, or -1 until a
     * request sets it or when the delegate cannot supply one.
     */
    private long serverTimeLastRequest;
    /**
     * Sent back in the tracking header on the next key request; set only from a response header
     * and cleared by reset.
     */
    @Nullable
    private String cslTrackingToken;
    /**
     * Null until the first response has been parsed; after that it is emptied rather than set to
     * null on reset or on a parse failure.
     */
    @Nullable
    private List<UUID> keyIdsFromLastRequest;
    /**
     * Optional delegate used when the manifest gives a licence URL and the configuration prefers
     * it.
     */
    @Nullable
    final MediaDrmCallback dashifDrmCallback;

    WidevineDrmTodayCallback(
            @NonNull DrmTodayConfiguration configuration,
            @Nullable List<RequestModifier> requestModifiers,
            @Nullable List<ResponseModifier> responseModifiers,
            int connectionTimeoutMs, int readTimeoutMs, int dataTimeoutMs,
            @Nullable SSLSocketFactory sslSocketFactory,
            @Nullable MediaDrmCallback dashifDrmCallback,
            final @Nullable Object networkTag
    ) {
        super(requestModifiers, responseModifiers, connectionTimeoutMs, readTimeoutMs, dataTimeoutMs, sslSocketFactory, networkTag);
        this.configuration = configuration;
        // -1 means no server time is known yet.
        serverTimeLastRequest = -1;
        this.dashifDrmCallback = dashifDrmCallback;
    }

    @NonNull
    @Override
    public byte[] executeProvisionRequest(@NonNull UUID uuid, @NonNull ExoMediaDrm.ProvisionRequest request) throws MediaDrmCallbackException {
        // The signed request bytes are appended raw with the platform default charset; the leading
        // '&' means the default URL must already carry a query part.
        String url = request.getDefaultUrl() + "&signedRequest=" + new String(request.getData());
        HashMap<String, List<String>> responseHeaders = new HashMap<>();

        Log.i(TAG, "Executing DRMToday Provisioning request to : " + url);

        byte[] data;
        Map<String, String> headers;

        try {
            // Modifiers receive the request built with type 3 and may change the URL, body and
            // headers; the post uses their results.
            Request req = applyRequestModifiers(new Request(3, Uri.parse(url), null, null));
            data = req.getData();
            headers = req.headers;
            url = req.getUri().toString();
        } catch (IOException e) {
            Uri uri = Uri.parse(url);
            throw new MediaDrmCallbackException(
                    new DataSpec.Builder()
                            .setUri(uri).build(), Uri.EMPTY, responseHeaders, 0, e);
        }

        try {
            return executeModifierPost(
                    url,
                    data,
                    headers,
                    responseHeaders,
                    3
            );
        } catch (IOException e) {
            Uri uri = Uri.parse(url);
            throw new MediaDrmCallbackException(
                    new DataSpec.Builder().setUri(uri).build(),
                    Uri.EMPTY,
                    responseHeaders,
                    0,
                    new DrmTodayException("Provisioning failed", 5, e)
            );
        }
    }

    @NonNull
    @Override
    public byte[] executeKeyRequest(@NonNull UUID uuid, @NonNull ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
        // All three conditions must hold to delegate: a delegate exists, the configuration prefers
        // manifest URLs, and at least one Laurl has a non-empty url.
        if (dashifDrmCallback != null
                && configuration.preferManifestUrl
                && isDashifUrl(request.getDashifLaurls())) {
            // Clears the token and key IDs first, so state from an earlier request to the other
            // server is not reported for this one.
            reset();
            final byte[] response = dashifDrmCallback.executeKeyRequest(uuid, request);
            // Server time comes from the delegate when it can provide one; otherwise it is set to
            // -1 rather than left stale.
            if (dashifDrmCallback instanceof LicenseServerTimeProvider) {
                serverTimeLastRequest = ((LicenseServerTimeProvider) dashifDrmCallback).getServerDateForLastRequest();
            } else {
                serverTimeLastRequest = -1;
            }
            return response;
        } else {
            return executeDrmTodayKeyRequest(uuid, request);
        }
    }

    @NonNull
    private byte[] executeDrmTodayKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
        String url = request.getLicenseServerUrl();

        Map<String, String> properties = null;
        Uri uri;
        // Without a URL in the request, the URL and properties are built from the configuration,
        // and the Widevine base path is added unless isDRMTodayMobile is set. A request URL is
        // used unchanged and gets no configuration properties.
        if (TextUtils.isEmpty(url)) {
            Uri.Builder uriBuilder = DrmTodayUriFactory.createLicenseUri(configuration);
            if (!configuration.isDRMTodayMobile) {
                uriBuilder.appendEncodedPath(DRMTODAY_WIDEVINE_LICENSE_BASE_PATH);
            }
            uri = uriBuilder.build();
            properties = new HashMap<>();
            DrmTodayUriFactory.appendRequestProperties(configuration, properties);
        } else {
            uri = Uri.parse(url);
        }

        Log.i(TAG, "Executing DRMToday request to : " + uri);

        HashMap<String, List<String>> responseHeaders = new HashMap<>();
        // The token from the previous response is added as a request property; the map is created
        // here when the request supplied its own URL.
        if (cslTrackingToken != null) {
            Log.d(TAG, "Attaching CSL Tracking token");
            if (properties == null) {
                properties = new HashMap<>();
            }
            properties.put(DRMTODAY_CSL_TRACKING_TOKEN_HEADER, cslTrackingToken);
        }

        byte[] data = request.getData();
        Map<String, String> headers;

        try {
            // Modifiers receive type 4 here; the modified URI, body and headers replace the
            // originals.
            Request req = applyRequestModifiers(new Request(4, uri, properties, data));
            data = req.getData();
            headers = req.headers;
            uri = req.getUri();
        } catch (IOException e) {
            throw new MediaDrmCallbackException(
                    new DataSpec.Builder().setUri(uri).build(),
                    Uri.EMPTY,
                    responseHeaders,
                    0,
                    e);
        }

        byte[] result;
        // The specific catches come before IOException. A missing resource becomes
        // LICENSE_NOT_FOUND with code 3, an HttpExecutorException is converted by
        // DrmTodayException.create, and any other I/O error gets code 4.
        try {
            result = executeModifierPost(
                    uri.toString(),
                    data,
                    headers,
                    responseHeaders,
                    4
            );
        } catch (FileNotFoundException e) {
            throw new MediaDrmCallbackException(
                    new DataSpec.Builder().setUri(uri).build(),
                    Uri.EMPTY,
                    responseHeaders,
                    0,
                    new DrmTodayException(
                            LICENSE_NOT_FOUND,
                            3,
                            e)
            );
        } catch (DrmUtils.HttpExecutorException e) {
            throw new MediaDrmCallbackException(
                    new DataSpec.Builder().setUri(uri).build(),
                    Uri.EMPTY,
                    responseHeaders,
                    0,
                    DrmTodayException.create(e));
        } catch (IOException e) {
            throw new MediaDrmCallbackException(
                    new DataSpec.Builder().setUri(uri).build(),
                    Uri.EMPTY,
                    responseHeaders,
                    0,
                    new DrmTodayException(
                            "Error during license acquisition",
                            4,
                            e)
            );
        }

        // Only the first Date header is parsed; without one, serverTimeLastRequest keeps its
        // previous value.
        List<String> dateHeaders = responseHeaders.get("Date");
        if (dateHeaders != null && !dateHeaders.isEmpty()) {
            serverTimeLastRequest = DateUtils.parseServerDate(dateHeaders.get(0));
        }

        // The delivery ID, when present, is only logged, together with a dashboard link built from
        // the configured URL and merchant.
        String drmTodayDeliveryId = DrmUtils.getDrmTodayIdFromResponseHeader(responseHeaders);

        if (drmTodayDeliveryId != null) {
            Log.d(TAG,
                    "View DrmToday Response details at : " +
                            DrmUtils.getDrmTodayDashboardUrl(configuration.url)
                            + "Replace-With-Uuid-For-Merchant#" + configuration.merchant
                            + "/index#!/deliveries?type=LICENSE&query="
                            + drmTodayDeliveryId);
        }

        // The body must be a JSON object with a Base64 "license" field. Key IDs are extracted
        // first, so they are recorded even if "license" is missing; a body that is not JSON fails
        // with code 0.
        final String license;
        try {
            final JSONObject dataJson = new JSONObject(new String(result));
            extractSupportedKeyIds(dataJson);
            license = dataJson.getString("license");
        } catch (JSONException e) {
            Log.e(TAG, "Error while parsing DRMToday response: " + new String(result), e);
            throw new MediaDrmCallbackException(
                    new DataSpec.Builder().setUri(uri).build(),
                    Uri.EMPTY,
                    responseHeaders,
                    0,
                    new DrmTodayException("Error while parsing response", 0, e)
            );
        }

        // The token is read only after a successful parse, so a failed response keeps the previous
        // token.
        extractCslTrackingToken(responseHeaders);
        // Decoded with flag 0, Base64.DEFAULT; these raw bytes are returned as the key response.
        return Base64.decode(license, 0);
    }

    @Override
    public void reset() {
        cslTrackingToken = null;
        if (keyIdsFromLastRequest != null) {
            keyIdsFromLastRequest.clear();
        }
    }

    /**
     * True when any Laurl has a non-empty url; null, an empty array or only empty URLs give false.
     */
    private boolean isDashifUrl( @Nullable DrmInitData.Laurl[] laurls ) {
        if ( laurls == null || laurls.length == 0 ) {
            return false;
        }
        for ( DrmInitData.Laurl laurl : laurls ) {
            if ( !TextUtils.isEmpty( laurl.url ) ) {
                return true;
            }
        }

        return false;

    }

    /**
     * Keeps the first value when the header repeats, and an absent header leaves the earlier token
     * in place. The map lookup is case-sensitive, so the header must appear under exactly this
     * lowercase name.
     */
    private void extractCslTrackingToken(HashMap<String, List<String>> responseHeaders) {
        List<String> tokens = responseHeaders.get(DRMTODAY_CSL_TRACKING_TOKEN_HEADER);
        if (tokens != null) {
            if (tokens.size() > 1) {
                Log.w(TAG, "Found more than one tracking token in response header");
            }

            if (tokens.size() >= 1) {
                cslTrackingToken = tokens.get(0);
                Log.d(TAG, "Extracted CSL Tracking token " + cslTrackingToken);
            }
        }
    }

    /**
     * Builds a new list from supported_tracks, turning each entry's key_id into a UUID with
     * DrmUtils.createUuid. A missing field or a bad ID empties the list, so partial results are
     * never kept, and a response without supported_tracks empties the previous list.
     */
    private void extractSupportedKeyIds(JSONObject data) {
        try {
            final JSONArray jsonArray = data.getJSONArray("supported_tracks");
            keyIdsFromLastRequest = new ArrayList<>();

            for ( int i = 0; i < jsonArray.length(); i += 1 ) {
                final JSONObject trackObj = jsonArray.getJSONObject(i);
                final UUID kid = DrmUtils.createUuid(trackObj.getString("key_id"));
                Log.i(TAG, "Found license support for KID: " + kid + " ["+ trackObj.getString("type") +"]");
                keyIdsFromLastRequest.add(kid);
            }
        } catch ( Exception e ) {
            if ( keyIdsFromLastRequest != null ) {
                keyIdsFromLastRequest.clear();
            }
            Log.w(TAG, "Unable to extract supported track KID(s) from response. Skipping.");
        }
    }

    @Override
    @Nullable
    public List<UUID> getSupportedKeyIdsForLastRequest() {
        // Returns a copy, so callers cannot change the stored list; null means no response has
        // been parsed yet.
        return keyIdsFromLastRequest == null ? null : new ArrayList<>(keyIdsFromLastRequest);
    }

    @Override
    public long getServerDateForLastRequest() {
        return serverTimeLastRequest;
    }

    @Override
    public void onDrmConfigurationChanged( @NonNull DrmConfiguration drmConfiguration ) {
        // The cast requires a DrmTodayConfiguration, and any other type throws ClassCastException;
        // the change is forwarded to the delegate when it also listens.
        configuration = (DrmTodayConfiguration) drmConfiguration;
        if ( dashifDrmCallback instanceof DrmConfigurationListener ) {
            ((DrmConfigurationListener) dashifDrmCallback).onDrmConfigurationChanged( drmConfiguration );
        }
    }
}
