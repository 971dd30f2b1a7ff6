/*
 * Wraps another HttpDataSourceBuilder so each data source it builds is itself wrapped in a
 * RateLimitingHttpDataSource that holds this builder as its RateLimiter. Both get overloads follow
 * one path: wrap the caller's transfer listener, hand that wrapper to the delegate, then wrap the
 * delegate's source together with the same listener. Sources keep a reference to this object
 * rather than a copied number, so a later setLimit call reaches sources that were already built.
 */
package com.branovex.sdk.debug;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.network.HttpDataSourceBuilder;
import com.branovex.android.network.NetworkConfiguration;
import com.branovex.media3.datasource.HttpDataSource;
import com.branovex.media3.datasource.TransferListener;

import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

class RateLimitingHttpDataSourceBuilder implements HttpDataSourceBuilder, RateLimiter {

    private final HttpDataSourceBuilder delegate;
    /**
     * The limit given at construction or by setLimit; sources built here read it through getLimit.
     */
    private long limit;

    RateLimitingHttpDataSourceBuilder(HttpDataSourceBuilder delegate, long limitBps) {
        this.delegate = delegate;
        this.limit = limitBps;
    }

    @Override
    public HttpDataSource get(@NonNull String userAgent,
                              @Nullable Map<String, String> queryParameters,
                              @Nullable TransferListener transferListener,
                              @NonNull NetworkConfiguration networkConfiguration,
                              int requestType) {
        // The wrapper must exist before delegate.get so the delegate's source is built with it;
        // the same instance is then given to the rate-limiting source.
        RateLimitTransferListener listener = new RateLimitTransferListener(transferListener);
        HttpDataSource datasource = delegate.get(userAgent, queryParameters, listener, networkConfiguration, requestType);
        return new RateLimitingHttpDataSource(datasource, this, listener);
    }

    @Override
    public HttpDataSource get(@NonNull String userAgent,
                              @Nullable Map<String, String> queryParameters,
                              @Nullable TransferListener transferListener,
                              @NonNull NetworkConfiguration networkConfiguration,
                              int requestType,
                              @NonNull SSLSocketFactory sslSocketFactory) {
        // Same steps as the plain overload, except the SSL socket factory is passed to the
        // delegate unchanged.
        RateLimitTransferListener listener = new RateLimitTransferListener(transferListener);
        HttpDataSource datasource = delegate.get(userAgent, queryParameters, listener, networkConfiguration, requestType, sslSocketFactory);
        return new RateLimitingHttpDataSource(datasource, this, listener);
    }

    @Override
    public void setLimit(long limitBps) {
        this.limit = limitBps;
    }

    @Override
    public long getLimit() {
        return limit;
    }

    public HttpDataSourceBuilder getDelegate() {
        return delegate;
    }
}
