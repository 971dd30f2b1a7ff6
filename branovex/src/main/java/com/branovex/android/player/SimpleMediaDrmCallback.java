/*
 * Sends DRM provisioning and license requests over HTTP and returns the raw reply bytes to the
 * media DRM layer. Each outgoing request first passes through the request modifiers. License
 * replies also pass through the response modifiers. The license server URL can come from the
 * configuration, from a manifest Laurl, or from the key request itself, and scheme-specific
 * headers are added for PlayReady and Widevine. Each license reply's Date header is kept so
 * getServerDateForLastRequest can report it. The DRM configuration can be replaced at runtime
 * through onDrmConfigurationChanged, and later requests read the new one.
 */
package com.branovex.android.player;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmException;
import com.branovex.android.drm.DrmUtils;
import com.branovex.android.drm.LicenseServerTimeProvider;
import com.branovex.android.network.Request;
import com.branovex.android.network.RequestModifier;
import com.branovex.android.network.Response;
import com.branovex.android.network.ResponseModifier;
import com.branovex.android.utils.DateUtils;
import com.branovex.logutils.Log;
import com.branovex.media3.common.DrmInitData;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.exoplayer.drm.ExoMediaDrm;
import com.branovex.media3.exoplayer.drm.MediaDrmCallback;
import com.branovex.media3.exoplayer.drm.MediaDrmCallbackException;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

class SimpleMediaDrmCallback extends BaseDrmCallback implements MediaDrmCallback, LicenseServerTimeProvider, DrmConfigurationListener {

    private static final String TAG = "DrmCallback";

    /**
     * Current DRM settings, replaced wholesale by onDrmConfigurationChanged. Each request reads
     * resolvedDrm(), url and requestParameters from whatever object is held at that moment.
     */
    private DrmConfiguration configuration;

    /**
     * Parsed Date header of the latest license reply that carried one. A reply without the header
     * leaves the earlier value in place.
     */
    private long serverTimeLastRequest;

    public SimpleMediaDrmCallback(@NonNull DrmConfiguration configuration,
                                  @Nullable List<RequestModifier> requestModifiers,
                                  @Nullable List<ResponseModifier> responseModifiers,
                                  int connectionTimeoutMs,
                                  int readTimeoutMs,
                                  int acquisitionTimeoutMs,
                                  @Nullable SSLSocketFactory sslSocketFactory,
                                  @Nullable Object networkTag) {
        super(requestModifiers, responseModifiers, connectionTimeoutMs,
            readTimeoutMs, acquisitionTimeoutMs, sslSocketFactory, networkTag);
        this.configuration = configuration;
        // -1 means no dated license reply has been seen yet.
        this.serverTimeLastRequest = -1;
    }

    @Override
    @NonNull
    public byte[] executeProvisionRequest(@NonNull UUID uuid, @NonNull ExoMediaDrm.ProvisionRequest request) throws MediaDrmCallbackException {

        HashMap<String, List<String>> responseHeaders = new HashMap<>();

        String url = request.getDefaultUrl();

        // Widevine sends the signed request as a URL parameter instead of a body
        if (configuration.resolvedDrm() == Drm.Widevine) {
            // The request bytes become a String with the platform default charset and are joined
            // to the default URL with '&'.
            url = url + ("&signedRequest=" + new String(request.getData()));
        }

        byte[] data = null;
        // Widevine sends no body, because its payload already sits in the URL. Every other scheme
        // posts the request bytes as the body.
        if (configuration.resolvedDrm() != Drm.Widevine) {
            data = request.getData();
        }

        Map<String, String> requestHeaders;
        try {
            // Modifiers may rewrite the URI, headers and body, so all three are read back from the
            // returned Request before posting.
            Request modifierRequest = applyRequestModifiers(new Request(3, Uri.parse(url), null, data));
            data = modifierRequest.getData();
            requestHeaders = modifierRequest.headers;
            url = modifierRequest.getUri().toString();
        } catch (IOException e) {
            // A modifier failure is reported against the pre-modifier URL, with the still-empty
            // header map and the original IOException unwrapped.
            throw new MediaDrmCallbackException(
                new DataSpec.Builder().setUri(url).build(),
                Uri.EMPTY,
                responseHeaders,
                0,
                e
            );
        }

        try {
            return executeModifierPost(
                url,
                data,
                requestHeaders,
                responseHeaders,
                3
            );
        } catch (IOException e) {
            // Network failures are wrapped in a DrmException, unlike modifier failures above, so
            // callers can tell a failed provisioning post apart.
            throw new MediaDrmCallbackException(
                new DataSpec.Builder().setUri(url).build(),
                Uri.EMPTY,
                responseHeaders,
                0,
                new DrmException("Provisioning failed", 2, e)
            );
        }
    }

    @Override
    @NonNull
    public byte[] executeKeyRequest(@NonNull UUID uuid, @NonNull ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
        // URL precedence: the configured URL, then the manifest Laurl if the configured URL is
        // empty or preferManifestUrl is set, then the key request's own server URL. Example:
        // configured URL empty, no Laurl, and the request carries a URL, so the request's URL is
        // used.
        String url = configuration.url;

        boolean preferManifestUrl = false;
        if (TextUtils.isEmpty(url) || configuration.preferManifestUrl){
            DrmInitData.Laurl laurl = DrmInitData.selectLaurl(request.getDashifLaurls());
            if (laurl != null && !TextUtils.isEmpty(laurl.url)) {
                url = laurl.url;
                // Set only when a non-empty Laurl actually replaced the URL. If preferManifestUrl
                // is on but no usable Laurl exists, the configured URL stays and parameters are
                // still added.
                preferManifestUrl = true;
            }
        }

        if (TextUtils.isEmpty(url)) {
            url = request.getLicenseServerUrl();
        }

        // With all three sources empty, the call fails before any modifier or network work.
        if (TextUtils.isEmpty(url)) {
            throw new MediaDrmCallbackException(
                new DataSpec.Builder().setUri(Uri.EMPTY).build(),
                Uri.EMPTY, ImmutableMap.of(), 0, new IOException("Empty URL")

            );
        } else {
            Log.i(TAG, "Executing DRM request to : " + url);
        }

        Map<String, String> requestProperties = new HashMap<>();

        if (configuration.resolvedDrm() == Drm.Playready) {
            // specific implementation to get playready working.
            requestProperties.put("Content-Type", "text/xml");
            requestProperties.put("SOAPAction", "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense");
        } else if (configuration.resolvedDrm() == Drm.Widevine) {
            // Schemes other than PlayReady and Widevine get no Content-Type here.
            requestProperties.put("Content-Type", "application/octet-stream");
        }

        // Append request parameters only when the URL was not taken from the manifest
        if (!preferManifestUrl) {
            // Parameters travel as request headers. Null values are dropped, others are
            // stringified, and a key equal to Content-Type or SOAPAction overwrites the header set
            // above.
            if (configuration.requestParameters != null) {
                for (String key : configuration.requestParameters.keySet()) {
                    Object value = configuration.requestParameters.get(key);
                    if (value != null) {
                        requestProperties.put(key, value.toString());
                    }
                }
            }
        }

        Uri uri = Uri.parse(url);
        byte[] data = request.getData();

        try {
            // Modifiers see the headers after the parameters are merged in.
            Request modifierRequest = applyRequestModifiers(new Request(4, uri, requestProperties, data));
            data = modifierRequest.getData();
            requestProperties = modifierRequest.headers;
            uri = modifierRequest.getUri();
        } catch (IOException e) {
            throw new MediaDrmCallbackException(
                new DataSpec.Builder().setUri(url).build(),
                Uri.EMPTY,
                new HashMap<>(),
                0,
                e
            );
        }
        HashMap<String, List<String>> responseHeaders = new HashMap<>();
        Pair<byte[], Integer> drmResponse;
        try {
            // The returned pair holds the reply body and an Integer that is handed on to the
            // response modifiers. The responseHeaders map is passed in to receive the reply
            // headers.
            drmResponse = DrmUtils.executePost(
                uri.toString(),
                data,
                requestProperties,
                responseHeaders,
                this.connectionTimeoutMs,
                this.readTimeoutMs,
                this.acquisitionTimeoutMs,
                this.sslSocketFactory
            );
        } catch (IOException e) {
            throw new MediaDrmCallbackException(
                new DataSpec.Builder().setUri(uri).build(),
                    Uri.EMPTY,
                responseHeaders,
                0,
                new DrmException("Error during license acquisition", 1, e)
            );
        }

        byte[] responseData = drmResponse.first;
        // Keeps the original array reference, so the Widevine check below can tell by identity
        // whether a modifier swapped in new data.
        byte[] originalResponseData = responseData;

        // The Response is built from the pre-modifier url string, not the possibly rewritten uri.
        Response response = applyResponseModifiers(
            new Response(4,
                Uri.parse(url),
                responseHeaders,
                drmResponse.second,
                drmResponse.first));
        responseData = response.getData();


        // get date for current request.
        List<String> dateHeaders = responseHeaders.get("Date");

        // Only the first value under the exact key "Date" is used. A reply without it leaves
        // serverTimeLastRequest unchanged.
        if (dateHeaders != null && !dateHeaders.isEmpty()) {
            String date = dateHeaders.get(0);
            serverTimeLastRequest = DateUtils.parseServerDate(date);
        }

        // Unwrap a JSON-wrapped Widevine license unless a response modifier replaced the data
        if (configuration.resolvedDrm() == Drm.Widevine) {
            if (responseData != null && responseData == originalResponseData) {
                String stringResult = new String(responseData);
                try {
                    // {"license":"ABC=="}
                    JSONObject jsonObject = new JSONObject(stringResult);
                    // A missing "license" key also throws JSONException. That case falls through,
                    // and the raw bytes are returned.
                    return Base64.decode(jsonObject.getString("license"), Base64.DEFAULT);
                } catch (JSONException e) {
                    // Fall through for responses that are not JSON
                    Log.w(TAG, "DRM response is not in JSON format!");
                }
            }
        }

        // Never returns null: a null body becomes an empty array.
        return responseData != null ? responseData : new byte[0];
    }

    @Override
    public long getServerDateForLastRequest() {
        // Returns -1 until a license reply with a Date header has been processed.
        return serverTimeLastRequest;
    }

    @Override
    public void onDrmConfigurationChanged(@NonNull DrmConfiguration configuration) {
        this.configuration = configuration;
    }
}
