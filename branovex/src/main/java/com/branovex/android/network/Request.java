/*
 * An outgoing request as request modifiers see it: its type (0 manifest, 1 segment, 3 DRM
 * provisioning, 4 DRM licence, ...), its URI, its headers and, for POST requests such as licence
 * requests, its body. Modifiers may change the URI, headers and body in place or return a new
 * Request; the caller sends what the last modifier returned. The tag carries the owner of the
 * request (for example the PlayerConfig or the source's tag) to the modifiers.
 */
package com.branovex.android.network;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class Request {

    /**
     * The request type.
     */
    public final int type;

    /**
     * The request headers. Never null; changes made to this map are sent.
     */
    @NonNull
    public final Map<String, String> headers;

    @NonNull
    private Uri uri;

    @Nullable
    private byte[] data;

    @Nullable
    private Object tag;

    public Request(int type, @NonNull Uri uri, @Nullable Map<String, String> headers) {
        this(type, uri, headers, null);
    }

    /**
     * The given headers are copied into a new mutable map; null gives an empty one.
     */
    public Request(int type, @NonNull Uri uri, @Nullable Map<String, String> headers, @Nullable byte[] data) {
        this.type = type;
        this.uri = uri;
        this.headers = headers == null ? new HashMap<>() : new HashMap<>(headers);
        this.data = data;
    }

    @NonNull
    public Uri getUri() {
        return uri;
    }

    public void setUri(@NonNull Uri uri) {
        this.uri = uri;
    }

    /**
     * @return the request body, or null for requests without one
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
