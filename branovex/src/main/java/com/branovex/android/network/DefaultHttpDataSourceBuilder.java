/*
 * The SDK's default PlayerSDK.HTTP_DATASOURCE_BUILDER: builds a CustomHttpDataSource, an
 * HttpURLConnection source that takes its timeouts for the request type from the network
 * configuration, appends the given query parameters to every URL (also after redirects) and
 * follows 307/308 redirects itself.
 */
package com.branovex.android.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.media3.datasource.HttpDataSource;
import com.branovex.media3.datasource.TransferListener;

import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

public class DefaultHttpDataSourceBuilder implements HttpDataSourceBuilder {

    /**
     * @param queryParameters query parameters appended to each request URL; may be null
     */
    @Override
    public HttpDataSource get(@NonNull String userAgent,
                              @Nullable Map<String, String> queryParameters,
                              @Nullable TransferListener transferListener,
                              @NonNull NetworkConfiguration networkConfiguration,
                              int type) {
        return new CustomHttpDataSource(userAgent, queryParameters, transferListener, networkConfiguration, type);
    }

    @Override
    public HttpDataSource get(@NonNull String userAgent,
                              @Nullable Map<String, String> queryParameters,
                              @Nullable TransferListener transferListener,
                              @NonNull NetworkConfiguration networkConfiguration,
                              int type,
                              @NonNull SSLSocketFactory sslSocketFactory) {
        return new CustomHttpDataSource(userAgent, queryParameters, transferListener, networkConfiguration, type, sslSocketFactory);
    }
}
