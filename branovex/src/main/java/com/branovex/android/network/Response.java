/*
 * A received response as response modifiers see it: its type, the URI it came from, its headers,
 * its HTTP status code and, where the caller has read it (for example a licence response), its
 * body. A modifier may replace the body; the caller uses the data of the response the last
 * modifier returned.
 */
package com.branovex.android.network;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Response {

    /**
     * The type of the request this response answers.
     */
    public final int type;

    @NonNull
    public final Uri uri;

    /**
     * The response headers. Never null.
     */
    @NonNull
    public final Map<String, List<String>> headers;

    /**
     * The HTTP status code, or -1 when unknown.
     */
    public final int code;

    @Nullable
    private byte[] data;

    @Nullable
    private Object tag;

    public Response(int type, @NonNull Uri uri, @Nullable Map<String, List<String>> headers, int code, @Nullable byte[] data) {
        this.type = type;
        this.uri = uri;
        this.headers = headers == null ? new HashMap<>() : headers;
        this.code = code;
        this.data = data;
    }

    /**
     * @return the response body, or null if it was not read
     */
    @Nullable
    public byte[] getData() {
        return data;
    }

    public void setData(@Nullable byte[] data) {
        this.data = data;
    }

    @Nullable
    public Object getTag() {
        return tag;
    }

    public void setTag(@Nullable Object tag) {
        this.tag = tag;
    }
}
