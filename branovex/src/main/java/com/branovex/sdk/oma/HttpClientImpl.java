/*
 * Performs blocking HTTP GET and POST requests and packs each successful reply into a Response
 * holding the body bytes, status code and header map. Both methods read the connect and read
 * timeouts from OmaPlugin on every call, so a timeout changed there applies to the next request,
 * and both send a User-Agent header. When reading the reply fails, they read the error stream and
 * status for logging; GET then throws a DrmTodayException carrying those details, while POST
 * rethrows the original exception. The connection is disconnected in a finally block whether the
 * request succeeds or fails.
 */
package com.branovex.sdk.oma;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.drm.DrmTodayException;
import com.branovex.android.drm.DrmUtils;
import com.branovex.android.network.UserAgent;
import com.branovex.logutils.Log;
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

class HttpClientImpl {
  private static final String TAG = HttpClientImpl.class.getSimpleName();

  /**
   * No request method is set, so HttpURLConnection uses its default of GET.
   */
  public static Response executeGet(String urlString) throws Exception {

    URL url = new URL(urlString);
    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

    urlConnection.setConnectTimeout(OmaPlugin.HTTP_CONNECTION_TIMEOUT_MS);
    urlConnection.setReadTimeout(OmaPlugin.HTTP_READ_TIMEOUT_MS);
    urlConnection.setRequestProperty("User-Agent", new UserAgent().toString());

    try {
      // getInputStream throws IOException for HTTP error statuses as well as for network failures,
      // so server errors also end in the catch block.
      return new Response(IOUtils.toByteArray(urlConnection.getInputStream()),
          urlConnection.getResponseCode(),
          urlConnection.getHeaderFields());
    } catch (IOException err) {
      String errorString = null;
      // -1 means no status could be read, and the log then prints "undefined".
      int responseCode = -1;
      try {
        errorString = IOUtils.toString(new BufferedInputStream(urlConnection.getErrorStream()));
      } catch (IOException parseExp) {
        Log.e(TAG, "Error parsing Drm response body: " + parseExp.getMessage());
      }
      try {
        responseCode = urlConnection.getResponseCode();
      } catch (IOException parseExp) {
        Log.e(TAG, "Error parsing Drm response code: " + parseExp.getMessage());
      }
      Log.e(TAG, "Drm error: " + (responseCode != -1 ? responseCode : "undefined") + ", message: " + errorString);
      // The wrapped HttpExecutorException keeps the status, error body, headers and cause, so
      // callers can inspect the server's reply.
      throw DrmTodayException
          .create(new DrmUtils.HttpExecutorException(responseCode, errorString, urlConnection.getHeaderFields(), err));
    } finally {
      // The body has already been read fully into a byte array, so the returned Response does not
      // depend on the open connection.
      urlConnection.disconnect();
    }
  }

  public static Response executePost(String urlString, byte[] body, Map<String, String> requestProperties)
      throws Exception {

    HttpURLConnection urlConnection = null;
    try {
      urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
      urlConnection.setConnectTimeout(OmaPlugin.HTTP_CONNECTION_TIMEOUT_MS);
      urlConnection.setReadTimeout(OmaPlugin.HTTP_READ_TIMEOUT_MS);
      urlConnection.setRequestMethod("POST");
      // Output is enabled only when there is a body; a null body sends a POST with no content.
      urlConnection.setDoOutput(body != null);
      urlConnection.setDoInput(true);
      urlConnection.setRequestProperty("User-Agent", new UserAgent().toString());
      // These properties are set after User-Agent, so an entry with that key replaces the default
      // value.
      if (requestProperties != null) {
        for (Map.Entry<String, String> requestProperty : requestProperties.entrySet()) {
          urlConnection.setRequestProperty(requestProperty.getKey(), requestProperty.getValue());
        }
      }
      if (body != null) {
        OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
        out.write(body);
        // Closing the buffered stream flushes the body to the connection before the reply is read.
        out.close();
      }
      try {
        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
        return new Response(IOUtils.toByteArray(in), urlConnection.getResponseCode(), urlConnection.getHeaderFields());
      } catch (IOException e) {
        try {
          InputStream error = new BufferedInputStream(urlConnection.getErrorStream());
          Log.e(TAG, "Drm error: " + urlConnection.getResponseCode() + ", message: " + IOUtils.toString(error));
        } catch (IOException parseExp) {
          Log.e(TAG, "Error parsing Drm response: " + parseExp.getMessage());
        }
        // The error body and status are only logged here; the caller gets the unwrapped
        // IOException.
        throw e;
      }
    } finally {
      if (urlConnection != null) {
        urlConnection.disconnect();
      }
    }
  }

  private static class Response {
    public final byte[] body;
    public final int responseCode;
    public final Map<String, List<String>> headerFields;

    /**
     * A null body becomes an empty array, so body is never null.
     */
    Response(@Nullable byte[] body, int responseCode, @NonNull Map<String, List<String>> headerFields) {
      if (body == null) {
        body = new byte[0];
      }
      this.body = body;
      this.responseCode = responseCode;
      this.headerFields = headerFields;
    }

    /**
     * Header names are dropped and each value of a multi-valued header is added on its own.
     */
    public List<String> getAllHeaders() {
      List<String> result = new ArrayList<>();
      for (String key : headerFields.keySet()) {
        result.addAll(headerFields.get(key));
      }
      return result;
    }
  }
}
