/*
 * The default DataSourceFactory. Each source it creates is an ExtendedDataSource, which reads
 * local files, assets, content and zip URIs itself and hands every other URI to an HTTP source
 * built by PlayerSDK.HTTP_DATASOURCE_BUILDER. The HTTP source gets the factory's query
 * parameters (appended to the URL) and header parameters (sent as request properties), the
 * timeouts of the request type from the network configuration, the transfer listener, the SSL
 * socket factory of the controller if one is set, and a redirect listener that reports to the
 * HttpListener. With a PlayerController, the controller's network configuration is used and the
 * ExtendedDataSource can substitute offline copies and wait for connectivity; without one, the
 * SDK's default downloader network configuration is used.
 */
package com.branovex.android.network;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.player.PlayerController;
import com.branovex.media3.datasource.DataSource;
import com.branovex.media3.datasource.HttpDataSource;
import com.branovex.media3.datasource.TransferListener;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

public class DefaultDataSourceFactory implements DataSourceFactory {

    /**
     * Request type used by createDataSource(); like every type without its own settings it uses
     * the segment timeouts.
     */
    private static final int DEFAULT_REQUEST_TYPE = 1;

    @NonNull
    private final Context context;
    @Nullable
    private final TransferListener transferListener;
    @Nullable
    private final HttpListener httpListener;
    @Nullable
    private final PlayerController playerController;
    private final Map<String, String> headerParameters = new LinkedHashMap<>();
    private final Map<String, String> queryParameters = new LinkedHashMap<>();

    public DefaultDataSourceFactory(@NonNull Context context) {
        this(context, null, null, null);
    }

    public DefaultDataSourceFactory(@NonNull Context context,
                                    @Nullable TransferListener transferListener,
                                    @Nullable HttpListener httpListener,
                                    @Nullable PlayerController playerController) {
        this.context = context;
        this.transferListener = transferListener;
        this.httpListener = httpListener;
        this.playerController = playerController;
    }

    @Override
    public DataSource createDataSource() {
        return createDataSource(DEFAULT_REQUEST_TYPE);
    }

    @Override
    public DataSource createDataSource(final int requestType) {
        final NetworkConfiguration networkConfiguration = playerController != null
                ? playerController.getNetworkConfiguration()
                : PlayerSDK.DEFAULT_DOWNLOADER_NETWORK_CONFIGURATION;
        final SSLSocketFactory sslSocketFactory = playerController != null
                ? playerController.getSSLSocketFactory()
                : null;
        final Map<String, String> query = getQueryParameter();
        final String userAgent = new UserAgent().toString();

        final HttpDataSourceBuilder builder = PlayerSDK.HTTP_DATASOURCE_BUILDER;
        final HttpDataSource httpDataSource = sslSocketFactory != null
                ? builder.get(userAgent, query.isEmpty() ? null : query, transferListener, networkConfiguration, requestType, sslSocketFactory)
                : builder.get(userAgent, query.isEmpty() ? null : query, transferListener, networkConfiguration, requestType);

        for (Map.Entry<String, String> header : getHeaderParameter().entrySet()) {
            httpDataSource.setRequestProperty(header.getKey(), header.getValue());
        }
        final HttpListener listener = httpListener;
        if (listener != null) {
            httpDataSource.setRedirectListener((httpCode, from, to) -> listener.onRedirect(requestType, httpCode, from, to));
        }
        return new ExtendedDataSource(context, transferListener, httpDataSource, playerController);
    }

    @Override
    public synchronized void addHeaderParameter(@NonNull String key, @NonNull String value) {
        headerParameters.put(key, value);
    }

    @Override
    public synchronized void clearHeaderParameters() {
        headerParameters.clear();
    }

    @Override
    public synchronized void addQueryParameter(@NonNull String key, @NonNull String value) {
        queryParameters.put(key, value);
    }

    @Override
    public synchronized void clearQueryParameters() {
        queryParameters.clear();
    }

    @NonNull
    @Override
    public synchronized Map<String, String> getHeaderParameter() {
        return new LinkedHashMap<>(headerParameters);
    }

    @NonNull
    @Override
    public synchronized Map<String, String> getQueryParameter() {
        return new LinkedHashMap<>(queryParameters);
    }
}
