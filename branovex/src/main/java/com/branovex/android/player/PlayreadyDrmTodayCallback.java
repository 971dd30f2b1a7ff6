/*
 * Performs PlayReady device provisioning and license requests for a DrmTodayConfiguration. Both
 * paths build a Request, pass it through applyRequestModifiers, which may change its URI, headers
 * and body, and then post it with executeModifierPost. Every IOException is turned into a
 * MediaDrmCallbackException. License requests take their URL and headers from the configuration,
 * which onDrmConfigurationChanged can replace at any time, so each request uses the configuration
 * set when it starts.
 */
package com.branovex.android.player;

import android.net.Uri;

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

class PlayreadyDrmTodayCallback extends BaseDrmCallback implements MediaDrmCallback, DrmConfigurationListener {

    private static final String TAG = "PR-DRMTodayCallback";
    private static final String DRMTODAY_PLAYREADY_LICENSE_BASE_PATH = "license-proxy-headerauth/drmtoday/RightsManager.asmx";
    public static final String LICENSE_NOT_FOUND = "License Key not found";

    /**
     * Not final, because onDrmConfigurationChanged replaces it. It is read at the start of every
     * key request.
     */
    private DrmTodayConfiguration configuration;

    public PlayreadyDrmTodayCallback(@NonNull DrmTodayConfiguration configuration, @Nullable List<RequestModifier> requestModifiers,
                                     @Nullable List<ResponseModifier> responseModifiers,
                                     int connectionTimeoutMs, int readTimeoutMs, int acquisitionTimeoutMs,
                                     @Nullable SSLSocketFactory sslSocketFactory, @Nullable Object ownerTag) {
        super(requestModifiers, responseModifiers, connectionTimeoutMs, readTimeoutMs, acquisitionTimeoutMs, sslSocketFactory, ownerTag);
        this.configuration = configuration;
    }

    @NonNull
    @Override
    public byte[] executeProvisionRequest(@NonNull UUID uuid, @NonNull ExoMediaDrm.ProvisionRequest providerRequest) throws MediaDrmCallbackException {
        HashMap<String, List<String>> responseHeaders = new HashMap<>();
        // Provisioning goes to the URL supplied by the provision request, not to the configured
        // license server.
        String url = providerRequest.getDefaultUrl();
        byte[] data = providerRequest.getData();
        final Map<String, String> requestHeaders;
        try {
            Request request = applyRequestModifiers(new Request(3, Uri.parse(url), null, data));
            data = request.getData();
            requestHeaders = request.headers;
            // The modified request replaces the original URL, body and headers for the post below.
            url = request.getUri().toString();
        } catch (IOException e) {
            // A modifier failure is wrapped directly, without a DrmTodayException, so it can be
            // told apart from a failed post.
            throw new MediaDrmCallbackException(new DataSpec.Builder().setUri(url).build(), Uri.EMPTY, responseHeaders, 0,
                    e);
        }

        try {
            // responseHeaders is passed in so the exception below carries the same map that the
            // post received.
            return executeModifierPost(url, data, requestHeaders, responseHeaders, 3);
        } catch (IOException e) {
            throw new MediaDrmCallbackException(new DataSpec.Builder().setUri(url).build(), Uri.EMPTY, responseHeaders, 0,
                    new DrmTodayException("Provisioning failed", 5, e));
        }
    }

    @NonNull
    @Override
    public byte[] executeKeyRequest(@NonNull UUID uuid, @NonNull ExoMediaDrm.KeyRequest keyRequest) throws MediaDrmCallbackException {
        Uri.Builder builder = DrmTodayUriFactory.createLicenseUri(configuration);
        // The fixed PlayReady path is appended to the base URI built from the configuration.
        builder.appendEncodedPath(DRMTODAY_PLAYREADY_LICENSE_BASE_PATH);
        Uri url = builder.build();

        Map<String, String> requestProperties = new HashMap<>();
        // Configuration headers are added before the modifiers run, so the modifiers see them and
        // may override them.
        DrmTodayUriFactory.appendRequestProperties(configuration, requestProperties);


        byte[] data = keyRequest.getData();
        Request request = null;
        try {
            request = applyRequestModifiers(new Request(4, url, requestProperties, data));
        } catch (IOException e) {
            throw new MediaDrmCallbackException(new DataSpec.Builder().setUri(url).build(), Uri.EMPTY, new HashMap<>(), 0,
                    e);
        }
        data = request.getData();
        requestProperties = request.headers;
        url = request.getUri();

        Log.i(TAG, "Executing DRMToday request to : " + url);

        HashMap<String, List<String>> responseHeaders = new HashMap<>();

        byte[] license = null;
        // FileNotFoundException is an IOException, so it must be caught before the general clause.
        // Each failure maps to its own DrmTodayException, and HTTP executor errors are converted
        // by DrmTodayException.create.
        try {
            license = executeModifierPost(url.toString(), data, requestProperties, responseHeaders, 4);
        } catch (FileNotFoundException e) {
            // No key found
            throw new MediaDrmCallbackException(new DataSpec.Builder().setUri(url).build(), Uri.EMPTY, responseHeaders, 0,
                    new DrmTodayException(LICENSE_NOT_FOUND, 3, e));
        } catch (DrmUtils.HttpExecutorException error) {
            throw new MediaDrmCallbackException(new DataSpec.Builder().setUri(url).build(), Uri.EMPTY, responseHeaders, 0,
                    DrmTodayException.create(error));
        } catch (IOException e) {
            // Unknown network error
            throw new MediaDrmCallbackException(new DataSpec.Builder().setUri(url).build(), Uri.EMPTY, responseHeaders, 0,
                    new DrmTodayException("Error during license acquisition", 4, e));
        }

        String drmTodayIdFromResponseHeader = DrmUtils.getDrmTodayIdFromResponseHeader(responseHeaders);
        // The debug line is written only when the response headers carry an id. If the
        // configuration has no URL, null is printed in its place.
        if (drmTodayIdFromResponseHeader != null) {
            Log.d(TAG, "View DrmToday Response details at : " +
                    (configuration.url != null ? DrmUtils.getDrmTodayDashboardUrl(configuration.url) : null) +
                    "Replace-With-Uuid-For-Merchant#" + configuration.merchant + "/index#!/deliveries?type=LICENSE&query=" + drmTodayIdFromResponseHeader);
        }

        return license;
    }


    @Override
    public void onDrmConfigurationChanged(@NonNull DrmConfiguration newConfiguration) {
        // The cast throws ClassCastException for any configuration that is not a
        // DrmTodayConfiguration. The next key request uses the new value.
        configuration = (DrmTodayConfiguration) newConfiguration;
    }
}
