/*
 * Network hook that logs requests and responses at info level when their type is in the debug
 * plugin's request or response type set. Each object is passed through unchanged. A log line gives
 * the type name, the URI, the payload size in bytes (or None) and the headers as key=value pairs.
 * Request headers have one value per key, while response header values are lists.
 */
package com.branovex.sdk.debug;

import androidx.annotation.NonNull;

import com.branovex.android.network.Request;
import com.branovex.android.network.RequestModifier;
import com.branovex.android.network.Response;
import com.branovex.android.network.ResponseModifier;
import com.branovex.logutils.Log;
import com.branovex.utils.StringUtils;

import java.util.List;
import java.util.Map;

public class DebugRequestResponseModifier implements RequestModifier, ResponseModifier {
    private final DebugPlugin debugPlugin;

    public DebugRequestResponseModifier(DebugPlugin debugPlugin) {
        this.debugPlugin = debugPlugin;
    }

    @NonNull
    @Override
    public Request onRequest(@NonNull Request request) {
        // The type set is read from the debug plugin on every call, not cached here.
        if (debugPlugin.logRequestTypes.contains(request.type)) {
            StringBuilder headers = getHeaderString(request);

            // Example: a type 1 request with 512 bytes of data and no headers logs
            // "Segment-Request to '<uri>' [Payload: 512 bytes]. Headers: None".
            Log.i(DebugPlugin.TAG, String.format("%s-Request to '%s' [Payload: %s]. Headers: %s", getRequestTypeString(request.type), request.getUri(), request.getData() == null ? "None" : request.getData().length + " bytes", headers));
        }
        // The request comes back as it was given, so logging never changes what is sent.
        return request;
    }

    @NonNull
    @Override
    public Response onResponse(@NonNull Response response) {
        if (debugPlugin.logResponseTypes.contains(response.type)) {
            StringBuilder headers = getHeaderString(response);
            Log.i(DebugPlugin.TAG, String.format("%s-Response from '%s' [Payload: %s]. Headers: %s", getResponseTypeString(response.type), response.uri, response.getData() == null ? "None" : response.getData().length + " bytes", headers));
        }
        return response;
    }

    /**
     * Types 0, 1, 3 and 4 have names; 2 and any other value give Unknown here, while the request
     * version gives Other.
     */
    private String getResponseTypeString(int type) {
        switch (type) {
            case 0:
                return "Manifest";
            case 1:
                return "Segment";
            case 3:
                return "DRM-Provision";
            case 4:
                return "DRM-License";
            default:
                return "Unknown";
        }
    }

    private String getRequestTypeString(int type) {
        switch (type) {
            case 0:
                return "Manifest";
            case 1:
                return "Segment";
            case 3:
                return "DRM-Provision";
            case 4:
                return "DRM-License";
            default:
                return "Other";
        }
    }

    @NonNull
    private StringBuilder getHeaderString(@NonNull Request request) {
        final StringBuilder headers = new StringBuilder();
        // An empty map gives None, so the header field in the log is never blank.
        if (request.headers.size() == 0) {
            headers.append("None");
        } else {
            int i = 0;
            for (Map.Entry<String, String> h : request.headers.entrySet()) {
                // The counter puts ", " before every entry except the first, giving for example
                // a=1, b=2.
                if (i++ > 0) {
                    headers.append(", ");
                }
                headers.append(h.getKey()).append("=").append(h.getValue());
            }
        }
        return headers;
    }

    @NonNull
    private StringBuilder getHeaderString(@NonNull Response request) {
        final StringBuilder headers = new StringBuilder();
        if (request.headers.size() == 0) {
            headers.append("None");
        } else {
            int i = 0;
            for (Map.Entry<String, List<String>> h : request.headers.entrySet()) {
                if (i++ > 0) {
                    headers.append(", ");
                }
                List<String> value = h.getValue();
                // The value list for one header is joined with ",", while separate headers are
                // split by ", ".
                headers.append(h.getKey()).append("=").append(StringUtils.join(value, ","));
            }
        }
        return headers;
    }
}
