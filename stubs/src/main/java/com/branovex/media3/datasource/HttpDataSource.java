/* Stand-in for the media3 fork's HttpDataSource (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.datasource;

import androidx.annotation.Nullable;


import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A DataSource reading over HTTP, with request properties (headers) set on the source and, as a
 * fork addition, a listener for the redirects it follows.
 */
public interface HttpDataSource extends DataSource {

    /** Makes HttpDataSources. */
    interface Factory extends DataSource.Factory {
        @Override
        HttpDataSource createDataSource();

        /** Request properties that every source made from now on starts with. */
        Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties);
    }

    /** A thread-safe set of request properties with an immutable snapshot view. */
    final class RequestProperties {
        private final Map<String, String> requestProperties = new HashMap<>();
        @Nullable
        private Map<String, String> snapshot;

        public synchronized void set(String name, String value) {
            snapshot = null;
            requestProperties.put(name, value);
        }

        public synchronized void set(Map<String, String> properties) {
            snapshot = null;
            requestProperties.putAll(properties);
        }

        public synchronized void clearAndSet(Map<String, String> properties) {
            snapshot = null;
            requestProperties.clear();
            requestProperties.putAll(properties);
        }

        public synchronized void remove(String name) {
            snapshot = null;
            requestProperties.remove(name);
        }

        public synchronized void clear() {
            snapshot = null;
            requestProperties.clear();
        }

        public synchronized Map<String, String> getSnapshot() {
            if (snapshot == null) {
                snapshot = Collections.unmodifiableMap(new HashMap<>(requestProperties));
            }
            return snapshot;
        }
    }

    /** An I/O problem while opening, reading or closing an HTTP source. */
    class HttpDataSourceException extends IOException {

        public static final int TYPE_OPEN = 1;
        public static final int TYPE_READ = 2;
        public static final int TYPE_CLOSE = 3;

        /** One of TYPE_OPEN, TYPE_READ, TYPE_CLOSE. */
        public final int type;
        public final DataSpec dataSpec;

        public HttpDataSourceException(DataSpec dataSpec, int type) {
            this((String) null, null, dataSpec, type);
        }

        public HttpDataSourceException(@Nullable String message, DataSpec dataSpec, int type) {
            this(message, null, dataSpec, type);
        }

        public HttpDataSourceException(@Nullable IOException cause, DataSpec dataSpec, int type) {
            this(null, cause, dataSpec, type);
        }

        public HttpDataSourceException(@Nullable String message, @Nullable IOException cause,
                DataSpec dataSpec, int type) {
            super(message, cause);
            this.dataSpec = dataSpec;
            this.type = type;
        }
    }

    /** The server answered with a content type that was not accepted. */
    final class InvalidContentTypeException extends HttpDataSourceException {

        public final String contentType;

        public InvalidContentTypeException(String contentType, DataSpec dataSpec) {
            super("Invalid content type: " + contentType, dataSpec, TYPE_OPEN);
            this.contentType = contentType;
        }
    }

    /** The server answered with a status outside 2xx (or a redirect that was not followed). */
    final class InvalidResponseCodeException extends HttpDataSourceException {

        public final int responseCode;
        @Nullable
        public final String responseMessage;
        public final Map<String, List<String>> headerFields;
        /** The body of the error response (empty unless the source was asked to read it). */
        public final byte[] responseBody;

        public InvalidResponseCodeException(int responseCode, @Nullable String responseMessage,
                @Nullable IOException cause, Map<String, List<String>> headerFields,
                DataSpec dataSpec, @Nullable byte[] responseBody) {
            super("Response code: " + responseCode, cause, dataSpec, TYPE_OPEN);
            this.responseCode = responseCode;
            this.responseMessage = responseMessage;
            this.headerFields = headerFields;
            this.responseBody = responseBody != null ? responseBody : new byte[0];
        }
    }

    @Override
    long open(DataSpec dataSpec) throws HttpDataSourceException;

    @Override
    void close() throws HttpDataSourceException;

    @Override
    int read(byte[] buffer, int offset, int length) throws HttpDataSourceException;

    void setRequestProperty(String name, String value);

    void clearRequestProperty(String name);

    void clearAllRequestProperties();

    @Override
    int getResponseCode();

    @Override
    Map<String, List<String>> getResponseHeaders();

    /** Fork addition: reports the redirects this source follows. */
    void setRedirectListener(@Nullable HttpRedirectListener listener);
}
