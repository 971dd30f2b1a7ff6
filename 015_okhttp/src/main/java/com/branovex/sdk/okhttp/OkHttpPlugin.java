/*
 * Plugs an OkHttp-backed HTTP data source into the player SDK. Registering installs a builder as
 * the SDK-wide factory, and each get call sets that request type's connect and read timeouts on
 * the shared OkHttpClient.Builder before wrapping, in an OkHttpDataSource, a client derived from one
 * lazily built client with that request type's timeouts.
 */
package com.branovex.sdk.okhttp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.Plugin;
import com.branovex.android.network.HttpDataSourceBuilder;
import com.branovex.android.network.NetworkConfiguration;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Enables the OkHttp network stack.
 */
public class OkHttpPlugin extends Plugin {

    /**
     * Supplied by the caller or created empty, and shared by every data source this plugin builds.
     */
    private final OkHttpClient.Builder clientBuilder;

    public OkHttpPlugin() {
        this(new OkHttpClient.Builder());
    }

    public OkHttpPlugin(@NonNull OkHttpClient.Builder clientBuilder) {
        this.clientBuilder = clientBuilder;
    }

    @Override
    protected void register() {
        // Overwrites the SDK-wide static builder, so any builder installed before this is no
        // longer used.
        PlayerSDK.HTTP_DATASOURCE_BUILDER = new OkHttpDataSourceBuilder();
    }

    class OkHttpDataSourceBuilder implements HttpDataSourceBuilder {
        // For now create one Client only
        private OkHttpClient client;

        @Override
        public HttpDataSource get(
                @NonNull String userAgent,
                @Nullable Map<String, String> queryParameters,
                @Nullable TransferListener transferListener,
                @NonNull NetworkConfiguration networkConfiguration,
                int requestType) {
            clientBuilder
                    .connectTimeout(networkConfiguration.connectionTimeoutMs(requestType), TimeUnit.MILLISECONDS)
                    .readTimeout(networkConfiguration.readTimeoutMs(requestType), TimeUnit.MILLISECONDS);
            OkHttpClient requestClient = getClient().newBuilder()
                    .connectTimeout(networkConfiguration.connectionTimeoutMs(requestType), TimeUnit.MILLISECONDS)
                    .readTimeout(networkConfiguration.readTimeoutMs(requestType), TimeUnit.MILLISECONDS)
                    .build();
            return new OkHttpDataSource(requestClient, userAgent, null, transferListener, networkConfiguration);
        }

        public OkHttpClient getClient() {
            // Built once, on the first call, from the builder's settings at that moment; later
            // calls return that same client.
            if (client == null) {
                client = clientBuilder.build();
            }
            return client;
        }
    }
}
