/*
 * Performs the network requests a Wiseplay media DRM needs: device provisioning against the URL
 * carried by the provision request, and license requests against a DRMtoday license endpoint. Both
 * paths wrap the payload in a Request and run it through applyRequestModifiers, which may change
 * the URI, headers and body. They then send it with executeModifierPost and turn every failure
 * into a MediaDrmCallbackException. The configuration field is read on each key request and
 * replaced through onDrmConfigurationChanged, so later license calls use the newest DRMtoday
 * settings.
 */
package com.branovex.android.player;

import android.net.Uri;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmTodayException;
import com.branovex.android.drm.DrmTodayUriFactory;
import com.branovex.android.drm.DrmUtils;
import com.branovex.android.network.Request;
import com.branovex.android.network.RequestModifier;
import com.branovex.android.network.ResponseModifier;
import com.branovex.logutils.Log;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.exoplayer.drm.ExoMediaDrm;
import com.branovex.media3.exoplayer.drm.MediaDrmCallback;
import com.branovex.media3.exoplayer.drm.MediaDrmCallbackException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

/*
Provides all network requests to the configured Wiseplay server (Basically DrmToday)
 */
class WiseplayDrmTodayCallback extends BaseDrmCallback implements MediaDrmCallback, DrmConfigurationListener {
    private static final String TAG = "WP-DRMTodayCallback";
    private static final String DRMTODAY_LICENSE_BASE_PATH = "license-proxy-wiseplay/";
    /**
     * Public text used as the message of the DrmTodayException raised when the license post fails
     * with FileNotFoundException.
     */
    public static final String LICENSE_NOT_FOUND = "License Key not found";

    private DrmTodayConfiguration configuration;

    public WiseplayDrmTodayCallback(@NonNull DrmTodayConfiguration drmTodayConfiguration, @Nullable List<RequestModifier> requestModifiers, @Nullable List<ResponseModifier> responseModifiers, int connectionTimeoutMs, int readTimeoutMs, int acquisitionTimeoutMs, @Nullable SSLSocketFactory sslSocketFactory, @Nullable Object networkTag) {
        super(requestModifiers, responseModifiers, connectionTimeoutMs, readTimeoutMs, acquisitionTimeoutMs, sslSocketFactory, networkTag);
        this.configuration = drmTodayConfiguration;
    }

    /**
     * Provisioning does not use the DRMtoday configuration. It posts the request's data to the
     * request's default URL, starting with null headers, so only headers added by modifiers are
     * sent.
     */
    @NonNull
    @Override
    public byte[] executeProvisionRequest(@NonNull UUID uuid,
                                          @NonNull ExoMediaDrm.ProvisionRequest request) throws MediaDrmCallbackException {
        byte[] data = request.getData();
        String url = request.getDefaultUrl();
        Map<String, String> headers;
        try {
            Request preRequest = new Request(3, Uri.parse(url),  null, data);
            Request processedRequest = applyRequestModifiers(preRequest);
            data = processedRequest.getData();
            headers = processedRequest.headers;
            url = processedRequest.getUri().toString();

        } catch (IOException e) {
            // A modifier failure happens before anything is sent, so it is reported against the
            // unmodified URL with an empty response-header map.
            throw new MediaDrmCallbackException(new DataSpec.Builder().setUri(url).build(), Uri.EMPTY, new HashMap<String, List<String>>(), 0, e);
        }

        // The map is created outside the try so that the catch below can attach whatever headers
        // the post managed to record.
        Map<String, List<String>> responseHeaders = new HashMap<>();
        try {
            return executeModifierPost(url, data, headers, responseHeaders, 3);
        } catch (IOException e) {
            throw new MediaDrmCallbackException(new DataSpec.Builder().setUri(url).build(), Uri.EMPTY, responseHeaders, 0, new DrmTodayException("Provisioning failed", 5, e));
        }
    }

    @Override
    @NonNull
    public byte[] executeKeyRequest(@NonNull UUID uuid,
                                    @NonNull ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {

        // The license URI is the DRMtoday license base taken from the configuration plus the
        // Wiseplay proxy path. appendEncodedPath adds that path as given, without re-encoding it.
        String endPointPath = DRMTODAY_LICENSE_BASE_PATH;
        Uri.Builder builder = DrmTodayUriFactory.createLicenseUri(configuration);
        builder.appendEncodedPath(endPointPath);
        Uri uri = builder.build();
        Map<String, String> map = new HashMap<>();
        // DRMtoday request properties go into the header map before modifiers run, so modifiers
        // see them and can override or remove them.
        DrmTodayUriFactory.appendRequestProperties(configuration, map);

        byte[] data = request.getData();

        try {
            Request preRequest = new Request(4, uri,  map, data);
            Request processedRequest = applyRequestModifiers(preRequest);
            data = processedRequest.getData();
            map = processedRequest.headers;
            uri = processedRequest.getUri();

        } catch (IOException e) {
            throw new MediaDrmCallbackException(new DataSpec.Builder().setUri(uri).build(), Uri.EMPTY, new HashMap<String, List<String>>(), 0, e);
        }
        // Logged after the modifiers have run, so the log shows the URI that is actually posted
        // to.
        Log.i(TAG, "Executing DRMToday request to : " + uri);

        Map<String, List<String>> responseHeaders = new HashMap<>();
        try {
            byte[] bytes = executeModifierPost(uri.toString(), data, map, responseHeaders, 4);
            try {
                // The body is parsed as JSON, decoded with the platform default charset. Only its
                // contentLicense string is used; it is Base64-decoded below into the raw license
                // bytes returned to the media DRM.
                String response = new String(bytes);
                JSONObject obj = new JSONObject(response);
                String license = obj.getString("contentLicense");

                // The DRMtoday id read from the response headers only feeds a debug log line; when
                // it is missing, the log is skipped.
                String drmTodayId = DrmUtils.getDrmTodayIdFromResponseHeader(responseHeaders);
                if (drmTodayId != null) {
                    Log.d(TAG, "View DrmToday Response details at : " + (configuration.url != null ? DrmUtils.getDrmTodayDashboardUrl(configuration.url) : null) + "Replace-With-Uuid-For-Merchant#" + configuration.merchant + "/index#!/deliveries?type=LICENSE&query=" + drmTodayId);
                }

                return Base64.decode(license, Base64.DEFAULT);
            } catch (Exception e) {
                Log.e(TAG, "Error while parsing DRMToday response: " + new String(bytes), e);
                throw new MediaDrmCallbackException(new DataSpec.Builder().setUri(uri).build(), Uri.EMPTY, responseHeaders, 0, new DrmTodayException("Error while parsing response", 0, e));
            }
        } catch (FileNotFoundException e) {
            throw new MediaDrmCallbackException(new DataSpec.Builder().setUri(uri).build(), Uri.EMPTY, responseHeaders, 0, new DrmTodayException(LICENSE_NOT_FOUND, 3, e));
        } catch (DrmUtils.HttpExecutorException e) {
            throw new MediaDrmCallbackException(new DataSpec.Builder().setUri(uri).build(), Uri.EMPTY, responseHeaders, 0, DrmTodayException.create(e));
        } catch (IOException e) {
            throw new MediaDrmCallbackException(new DataSpec.Builder().setUri(uri).build(), Uri.EMPTY, responseHeaders, 0, new DrmTodayException("Error during license acquisition", 4, e));
        }
    }

    /**
     * Callers must pass a DrmTodayConfiguration. Any other subclass fails the cast with
     * ClassCastException, and the stored configuration stays unchanged.
     */
    @Override
    public void onDrmConfigurationChanged(@NonNull DrmConfiguration newDrmConfiguration) {
        this.configuration = (DrmTodayConfiguration) newDrmConfiguration;
    }

}
