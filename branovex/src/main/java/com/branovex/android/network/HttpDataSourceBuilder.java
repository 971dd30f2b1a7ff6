/*
 * Contract for factories that build an HttpDataSource for one request type from a user agent,
 * optional default headers, an optional transfer listener and a network configuration. The second
 * overload also takes the SSLSocketFactory to use for secure connections, so callers can supply
 * their own TLS setup for each source.
 */
package com.branovex.android.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.media3.datasource.HttpDataSource;
import com.branovex.media3.datasource.TransferListener;

import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/**
 * Implementations must return a non-null source on every call. Only the header map and the
 * listener may be null.
 */
public interface HttpDataSourceBuilder {

    /**
     * Create a http data source with the given type and network configuration.
     *
     * @param userAgent            @NonNull
     * @param headers              @Nullable
     * @param transferListener     @Nullable
     * @param networkConfiguration @NonNull
     * @param type                 the request type
     * @return a non-null {@link HttpDataSource}.
     */
    HttpDataSource get(@NonNull String userAgent,
                       @Nullable Map<String, String> headers,
                       @Nullable TransferListener transferListener,
                       @NonNull NetworkConfiguration networkConfiguration,
                       int type);

    /**
     * Create a http data source with the given type and network configuration and a custom SSLSocketFactory.
     *
     * @param userAgent            @NonNull
     * @param headers              @Nullable
     * @param transferListener     @Nullable
     * @param networkConfiguration @NonNull
     * @param type                 the request type
     * @param sslSocketFactory     @NonNull
     * @return a non-null {@link HttpDataSource}.
     */
    HttpDataSource get(@NonNull String userAgent,
                       @Nullable Map<String, String> headers,
                       @Nullable TransferListener transferListener,
                       @NonNull NetworkConfiguration networkConfiguration,
                       int type,
                       @NonNull SSLSocketFactory sslSocketFactory);

}
