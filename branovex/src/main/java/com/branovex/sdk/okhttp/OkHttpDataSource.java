/*
 * The HTTP data source that OkHttpPlugin's builder hands to the SDK: every request goes through
 * the given OkHttpClient. A request carries the source's request properties, then the DataSpec's
 * headers (later ones win), the User-Agent, a Range header for partial specs and
 * "Accept-Encoding: identity" unless the spec allows gzip. Redirects are followed here, at most 20
 * (307/308 not for POST), so each one reaches the redirect listener; for that the given client is
 * derived once without its own redirect following, and the derived client is reported to the
 * client-created listener. A status outside 2xx throws InvalidResponseCodeException, with the
 * error body when PlayerSDK.ENABLE_ERROR_RESPONSE_BODY is set; a content type the predicate
 * rejects throws InvalidContentTypeException. Closing a response that is not read to its end
 * drains it, for at most the configuration's drainConnectionTimeoutMs, so the connection can be
 * reused.
 */
package com.branovex.sdk.okhttp;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.network.NetworkConfiguration;
import com.branovex.logutils.Log;
import com.branovex.media3.common.C;
import com.branovex.media3.datasource.BaseDataSource;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.datasource.HttpDataSource;
import com.branovex.media3.datasource.HttpRedirectListener;
import com.branovex.media3.datasource.TransferListener;
import com.google.common.base.Predicate;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

class OkHttpDataSource extends BaseDataSource implements HttpDataSource {

    private static final String TAG = "OkHttpDataSource";
    /**
     * execute makes at most MAX_REDIRECTS + 1 requests, so 20 redirects can be followed, and a
     * redirect answer to the 21st request is reported to the listener and then ends the loop with
     * an IOException.
     */
    private static final int MAX_REDIRECTS = 20;

    @NonNull
    private final OkHttpClient client;
    @Nullable
    private final String userAgent;
    /**
     * Null accepts every content type; a body without a media type is tested as the empty string.
     */
    @Nullable
    private final Predicate<String> contentTypePredicate;
    @NonNull
    private final NetworkConfiguration networkConfiguration;
    /**
     * Applied first in buildRequest through a case-insensitive map, so a DataSpec header named
     * "accept" replaces a property named "Accept".
     */
    private final RequestProperties requestProperties = new RequestProperties();

    @Nullable
    private HttpRedirectListener redirectListener;
    @Nullable
    private DataSpec dataSpec;
    /**
     * Non-null from a response in open until closeResponse; getUri takes the URL of its request,
     * which is the last one after any redirects, and returns null otherwise.
     */
    @Nullable
    private Response response;
    @Nullable
    private InputStream responseStream;
    /**
     * Set only at the end of a successful open, so close reports transferEnded only for a transfer
     * that reported transferStarted, and only once.
     */
    private boolean opened;
    private int responseCode = -1;
    private Map<String, List<String>> responseHeaders = Collections.emptyMap();
    /**
     * The bytes read may hand out before reporting end of input, or C.LENGTH_UNSET when neither
     * the DataSpec nor the response gives a length.
     */
    private long bytesToRead;
    private long bytesRead;

    OkHttpDataSource(@NonNull OkHttpClient client, @Nullable String userAgent,
                     @Nullable Predicate<String> contentTypePredicate, @Nullable TransferListener listener,
                     @NonNull NetworkConfiguration networkConfiguration,
                     @Nullable OkHttpClientCreatedListener clientCreatedListener) {
        super(true);
        // Shares the given client's connection pool and settings.
        this.client = client.newBuilder().followRedirects(false).followSslRedirects(false).build();
        if (clientCreatedListener != null) {
            clientCreatedListener.onClientCreated(this.client);
        }
        this.userAgent = userAgent;
        this.contentTypePredicate = contentTypePredicate;
        this.networkConfiguration = networkConfiguration;
        if (listener != null) {
            addTransferListener(listener);
        }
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

    @Nullable
    @Override
    public Uri getUri() {
        return response == null ? null : Uri.parse(response.request().url().toString());
    }

    @Override
    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        // State is reset before connecting, so if the request fails getResponseCode gives -1 and
        // getResponseHeaders an empty map.
        this.dataSpec = dataSpec;
        bytesRead = 0;
        bytesToRead = 0;
        responseCode = -1;
        responseHeaders = Collections.emptyMap();
        transferInitializing(dataSpec);

        Response response;
        try {
            response = execute(dataSpec);
        } catch (IOException e) {
            throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri, e, dataSpec,
                    HttpDataSourceException.TYPE_OPEN);
        }
        this.response = response;
        responseCode = response.code();
        // Keyed case-insensitively, so callers find "content-length" whatever case the server
        // used; callers cannot change the map.
        TreeMap<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.putAll(response.headers().toMultimap());
        responseHeaders = Collections.unmodifiableMap(headers);
        ResponseBody body = response.body();

        // isSuccessful covers codes 200 to 299; a POST answered by 307 or 308 with a Location also
        // arrives here, since execute does not follow it.
        if (!response.isSuccessful()) {
            byte[] errorBody = null;
            // The body is read only when the SDK flag asks for it; a failed read leaves errorBody
            // null.
            if (PlayerSDK.ENABLE_ERROR_RESPONSE_BODY && body != null) {
                try {
                    errorBody = body.bytes();
                } catch (IOException ignored) {
                    // Keep the empty body.
                }
            }
            closeResponse();
            throw new InvalidResponseCodeException(responseCode, response.message(), null,
                    responseHeaders, dataSpec, errorBody);
        }

        MediaType mediaType = body != null ? body.contentType() : null;
        String contentType = mediaType != null ? mediaType.toString() : "";
        if (contentTypePredicate != null && !contentTypePredicate.apply(contentType)) {
            closeResponse();
            throw new InvalidContentTypeException(contentType, dataSpec);
        }

        // A 200 answer to a ranged request carries the whole resource: skip up to the position.
        long bytesToSkip = responseCode == 200 && dataSpec.position != 0 ? dataSpec.position : 0;
        // A DataSpec length wins over the response. Example: position 1000, length unset, a 200
        // with Content-Length 5000 skips 1000 and sets bytesToRead to 4000; a 206 with
        // Content-Length 4000 skips nothing and also gives 4000.
        if (dataSpec.length != C.LENGTH_UNSET) {
            bytesToRead = dataSpec.length;
        } else {
            long contentLength = body != null ? body.contentLength() : -1;
            bytesToRead = contentLength != -1 ? contentLength - bytesToSkip : C.LENGTH_UNSET;
        }

        responseStream = body != null ? body.byteStream() : null;
        try {
            // A body shorter than the skip ends in EOFException, turned here into a TYPE_OPEN
            // failure after the response is released.
            skip(bytesToSkip);
        } catch (IOException e) {
            closeResponse();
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
        // Caps the read at what remains. Example: bytesToRead 4000, bytesRead 3900 and length 8192
        // read at most 100 bytes; the next call returns end of input without touching the stream.
        if (bytesToRead != C.LENGTH_UNSET) {
            long remaining = bytesToRead - bytesRead;
            if (remaining == 0) {
                return C.RESULT_END_OF_INPUT;
            }
            length = (int) Math.min(length, remaining);
        }
        InputStream stream = responseStream;
        if (stream == null) {
            return C.RESULT_END_OF_INPUT;
        }
        int read;
        try {
            read = stream.read(buffer, offset, length);
        } catch (IOException e) {
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_READ);
        }
        // A stream that ends before bytesToRead is reached is reported as end of input, not as an
        // error.
        if (read == -1) {
            return C.RESULT_END_OF_INPUT;
        }
        bytesRead += read;
        bytesTransferred(read);
        return read;
    }

    @Override
    public void close() {
        InputStream stream = responseStream;
        // Draining only runs when bytes may remain and the configured timeout is positive; a
        // timeout of 0 closes at once.
        boolean unfinished = bytesToRead == C.LENGTH_UNSET || bytesToRead - bytesRead > 0;
        if (stream != null && unfinished && networkConfiguration.drainConnectionTimeoutMs > 0) {
            drain(stream);
        }
        closeResponse();
        if (opened) {
            opened = false;
            transferEnded();
        }
    }

    private Response execute(DataSpec dataSpec) throws IOException {
        HttpUrl url = HttpUrl.get(dataSpec.uri.toString());
        int httpMethod = dataSpec.httpMethod;
        byte[] body = dataSpec.httpBody;
        for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
            Response response = client.newCall(buildRequest(url, httpMethod, body, dataSpec)).execute();
            int code = response.code();
            String location = response.header("Location");
            // A response is returned as the final one when it has no Location, its code is not 300
            // to 303, 307 or 308, or it is a 307 or 308 to a POST.
            boolean redirect300to303 = code >= 300 && code <= 303;
            boolean redirect307or308 = code == 307 || code == 308;
            if (location == null || !(redirect300to303
                    || (redirect307or308 && httpMethod != DataSpec.HTTP_METHOD_POST))) {
                return response;
            }
            response.close();
            // A relative Location resolves against the current URL; resolve gives null when the
            // result is not an http or https URL.
            HttpUrl next = url.resolve(location);
            if (next == null) {
                throw new IOException("Unsupported redirect: " + location);
            }
            // Codes 300 to 303 turn a POST into a GET without a body; 307 and 308 keep the method
            // and body, and only non-POST requests reach here for them.
            if (redirect300to303 && httpMethod == DataSpec.HTTP_METHOD_POST) {
                httpMethod = DataSpec.HTTP_METHOD_GET;
                body = null;
            }
            HttpRedirectListener listener = redirectListener;
            if (listener != null) {
                listener.onRedirect(code, url.url(), next.url());
            }
            url = next;
        }
        throw new IOException("Too many redirects: " + (MAX_REDIRECTS + 1));
    }

    private Request buildRequest(HttpUrl url, int httpMethod, @Nullable byte[] body, DataSpec dataSpec) {
        Request.Builder builder = new Request.Builder().url(url);
        // Properties go in first and DataSpec headers second, so on a name clash in any letter
        // case the DataSpec value is sent; Range, User-Agent and Accept-Encoding set below replace
        // any header of the same name.
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.putAll(requestProperties.getSnapshot());
        headers.putAll(dataSpec.httpRequestHeaders);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        // Examples: position 1000 with length 500 sends bytes=1000-1499, position 1000 with no
        // length sends bytes=1000-, and position 0 with no length sends no Range.
        if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
            String range = "bytes=" + dataSpec.position + "-";
            if (dataSpec.length != C.LENGTH_UNSET) {
                range += (dataSpec.position + dataSpec.length - 1);
            }
            builder.header("Range", range);
        }
        if (userAgent != null) {
            builder.header("User-Agent", userAgent);
        }
        // Without FLAG_ALLOW_GZIP the server is asked for the unencoded body, so positions and
        // lengths count the bytes of the resource itself.
        if (!dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP)) {
            builder.header("Accept-Encoding", "identity");
        }
        RequestBody requestBody = null;
        // OkHttp's Request.Builder refuses a POST without a body, so a POST with no httpBody sends
        // an empty one; a GET made from a redirected POST sends none.
        if (body != null) {
            requestBody = RequestBody.create(body);
        } else if (httpMethod == DataSpec.HTTP_METHOD_POST) {
            requestBody = RequestBody.create(new byte[0]);
        }
        return builder.method(DataSpec.getStringForHttpMethod(httpMethod), requestBody).build();
    }

    /**
     * Reads and discards in chunks of up to 4096 bytes; skipped bytes reach transfer listeners
     * through bytesTransferred but are not added to bytesRead, which counts only what read
     * returns.
     */
    private void skip(long bytesToSkip) throws IOException {
        byte[] skipBuffer = new byte[4096];
        while (bytesToSkip > 0) {
            int read = responseStream.read(skipBuffer, 0, (int) Math.min(bytesToSkip, skipBuffer.length));
            if (read == -1) {
                throw new java.io.EOFException();
            }
            bytesToSkip -= read;
            bytesTransferred(read);
        }
    }

    /**
     * Reads in 8 KiB chunks to the end; the timeout is checked only after each read returns, so
     * one blocked read can run past it, and on timeout the rest stays unread.
     */
    private void drain(InputStream stream) {
        long startTimeMs = System.currentTimeMillis();
        byte[] draining = new byte[8 * 1024];
        try {
            while (stream.read(draining) != -1) {
                if (System.currentTimeMillis() - startTimeMs > networkConfiguration.drainConnectionTimeoutMs) {
                    Log.i(TAG, "Unable to drain the connection in time. The connection will likely not be reused!");
                    return;
                }
            }
        } catch (IOException e) {
            // Reading the rest failed; the connection may not be reused, but closing goes on.
            Log.e(TAG, "Error while draining closed connection.", e);
        }
    }

    /**
     * Calling it again has no further effect: both fields end null, so later reads report end of
     * input and getUri returns null.
     */
    private void closeResponse() {
        if (response != null) {
            response.close();
            response = null;
        }
        responseStream = null;
    }
}
