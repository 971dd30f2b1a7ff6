/* Stand-in for the media3 fork's DefaultHttpDataSource (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.datasource;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * An HttpDataSource over HttpURLConnection.
 *
 * <p>Requests carry the spec's method and body, the default request properties, this source's
 * request properties and the spec's headers (later ones win), a User-Agent, a Range header for
 * partial specs and "Accept-Encoding: identity" unless the spec allows gzip. Redirects are
 * followed here, at most 20: 300-303 for every method (a POST continues as GET without body),
 * 307/308 for GET and HEAD only; a POST answered with 307/308 fails with
 * InvalidResponseCodeException carrying the Location header. A redirect to another protocol
 * (http/https) is refused unless allowed. Each redirect followed is passed to
 * {@link #onRedirect}, which tells the fork's HttpRedirectListener. A status outside 2xx throws
 * InvalidResponseCodeException with the response headers and, when asked for, the error body.
 * If the server ignores a Range request (200 instead of 206) the skipped bytes are discarded.
 */
public class DefaultHttpDataSource extends BaseDataSource implements HttpDataSource {

    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8 * 1000;
    public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8 * 1000;

    private static final int MAX_REDIRECTS = 20;
    private static final int HTTP_STATUS_TEMPORARY_REDIRECT = 307;
    private static final int HTTP_STATUS_PERMANENT_REDIRECT = 308;
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(?:\\d+|\\*)");

    /** Makes DefaultHttpDataSources. */
    public static final class Factory implements HttpDataSource.Factory {
        private final RequestProperties defaultRequestProperties = new RequestProperties();
        @Nullable private TransferListener transferListener;
        @Nullable private String userAgent;
        private int connectTimeoutMs = DEFAULT_CONNECT_TIMEOUT_MILLIS;
        private int readTimeoutMs = DEFAULT_READ_TIMEOUT_MILLIS;
        private boolean allowCrossProtocolRedirects;
        @Nullable private SSLSocketFactory sslSocketFactory;

        public Factory() {
        }

        @Override
        public Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties) {
            this.defaultRequestProperties.clearAndSet(defaultRequestProperties);
            return this;
        }

        public Factory setUserAgent(@Nullable String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Factory setConnectTimeoutMs(int connectTimeoutMs) {
            this.connectTimeoutMs = connectTimeoutMs;
            return this;
        }

        public Factory setReadTimeoutMs(int readTimeoutMs) {
            this.readTimeoutMs = readTimeoutMs;
            return this;
        }

        public Factory setAllowCrossProtocolRedirects(boolean allowCrossProtocolRedirects) {
            this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
            return this;
        }

        /** Fork addition: the socket factory for https connections (null: the platform's). */
        public Factory setSslSocketFactory(@Nullable SSLSocketFactory sslSocketFactory) {
            this.sslSocketFactory = sslSocketFactory;
            return this;
        }

        public Factory setTransferListener(@Nullable TransferListener transferListener) {
            this.transferListener = transferListener;
            return this;
        }

        @Override
        public DefaultHttpDataSource createDataSource() {
            DefaultHttpDataSource dataSource = new DefaultHttpDataSource(userAgent, connectTimeoutMs,
                    readTimeoutMs, allowCrossProtocolRedirects, defaultRequestProperties,
                    sslSocketFactory);
            if (transferListener != null) {
                dataSource.addTransferListener(transferListener);
            }
            return dataSource;
        }
    }

    @Nullable private final String userAgent;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;
    @Nullable private final RequestProperties defaultRequestProperties;
    @Nullable private final SSLSocketFactory sslSocketFactory;
    private final RequestProperties requestProperties = new RequestProperties();

    @Nullable private HttpRedirectListener redirectListener;
    @Nullable private DataSpec dataSpec;
    @Nullable private HttpURLConnection connection;
    @Nullable private InputStream inputStream;
    private boolean opened;
    private int responseCode = -1;
    private Map<String, List<String>> responseHeaders = Collections.emptyMap();
    private long bytesToRead;
    private long bytesRead;

    public DefaultHttpDataSource(@Nullable String userAgent, int connectTimeoutMillis,
            int readTimeoutMillis, boolean allowCrossProtocolRedirects,
            @Nullable RequestProperties defaultRequestProperties,
            @Nullable SSLSocketFactory sslSocketFactory) {
        super(/* isNetwork= */ true);
        this.userAgent = userAgent;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
        this.defaultRequestProperties = defaultRequestProperties;
        this.sslSocketFactory = sslSocketFactory;
    }

    @Override
    public void setRequestProperty(String name, String value) {
        requestProperties.set(name, value);
    }

    @Override
    public void clearRequestProperty(String name) {
        requestProperties.remove(name);
    }

    @Override
    public void clearAllRequestProperties() {
        requestProperties.clear();
    }

    @Override
    public void setRedirectListener(@Nullable HttpRedirectListener listener) {
        this.redirectListener = listener;
    }

    @Override
    @Nullable
    public Uri getUri() {
        return connection == null ? null : Uri.parse(connection.getURL().toString());
    }

    @Override
    public int getResponseCode() {
        return responseCode;
    }

    /** Headers of the last response (keys case-insensitive); empty before a response. */
    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        return open(dataSpec, false);
    }

    /**
     * Opens the source. With {@code readErrorResponseBody} the body of a non-2xx response is read
     * into the InvalidResponseCodeException; otherwise the exception carries an empty body.
     */
    public long open(DataSpec dataSpec, boolean readErrorResponseBody) throws HttpDataSourceException {
        this.dataSpec = dataSpec;
        this.bytesRead = 0;
        this.bytesToRead = 0;
        this.responseCode = -1;
        this.responseHeaders = Collections.emptyMap();
        transferInitializing(dataSpec);

        HttpURLConnection connection;
        try {
            connection = makeConnection(dataSpec);
            this.connection = connection;
            responseCode = connection.getResponseCode();
            responseHeaders = copyHeaders(connection.getHeaderFields());
        } catch (HttpDataSourceException e) {
            closeConnectionQuietly();
            throw e;
        } catch (IOException e) {
            closeConnectionQuietly();
            throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri, e, dataSpec,
                    HttpDataSourceException.TYPE_OPEN);
        }

        String responseMessage = null;
        try {
            responseMessage = connection.getResponseMessage();
        } catch (IOException ignored) {
            // The message is informative only.
        }

        if (responseCode < 200 || responseCode > 299) {
            byte[] errorBody = new byte[0];
            if (readErrorResponseBody) {
                InputStream errorStream = connection.getErrorStream();
                if (errorStream != null) {
                    try {
                        errorBody = readAll(errorStream);
                    } catch (IOException ignored) {
                        // Keep the empty body.
                    }
                }
            }
            Map<String, List<String>> headers = responseHeaders;
            closeConnectionQuietly();
            throw new InvalidResponseCodeException(responseCode, responseMessage, null, headers,
                    dataSpec, errorBody);
        }

        // A 200 answer to a ranged request carries the whole resource: skip up to the position.
        long bytesToSkip = responseCode == 200 && dataSpec.position != 0 ? dataSpec.position : 0;

        boolean isCompressed = "gzip".equalsIgnoreCase(connection.getHeaderField("Content-Encoding"));
        if (!isCompressed) {
            if (dataSpec.length != C.LENGTH_UNSET) {
                bytesToRead = dataSpec.length;
            } else {
                long contentLength = getContentLength(connection.getHeaderField("Content-Length"),
                        connection.getHeaderField("Content-Range"));
                bytesToRead = contentLength != C.LENGTH_UNSET ? contentLength - bytesToSkip
                        : C.LENGTH_UNSET;
            }
        } else {
            bytesToRead = dataSpec.length;
        }

        try {
            inputStream = connection.getInputStream();
            if (isCompressed) {
                inputStream = new java.util.zip.GZIPInputStream(inputStream);
            }
            skipFully(bytesToSkip);
        } catch (IOException e) {
            closeConnectionQuietly();
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }

        opened = true;
        transferStarted(dataSpec);
        return bytesToRead;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
        if (length == 0) {
            return 0;
        }
        if (bytesToRead != C.LENGTH_UNSET) {
            long remaining = bytesToRead - bytesRead;
            if (remaining == 0) {
                return C.RESULT_END_OF_INPUT;
            }
            length = (int) Math.min(length, remaining);
        }
        InputStream stream = inputStream;
        if (stream == null) {
            return C.RESULT_END_OF_INPUT;
        }
        int read;
        try {
            read = stream.read(buffer, offset, length);
        } catch (IOException e) {
            throw new HttpDataSourceException(e, dataSpec != null ? dataSpec : new DataSpec(Uri.EMPTY),
                    HttpDataSourceException.TYPE_READ);
        }
        if (read == -1) {
            return C.RESULT_END_OF_INPUT;
        }
        bytesRead += read;
        bytesTransferred(read);
        return read;
    }

    @Override
    public void close() throws HttpDataSourceException {
        try {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    throw new HttpDataSourceException(e,
                            dataSpec != null ? dataSpec : new DataSpec(Uri.EMPTY),
                            HttpDataSourceException.TYPE_CLOSE);
                }
            }
        } finally {
            inputStream = null;
            closeConnectionQuietly();
            if (opened) {
                opened = false;
                transferEnded();
            }
        }
    }

    /** The current connection, or null when not open. */
    @Nullable
    protected final HttpURLConnection getConnection() {
        return connection;
    }

    /** Bytes still to be read, or C.LENGTH_UNSET when the length is unknown. */
    protected final long bytesRemaining() {
        return bytesToRead == C.LENGTH_UNSET ? bytesToRead : bytesToRead - bytesRead;
    }

    /** Bytes read since open. */
    protected final long bytesRead() {
        return bytesRead;
    }

    /** Called for each redirect followed; tells the redirect listener, if any. */
    protected void onRedirect(int httpCode, URL from, URL to) {
        HttpRedirectListener listener = redirectListener;
        if (listener != null) {
            listener.onRedirect(httpCode, from, to);
        }
    }

    // Internals.

    private HttpURLConnection makeConnection(DataSpec dataSpec) throws IOException {
        URL url = new URL(dataSpec.uri.toString());
        int httpMethod = dataSpec.httpMethod;
        byte[] body = dataSpec.httpBody;
        long position = dataSpec.position;
        long length = dataSpec.length;
        boolean allowGzip = dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP);

        for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
            HttpURLConnection connection = connect(url, httpMethod, body, position, length, allowGzip,
                    dataSpec.httpRequestHeaders);
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            boolean redirect300to303 = code == HttpURLConnection.HTTP_MULT_CHOICE
                    || code == HttpURLConnection.HTTP_MOVED_PERM
                    || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER;
            boolean redirect307or308 = code == HTTP_STATUS_TEMPORARY_REDIRECT
                    || code == HTTP_STATUS_PERMANENT_REDIRECT;
            boolean follow = location != null && (redirect300to303
                    || (redirect307or308 && httpMethod != DataSpec.HTTP_METHOD_POST));
            if (!follow) {
                return connection;
            }
            connection.disconnect();
            URL next = handleRedirect(url, location, dataSpec);
            if (redirect300to303 && httpMethod == DataSpec.HTTP_METHOD_POST) {
                httpMethod = DataSpec.HTTP_METHOD_GET;
                body = null;
            }
            onRedirect(code, url, next);
            url = next;
        }
        throw new HttpDataSourceException("Too many redirects: " + (MAX_REDIRECTS + 1),
                new java.net.NoRouteToHostException("Too many redirects"), dataSpec,
                HttpDataSourceException.TYPE_OPEN);
    }

    private HttpURLConnection connect(URL url, int httpMethod, @Nullable byte[] body, long position,
            long length, boolean allowGzip, Map<String, String> specHeaders) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (connection instanceof HttpsURLConnection && sslSocketFactory != null) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
        }
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);

        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (defaultRequestProperties != null) {
            headers.putAll(defaultRequestProperties.getSnapshot());
        }
        headers.putAll(requestProperties.getSnapshot());
        headers.putAll(specHeaders);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (position != 0 || length != C.LENGTH_UNSET) {
            String range = "bytes=" + position + "-";
            if (length != C.LENGTH_UNSET) {
                range += (position + length - 1);
            }
            connection.setRequestProperty("Range", range);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        connection.setRequestProperty("Accept-Encoding", allowGzip ? "gzip" : "identity");
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(DataSpec.getStringForHttpMethod(httpMethod));
        connection.setDoOutput(body != null);
        if (body != null) {
            connection.setFixedLengthStreamingMode(body.length);
            connection.connect();
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        } else {
            connection.connect();
        }
        return connection;
    }

    private URL handleRedirect(URL originalUrl, @Nullable String location, DataSpec dataSpec)
            throws HttpDataSourceException {
        if (location == null) {
            throw new HttpDataSourceException("Null location redirect", dataSpec,
                    HttpDataSourceException.TYPE_OPEN);
        }
        URL url;
        try {
            url = new URL(originalUrl, location);
        } catch (java.net.MalformedURLException e) {
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        String protocol = url.getProtocol();
        if (!"https".equals(protocol) && !"http".equals(protocol)) {
            throw new HttpDataSourceException("Unsupported protocol redirect: " + protocol, dataSpec,
                    HttpDataSourceException.TYPE_OPEN);
        }
        if (!allowCrossProtocolRedirects && !protocol.equals(originalUrl.getProtocol())) {
            throw new HttpDataSourceException("Disallowed cross-protocol redirect ("
                    + originalUrl.getProtocol() + " to " + protocol + ")", dataSpec,
                    HttpDataSourceException.TYPE_OPEN);
        }
        return url;
    }

    /** Content length from Content-Length and/or Content-Range; C.LENGTH_UNSET if unknown. */
    private static long getContentLength(@Nullable String contentLength, @Nullable String contentRange) {
        long length = C.LENGTH_UNSET;
        if (contentLength != null && !contentLength.isEmpty()) {
            try {
                length = Long.parseLong(contentLength.trim());
            } catch (NumberFormatException ignored) {
                // Unknown.
            }
        }
        if (contentRange != null && !contentRange.isEmpty()) {
            Matcher matcher = CONTENT_RANGE.matcher(contentRange.trim());
            if (matcher.matches()) {
                long rangeLength = Long.parseLong(matcher.group(2)) - Long.parseLong(matcher.group(1)) + 1;
                if (length < 0) {
                    length = rangeLength;
                } else if (length != rangeLength) {
                    length = Math.max(length, rangeLength);
                }
            }
        }
        return length;
    }

    private static Map<String, List<String>> copyHeaders(Map<String, List<String>> headers) {
        TreeMap<String, List<String>> copy = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (entry.getKey() != null) {
                copy.put(entry.getKey(), entry.getValue());
            }
        }
        return Collections.unmodifiableMap(copy);
    }

    private void skipFully(long bytesToSkip) throws IOException {
        if (bytesToSkip == 0) {
            return;
        }
        byte[] skipBuffer = new byte[4096];
        while (bytesToSkip > 0) {
            int read = inputStream.read(skipBuffer, 0, (int) Math.min(bytesToSkip, skipBuffer.length));
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException();
            }
            if (read == -1) {
                throw new java.io.EOFException();
            }
            bytesToSkip -= read;
            bytesTransferred(read);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private void closeConnectionQuietly() {
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception ignored) {
                // Nothing to do.
            }
            connection = null;
        }
    }
}
