/*
 * Common part of the SDK's DRM callbacks (DRMtoday Widevine, PlayReady and WisePlay, and the
 * plain licence server callback): the network settings every licence and provisioning request is
 * made with (timeouts, SSL socket factory, the network tag modifiers can tell requests apart by),
 * and the request and response modifiers of the player. Requests pass through every request
 * modifier in order, and the result is posted; responses pass through every response modifier. A
 * modifier that returns null leaves the request or response as it was.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.drm.DrmUtils;
import com.branovex.android.network.Request;
import com.branovex.android.network.RequestModifier;
import com.branovex.android.network.Response;
import com.branovex.android.network.ResponseModifier;
import com.branovex.logutils.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/**
 * Base class of the DRM callbacks.
 */
abstract class BaseDrmCallback {

    private static final String TAG = "BaseDrmCallback";

    @NonNull
    protected final List<RequestModifier> requestModifiers;
    @NonNull
    protected final List<ResponseModifier> responseModifiers;
    protected final int connectionTimeoutMs;
    protected final int readTimeoutMs;
    /**
     * Limit for the whole licence acquisition; -1 for none.
     */
    protected final int acquisitionTimeoutMs;
    @Nullable
    protected final SSLSocketFactory sslSocketFactory;
    /**
     * Set on every request and response handed to the modifiers.
     */
    @Nullable
    protected final Object networkTag;

    protected BaseDrmCallback(@Nullable List<RequestModifier> requestModifiers,
                              @Nullable List<ResponseModifier> responseModifiers,
                              int connectionTimeoutMs,
                              int readTimeoutMs,
                              int acquisitionTimeoutMs,
                              @Nullable SSLSocketFactory sslSocketFactory,
                              @Nullable Object networkTag) {
        this.requestModifiers = requestModifiers != null ? requestModifiers : Collections.<RequestModifier>emptyList();
        this.responseModifiers = responseModifiers != null ? responseModifiers : Collections.<ResponseModifier>emptyList();
        this.connectionTimeoutMs = connectionTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        this.acquisitionTimeoutMs = acquisitionTimeoutMs;
        this.sslSocketFactory = sslSocketFactory;
        this.networkTag = networkTag;
    }

    /**
     * Passes the request through the request modifiers in order.
     *
     * @throws IOException when a modifier fails.
     */
    @NonNull
    protected Request applyRequestModifiers(@NonNull Request request) throws IOException {
        for (RequestModifier modifier : requestModifiers) {
            request.setTag(networkTag);
            final Request modified = modifier.onRequest(request);
            if (modified == null) {
                Log.w(TAG, "Request modifier " + modifier + " returned null. Using previous request");
            } else {
                request = modified;
            }
        }
        return request;
    }

    /**
     * Passes the response through the response modifiers in order; a modifier that fails is
     * logged and skipped.
     */
    @NonNull
    protected Response applyResponseModifiers(@NonNull Response response) {
        for (ResponseModifier modifier : responseModifiers) {
            response.setTag(networkTag);
            try {
                final Response modified = modifier.onResponse(response);
                if (modified == null) {
                    Log.w(TAG, "Response modifier " + modifier + " returned null. Using previous response");
                } else {
                    response = modified;
                }
            } catch (Exception e) {
                Log.e(TAG, "Response modifier " + modifier + " failed: " + e.getMessage(), e);
            }
        }
        return response;
    }

    /**
     * Posts the data with this callback's network settings and passes the reply through the
     * response modifiers.
     *
     * @param responseHeaders receives the reply's headers.
     * @param responseType    the request type the response modifiers are told (3 provisioning,
     *                        4 licence).
     * @return the reply body, as the modifiers left it.
     * @throws IOException when the request fails.
     */
    @Nullable
    protected byte[] executeModifierPost(@NonNull String url,
                                         @Nullable byte[] data,
                                         @Nullable Map<String, String> requestHeaders,
                                         @Nullable Map<String, List<String>> responseHeaders,
                                         int responseType) throws IOException {
        final HashMap<String, List<String>> headers = responseHeaders instanceof HashMap
                ? (HashMap<String, List<String>>) responseHeaders
                : new HashMap<String, List<String>>();
        try {
            return DrmUtils.executeModifierPost(url, data, requestHeaders, headers, connectionTimeoutMs, readTimeoutMs,
                    acquisitionTimeoutMs, sslSocketFactory, responseModifiers.isEmpty() ? null : responseModifiers,
                    responseType, networkTag);
        } finally {
            if (responseHeaders != null && responseHeaders != headers) {
                responseHeaders.putAll(headers);
            }
        }
    }
}
