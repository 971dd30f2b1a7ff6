/*
 * A failed DRMtoday licence or provisioning request. The error code says what failed:
 * 0 general error, 1 invalid request, 2 not authorised, 3 licence key not found, 4 licence could
 * not be acquired (no usable server answer), 5 provisioning or certificate chain error.
 * create() builds one from an HTTP error answer of the licence server, keeping the response
 * body and the server's trace id (response header x-dt-trace-id) for support.
 */
package com.branovex.android.drm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

public class DrmTodayException extends DrmException {

    private static final String TRACE_ID_HEADER = "x-dt-trace-id";

    /**
     * Extra text, e.g. the message of the licence server; may be null.
     */
    @Nullable
    private final String details;
    @Nullable
    private final String traceId;

    public DrmTodayException(@Nullable String message, int errorCode) {
        this(message, errorCode, null, null, null);
    }

    public DrmTodayException(@Nullable String message, int errorCode, @Nullable Throwable cause) {
        this(message, errorCode, cause, null, null);
    }

    public DrmTodayException(@Nullable String message, int errorCode, @Nullable String details) {
        this(message, errorCode, null, details, null);
    }

    private DrmTodayException(@Nullable String message, int errorCode, @Nullable Throwable cause,
                              @Nullable String details, @Nullable String traceId) {
        super(message, errorCode, cause);
        this.details = details;
        this.traceId = traceId;
    }

    /**
     * Maps an HTTP error answer of the licence server: 400 becomes code 1, 401 and 403 code 2,
     * 404 code 3 and anything else code 4.
     */
    @NonNull
    public static DrmTodayException create(int responseCode, @Nullable String responseBody,
                                           @Nullable Map<String, List<String>> responseHeaders) {
        return create(responseCode, responseBody, responseHeaders, null);
    }

    @NonNull
    public static DrmTodayException create(@NonNull DrmUtils.HttpExecutorException e) {
        return create(e.responseCode, e.responseBody, e.responseHeaders, e);
    }

    @NonNull
    private static DrmTodayException create(int responseCode, @Nullable String responseBody,
                                            @Nullable Map<String, List<String>> responseHeaders,
                                            @Nullable Throwable cause) {
        final int errorCode;
        final String message;
        switch (responseCode) {
            case 400:
                errorCode = 1;
                message = "Invalid request send to DRMtoday";
                break;
            case 401:
            case 403:
                errorCode = 2;
                message = "The license request could not be authorized";
                break;
            case 404:
                errorCode = 3;
                message = "License Key not found";
                break;
            default:
                errorCode = 4;
                message = "Unable to acquire license (HTTP " + responseCode + ")";
                break;
        }
        String details = responseBody != null && !responseBody.isEmpty() ? responseBody : null;
        return new DrmTodayException(message, errorCode, cause, details,
                getHeader(responseHeaders, TRACE_ID_HEADER));
    }

    @Nullable
    private static String getHeader(@Nullable Map<String, List<String>> headers, @NonNull String name) {
        if (headers == null) {
            return null;
        }
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey()) && entry.getValue() != null && !entry.getValue().isEmpty()) {
                return entry.getValue().get(0);
            }
        }
        return null;
    }

    /**
     * @return the message, followed by the details when there are any
     */
    @Override
    public String getMessage() {
        String message = super.getMessage();
        return details == null ? message : message + ": " + details;
    }

    /**
     * @return the trace id the licence server sent with its answer, or null
     */
    @Nullable
    public String getTraceId() {
        return traceId;
    }
}
