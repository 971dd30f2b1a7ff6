/* Stand-in for the media3 fork's DataSpec (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.datasource;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Describes a region of data to read: URI, byte range, HTTP method, body and headers. The fork
 * lets a rewritten spec remember the spec it was made from (original data spec).
 */
public final class DataSpec {

    public static final int FLAG_ALLOW_GZIP = 1;
    public static final int FLAG_DONT_CACHE_IF_LENGTH_UNKNOWN = 1 << 1;
    public static final int FLAG_ALLOW_CACHE_FRAGMENTATION = 1 << 2;
    public static final int FLAG_MIGHT_NOT_USE_FULL_NETWORK_SPEED = 1 << 3;

    public static final int HTTP_METHOD_GET = 1;
    public static final int HTTP_METHOD_POST = 2;
    public static final int HTTP_METHOD_HEAD = 3;

    /** Builds DataSpecs; the URI must be set. */
    public static final class Builder {
        @Nullable private Uri uri;
        private long uriPositionOffset;
        private int httpMethod = HTTP_METHOD_GET;
        @Nullable private byte[] httpBody;
        private Map<String, String> httpRequestHeaders = Collections.emptyMap();
        private long position;
        private long length = C.LENGTH_UNSET;
        @Nullable private String key;
        private int flags;
        @Nullable private Object customData;

        public Builder() {
        }

        private Builder(DataSpec spec) {
            uri = spec.uri;
            uriPositionOffset = spec.uriPositionOffset;
            httpMethod = spec.httpMethod;
            httpBody = spec.httpBody;
            httpRequestHeaders = spec.httpRequestHeaders;
            position = spec.position;
            length = spec.length;
            key = spec.key;
            flags = spec.flags;
            customData = spec.customData;
        }

        public Builder setUri(String uriString) {
            this.uri = Uri.parse(uriString);
            return this;
        }

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setUriPositionOffset(long uriPositionOffset) {
            this.uriPositionOffset = uriPositionOffset;
            return this;
        }

        public Builder setHttpMethod(int httpMethod) {
            this.httpMethod = httpMethod;
            return this;
        }

        public Builder setHttpBody(@Nullable byte[] httpBody) {
            this.httpBody = httpBody;
            return this;
        }

        public Builder setHttpRequestHeaders(Map<String, String> httpRequestHeaders) {
            this.httpRequestHeaders = httpRequestHeaders;
            return this;
        }

        public Builder setPosition(long position) {
            this.position = position;
            return this;
        }

        public Builder setLength(long length) {
            this.length = length;
            return this;
        }

        public Builder setKey(@Nullable String key) {
            this.key = key;
            return this;
        }

        public Builder setFlags(int flags) {
            this.flags = flags;
            return this;
        }

        public Builder setCustomData(@Nullable Object customData) {
            this.customData = customData;
            return this;
        }

        public DataSpec build() {
            if (uri == null) {
                throw new IllegalStateException("The uri must be set.");
            }
            return new DataSpec(uri, uriPositionOffset, httpMethod, httpBody, httpRequestHeaders,
                    position, length, key, flags, customData);
        }
    }

    public final Uri uri;
    /** Offset of the data in the resource at uri that position 0 of this spec refers to. */
    public final long uriPositionOffset;
    public final int httpMethod;
    @Nullable public final byte[] httpBody;
    public final Map<String, String> httpRequestHeaders;
    /** uriPositionOffset + position: where in the resource reading starts. */
    public final long absoluteStreamPosition;
    public final long position;
    /** Bytes to read, or C.LENGTH_UNSET for "to the end". */
    public final long length;
    @Nullable public final String key;
    public final int flags;
    @Nullable public final Object customData;

    @Nullable
    private DataSpec originalDataSpec;

    public DataSpec(Uri uri) {
        this(uri, 0, C.LENGTH_UNSET);
    }

    public DataSpec(Uri uri, long position, long length) {
        this(uri, 0, HTTP_METHOD_GET, null, Collections.emptyMap(), position, length, null, 0, null);
    }

    /** Old form: start (absolute) and length in the resource, with a cache key. */
    public DataSpec(Uri uri, long absoluteStreamPosition, long length, @Nullable String key) {
        this(uri, 0, HTTP_METHOD_GET, null, Collections.emptyMap(), absoluteStreamPosition, length,
                key, 0, null);
    }

    /** Old form: a POST body (GET when null), absolute and relative positions, length, key, flags. */
    public DataSpec(Uri uri, @Nullable byte[] httpBody, long absoluteStreamPosition, long position,
            long length, @Nullable String key, int flags) {
        this(uri, absoluteStreamPosition - position, httpBody != null ? HTTP_METHOD_POST : HTTP_METHOD_GET,
                httpBody, Collections.emptyMap(), position, length, key, flags, null);
    }

    private DataSpec(Uri uri, long uriPositionOffset, int httpMethod, @Nullable byte[] httpBody,
            Map<String, String> httpRequestHeaders, long position, long length, @Nullable String key,
            int flags, @Nullable Object customData) {
        if (uriPositionOffset + position < 0 || position < 0 || (length <= 0 && length != C.LENGTH_UNSET)) {
            throw new IllegalArgumentException("Invalid range: offset " + uriPositionOffset
                    + ", position " + position + ", length " + length);
        }
        this.uri = uri;
        this.uriPositionOffset = uriPositionOffset;
        this.httpMethod = httpMethod;
        this.httpBody = httpBody != null && httpBody.length != 0 ? httpBody : null;
        this.httpRequestHeaders = Collections.unmodifiableMap(new HashMap<>(httpRequestHeaders));
        this.position = position;
        this.absoluteStreamPosition = uriPositionOffset + position;
        this.length = length;
        this.key = key;
        this.flags = flags;
        this.customData = customData;
    }

    public boolean isFlagSet(int flag) {
        return (flags & flag) == flag;
    }

    public String getHttpMethodString() {
        return getStringForHttpMethod(httpMethod);
    }

    public static String getStringForHttpMethod(int httpMethod) {
        switch (httpMethod) {
            case HTTP_METHOD_POST:
                return "POST";
            case HTTP_METHOD_HEAD:
                return "HEAD";
            case HTTP_METHOD_GET:
            default:
                return "GET";
        }
    }

    public Builder buildUpon() {
        return new Builder(this);
    }

    /** The part of this spec from {@code offset} on. */
    public DataSpec subrange(long offset) {
        return subrange(offset, length == C.LENGTH_UNSET ? C.LENGTH_UNSET : length - offset);
    }

    public DataSpec subrange(long offset, long length) {
        if (offset == 0 && this.length == length) {
            return this;
        }
        return buildUpon().setPosition(position + offset).setLength(length).build();
    }

    public DataSpec withUri(Uri uri) {
        return buildUpon().setUri(uri).build();
    }

    public DataSpec withRequestHeaders(Map<String, String> httpRequestHeaders) {
        return buildUpon().setHttpRequestHeaders(httpRequestHeaders).build();
    }

    /** A copy whose headers are these plus the given ones (the given ones win). */
    public DataSpec withAdditionalHeaders(Map<String, String> additionalHttpRequestHeaders) {
        Map<String, String> headers = new HashMap<>(httpRequestHeaders);
        headers.putAll(additionalHttpRequestHeaders);
        return withRequestHeaders(headers);
    }

    /** The spec this one was rewritten from, if it was recorded. */
    @Nullable
    public DataSpec getOriginalDataSpec() {
        return originalDataSpec;
    }

    public void setOriginalDataSpec(@Nullable DataSpec originalDataSpec) {
        this.originalDataSpec = originalDataSpec;
    }

    @Override
    public String toString() {
        return "DataSpec[" + getHttpMethodString() + " " + uri + ", " + position + ", " + length
                + ", " + key + ", " + flags + "]";
    }
}
