/*
 * Sends HTTP requests through HttpURLConnection and returns the body, headers and status code in a
 * Response holder. executeGet and executePost both set the User-Agent from UserAgent and take
 * their timeouts from OmaPlugin's static fields, so changing those fields affects the next
 * request. When the success stream fails, each method reads the error stream, logs the status and
 * body, and rethrows. Only executeGet turns a recognised server error into an IOException wrapping
 * a DrmTodayException. Each connection is disconnected in a finally block.
 */
package com.branovex.sdk.oma;

import android.util.Log;

import com.branovex.android.drm.DrmTodayException;
import com.branovex.android.network.UserAgent;
import com.branovex.utils.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
class HttpClientImpl {

    private static final String TAG = HttpClientImpl.class.getSimpleName();

    /**
     * The body is read before the status code because getInputStream is what throws an IOException
     * for an HTTP error status, which sends control to the error branch instead of returning a
     * Response.
     */
    public static Response executeGet(String url) throws IOException {
        URL urlInstance = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) urlInstance.openConnection();
        connection.setConnectTimeout(OmaPlugin.HTTP_CONNECTION_TIMEOUT_MS);
        connection.setReadTimeout(OmaPlugin.HTTP_CONNECTION_TIMEOUT_MS);

        final Response response = new Response();
        connection.setRequestProperty("User-Agent", new UserAgent().toString());
        try {
            response.body = IOUtils.toByteArray(connection.getInputStream());
            response.responseCode = connection.getResponseCode();
            response.headerFields = connection.getHeaderFields();
        } catch (IOException e) {
            IOException err = e;
            final InputStream errorStream = connection.getErrorStream();
            // With no error stream there is no server reply to inspect, as with a connect timeout,
            // so the original exception propagates unchanged.
            if (errorStream == null) {
                throw e;
            }
            final String body = IOUtils.toString(new BufferedInputStream(errorStream));
            final Map<String, List<String>> headers = connection.getHeaderFields();
            final int responseCode = connection.getResponseCode();
            // A null result means the status and body were not recognised, so err stays the
            // original exception; callers get a DrmTodayException cause only for recognised
            // failures.
            final DrmTodayException drmTodayException = DrmTodayException.create(responseCode, body, headers);
            if (drmTodayException != null) {
                // Throw improved error
                err = new IOException(drmTodayException);
            }
            Log.e(TAG, "Drm error: " + connection.getResponseCode() + ", message: " + body);
            throw err;
        } finally {
            connection.disconnect();
        }
        return response;
    }

    public static Response executePost(String url, byte[] data, Map<String, String> requestProperties) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(OmaPlugin.HTTP_CONNECTION_TIMEOUT_MS);
            connection.setReadTimeout(OmaPlugin.HTTP_CONNECTION_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            // Output is enabled only when there is a body, so a null data argument sends a POST
            // with no payload.
            connection.setDoOutput(data != null);
            connection.setDoInput(true);
            connection.setRequestProperty("User-Agent", new UserAgent().toString());
            // These are applied after the default User-Agent, and setRequestProperty overwrites an
            // existing value, so an entry with that key replaces the default.
            if (requestProperties != null) {
                for (Map.Entry<String, String> requestProperty : requestProperties.entrySet()) {
                    connection.setRequestProperty(requestProperty.getKey(), requestProperty.getValue());
                }
            }
            if (data != null) {
                final OutputStream out = new BufferedOutputStream(connection.getOutputStream());
                out.write(data);
                // Closing the buffered stream flushes the payload before the response is
                // requested.
                out.close();
            }
            try {
                final InputStream in = new BufferedInputStream(connection.getInputStream());
                final Response response = new Response();
                response.body = IOUtils.toByteArray(in);
                response.headerFields = connection.getHeaderFields();
                response.responseCode = connection.getResponseCode();
                return response;
            } catch (IOException e) {
                final InputStream errorStream = connection.getErrorStream();
                if (errorStream == null) {
                    throw e;
                }
                final InputStream error = new BufferedInputStream(errorStream);
                Log.e(TAG, "Drm error: " + connection.getResponseCode() + ", message: " + IOUtils.toString(error));
                // The error body is only logged here; unlike executeGet, the caller receives the
                // original exception with no DrmTodayException cause.
                throw e;
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static class Response {
        public byte[] body;
        public Map<String, List<String>> headerFields;
        public int responseCode;


        /**
         * Flattens every header's values into one list and drops the keys. HttpURLConnection files
         * the status line under a null key, so a line such as "HTTP/1.1 200 OK" is included.
         */
        public List<String> getAllHeaders() {
            final List<String> list = new ArrayList<>();
            for (String key : headerFields.keySet()) {
                list.addAll(headerFields.get(key));
            }
            return list;
        }
    }

}
