/*
 * Serves media requests over HTTP by extending DefaultHttpDataSource, adding the configured query
 * parameters to every request URI, the first one and each redirected one. Connect and read
 * timeouts come from NetworkConfiguration for the given request type. open tags the thread for
 * TrafficStats and follows 307 and 308 responses itself for up to 20 hops. close reads any unread
 * response bytes, within a time limit, before handing off to the superclass.
 */
package com.branovex.android.network;

import android.net.TrafficStats;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.logutils.Log;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.datasource.DefaultHttpDataSource;
import com.branovex.media3.datasource.HttpDataSource;
import com.branovex.media3.datasource.TransferListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

class CustomHttpDataSource extends DefaultHttpDataSource {
    private final static String TAG = "CustomHttpDataSource";
    /**
     * Caps the redirect loop in open; once it is used up, the last InvalidResponseCodeException is
     * thrown.
     */
    private static final int MAX_REDIRECTS = 20;
    /**
     * Null or empty leaves URIs unchanged; otherwise each entry is appended to the request URI and
     * to every redirect target.
     */
    @Nullable
    private final Map<String, String> queryParameters;
    /**
     * Supplies per-request-type timeouts at construction and drainConnectionTimeoutMs in close.
     */
    private final NetworkConfiguration networkConfiguration;

    /**
     * A negative timeout from the configuration falls back to the library default, while zero is
     * passed through as is; for example connectionTimeoutMs returning -1 gives
     * DEFAULT_CONNECT_TIMEOUT_MILLIS. A null listener is simply not registered.
     */
    CustomHttpDataSource(String userAgent, @Nullable Map<String, String> queryParameters, TransferListener listener, @NonNull NetworkConfiguration netConfig, int requestType) {
        super(userAgent,
                (netConfig.connectionTimeoutMs(requestType) >= 0) ? netConfig.connectionTimeoutMs(requestType) : DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                (netConfig.readTimeoutMs(requestType) >= 0) ? netConfig.readTimeoutMs(requestType) : DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS,
                false, null, null);
        if (listener != null) {
            addTransferListener(listener);
        }
        this.queryParameters = queryParameters;
        this.networkConfiguration = netConfig;
    }

    /**
     * Same as the other constructor, except that the given SSLSocketFactory is passed to the
     * superclass for HTTPS connections.
     */
    CustomHttpDataSource(String userAgent, @Nullable Map<String, String> queryParameters, TransferListener listener, @NonNull NetworkConfiguration netConfig, int requestType, @NonNull SSLSocketFactory socketFactory) {
        super(userAgent,
                (netConfig.connectionTimeoutMs(requestType) >= 0) ? netConfig.connectionTimeoutMs(requestType) : DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                (netConfig.readTimeoutMs(requestType) >= 0) ? netConfig.readTimeoutMs(requestType) : DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS,
                false, null, socketFactory);

        if (listener != null) {
            addTransferListener(listener);
        }
        this.queryParameters = queryParameters;
        this.networkConfiguration = netConfig;
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {

        // appendQueryParameter adds entries and does not replace existing ones, so a key already
        // present in the URI ends up there twice.
        if (queryParameters != null && queryParameters.size() > 0) {
            final Uri uri = dataSpec.uri;
            final Uri.Builder builder = uri.buildUpon();
            for (Map.Entry<String, String> e : queryParameters.entrySet()) {
                builder.appendQueryParameter(e.getKey(), e.getValue());
            }
            // Only the URI changes; body, positions, length, key and flags are copied so the
            // requested byte range stays the same.
            dataSpec = new DataSpec(builder.build(),
                    dataSpec.httpBody,
                    dataSpec.absoluteStreamPosition,
                    dataSpec.position,
                    dataSpec.length,
                    dataSpec.key,
                    dataSpec.flags);
        }
        try {
            // make sure users of TrafficStats can associate traffic with the current thread
            int socketTag = TrafficStats.getThreadStatsTag();
            // A negative tag is treated as "no tag set", so an existing tag on the thread is kept.
            if (socketTag < 0) {
                long id = Thread.currentThread().getId();
                // Thread ids that do not fit in an int are skipped, leaving the thread untagged
                // rather than truncating the id.
                if (id < Integer.MAX_VALUE) {
                    socketTag = (int)id;
                    TrafficStats.setThreadStatsTag(socketTag);
                }
            }
            return super.open(dataSpec, PlayerSDK.ENABLE_ERROR_RESPONSE_BODY);
        } catch (InvalidResponseCodeException error) {
            // check if the response was a redirect to try manually, if not re-throw the origin exception.
            InvalidResponseCodeException err = error;
            int count = 0;
            // count++ < MAX_REDIRECTS allows at most 20 redirect attempts.
            while (count++ < MAX_REDIRECTS) {
                try {
                    // A non-redirect response makes maybeTryRedirect rethrow the very same
                    // exception object; a different one means the redirected request itself failed
                    // with a bad status. Other HttpDataSourceExceptions leave this method
                    // directly.
                    return maybeTryRedirect(err, err.dataSpec);
                } catch (InvalidResponseCodeException redirectError) {
                    if (err == redirectError) {
                        // if there was no redirect the same exception is rethrown
                        throw err;
                    }
                    //replace latest exception and try another redirect if applicable
                    err = redirectError;
                }
            }
            throw err;
        }
    }

    /**
     * Follows one 307/308 hop. Any response it cannot follow is rethrown unchanged, so the caller
     * can tell "no redirect" from "redirect failed".
     */
    private long maybeTryRedirect(InvalidResponseCodeException error, DataSpec dataSpec) throws HttpDataSourceException {
        URL previousUrl;
        URL newUrl;

        // only temporary and permanent redirects (307, 308) are followed here
        if (error.responseCode != 307 && error.responseCode != 308) {
            throw error;
        }

        // Exactly one Location header is required; a missing header or several of them end
        // redirect handling.
        final List<String> locationHeaders = error.headerFields.get("Location");
        if (locationHeaders == null || locationHeaders.size() != 1) {
            throw error;
        }

        try {
            // Failing to parse the current URI is logged, and the original response error is kept
            // instead of reporting a parse error.
            previousUrl = new URL(dataSpec.uri.toString());
        } catch (MalformedURLException e) {
            Log.e(TAG, "Unable to parse URL from from data-spec uri: " + dataSpec.uri);
            throw error;
        }

        try {
            // Both a ProtocolException and a MalformedURLException from resolving the location are
            // IOExceptions and are reported as an open failure for the current spec.
            newUrl = handleRedirect(previousUrl, locationHeaders.get(0));
        } catch (IOException e) {
            throw new HttpDataSourceException(
                    "Unable to connect to " + dataSpec.uri.toString(), e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }

        onRedirect(error.responseCode, previousUrl, newUrl);
        // add new query parameters for redirected uri
        Uri uri = Uri.parse(newUrl.toString());
        final Uri.Builder builder = uri.buildUpon();
        if (queryParameters != null && queryParameters.size() > 0) {
            for (Map.Entry<String, String> e : queryParameters.entrySet()) {
                builder.appendQueryParameter(e.getKey(), e.getValue());
            }
        }
        // set new data spec
        dataSpec = new DataSpec(builder.build(),
                dataSpec.httpBody,
                dataSpec.absoluteStreamPosition,
                dataSpec.position,
                dataSpec.length,
                dataSpec.key,
                dataSpec.flags);

        // Uses the single-argument open, so a bad status here surfaces as a new
        // InvalidResponseCodeException that open's loop may try to follow again.
        return super.open(dataSpec);
    }

    private static URL handleRedirect(URL originalUrl, String location) throws IOException {
        if (location == null) {
            throw new ProtocolException("Null location redirect");
        }
        // Form the new url.
        URL url = new URL(originalUrl, location);

        // Check that the protocol of the new url is supported.
        String protocol = url.getProtocol();
        if (!"https".equals(protocol) && !"http".equals(protocol)) {
            throw new ProtocolException("Unsupported protocol redirect: " + protocol);
        }
        return url;
    }

    @Override
    public void close() throws HttpDataSourceException {
        // Taken before super.close, which is where the superclass releases its connection.
        final HttpURLConnection connection = getConnection();

        // In case the connection is not done reading, try to drain it so it can be reused.
        // A drainConnectionTimeoutMs <= 0 disables draining.
        final long bytesRemaining = bytesRemaining();
        // Draining happens only when bytes are still expected, a connection exists and draining is
        // enabled by a positive timeout.
        if (bytesRemaining > 0 && connection != null && networkConfiguration.drainConnectionTimeoutMs > 0) {
            // Thread.interrupted clears the flag so the drain reads run on a non-interrupted
            // thread; the flag is restored afterwards.
            boolean isInterrupted = Thread.interrupted();
            if (isInterrupted) {
                Log.d(TAG, "Trying to drain connection on interrupted thread!");
            }
            boolean reusable = true;

            // Drain all data left in open connection to make it reusable. This process can be costly
            // if there is a lot of data left to consume/read.

            long startTimeMs = System.currentTimeMillis();
            byte[] draining = new byte[8 * 1024];

            try {
                // The buffer is only used to consume bytes, its content is discarded.
                InputStream drainStream = connection.getInputStream();
                while (true) {
                    // The elapsed time is checked only after a read returns data, so one blocking
                    // read is bounded by the read timeout, not by drainConnectionTimeoutMs.
                    int bytesDrained = drainStream.read(draining);
                    if (bytesDrained != -1) {
                        // Check whether the draining took too long
                        long nowMs = System.currentTimeMillis();
                        // With a 500 ms limit, a stream still yielding data after 600 ms stops
                        // draining and is marked not reusable.
                        if (nowMs - startTimeMs > networkConfiguration.drainConnectionTimeoutMs) {
                            reusable = false;
                            break;
                        }
                    } else {
                        // -1 means end of stream, so everything was consumed.
                        break;
                    }
                }

                if (!reusable) {
                    Log.i(TAG, "Unable to drain the connection in time. The connection will likely not be reused! Time: " +
                            (System.currentTimeMillis() - startTimeMs) + "ms");
                } else {
                    Log.d(TAG, "Successfully drained the open connection in " +
                            (System.currentTimeMillis() - startTimeMs) + "ms");

                }
            } catch (IOException e) {
                // reading the stream failed this could prevent reusing a connection but don't fail when closing
                Log.e(TAG, "Error while draining closed connection.", e);
            }
            if (isInterrupted) {
                Thread.currentThread().interrupt();
            }
        }

        // Always reached because drain IOExceptions are caught, so the superclass still closes the
        // connection.
        super.close();
    }
}
