/*
 * Plugs OkHttp into the player SDK's networking by publishing one data source builder as
 * PlayerSDK.HTTP_DATASOURCE_BUILDER during register. That builder wraps a single shared
 * OkHttpClient.Builder, which may first get an SSL socket factory built from the SDK key store.
 * Each data source request copies the per-type timeouts from the NetworkConfiguration onto the
 * shared builder, builds a fresh OkHttpClient and reports it to a ClientEvictor, which
 * evictIdleConnections later uses. enableKeyStoreSetup only matters if called before register, and
 * evictIdleConnections uses the evictor that register creates.
 */
package com.branovex.sdk.okhttp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.Plugin;
import com.branovex.android.network.CustomX509TrustManager;
import com.branovex.android.network.HttpDataSourceBuilder;
import com.branovex.android.network.NetworkConfiguration;
import com.branovex.media3.datasource.HttpDataSource;
import com.branovex.media3.datasource.TransferListener;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * OkHttpPlugin will register a {@link OkHttpDataSourceBuilder} to all network requests
 * originating from the Player SDK.
 * By default, the Plugin will configure the OkHttpClient to accept the Key Store set in
 * {@link PlayerSDK#SSL_KEY_STORE}.
 * If you need more customization you can pass the OkHttpClient.Builder to {@link #OkHttpPlugin(OkHttpClient.Builder)}.
 * <p>
 * <b>Attention</b>: If you provide a custom OkHttpClient.Builder you have to make sure that the SSL key store is part
 * of the builder
 */
public class OkHttpPlugin extends Plugin {

    /**
     * Shared by every data source built after registration; the key store setup and the timeout
     * settings change it in place, so values set by one call stay on it for later clients.
     */
    private final OkHttpClient.Builder clientBuilder;

    /**
     * Read only inside register, so changing it afterwards does not alter the builder already
     * published.
     */
    private boolean enableKeyStoreSetup = true;

    /**
     * Created in register and handed to the data source builder as its client-created callback, so
     * it sees every client built after that.
     */
    private ClientEvictor clientEvictor;

    public OkHttpPlugin() {
        this(new OkHttpClient.Builder());
    }

    /**
     * Instantiates the Plugin with a supplied OkHttpClient.Builder. You can use this builder to add custom
     * interceptors to the networking stack for example.
     *
     * @param clientBuilder the builder that will be used to create the OkHttpClient for each data source
     */
    public OkHttpPlugin(@NonNull OkHttpClient.Builder clientBuilder) {
        this.clientBuilder = clientBuilder;
    }

    /**
     * If enable the plugin will add the given key store to the OkHttpClient.
     * You can manually disable this by calling this method. Default is enabled
     *
     * @param enable whether to add the key store to the OkHttpClient
     */
    public void enableKeyStoreSetup(boolean enable) {
        this.enableKeyStoreSetup = enable;
    }

    /**
     * Evicts all idle network connections for all current instances of OkHttpClient proxied by this Plugin.
     */
    public void evictIdleConnections() {
        clientEvictor.evictAll();
    }

    private static void maybeSetupKeyStore(@NonNull OkHttpClient.Builder clientBuilder) {
        // With no SDK key store the builder keeps OkHttp's default TLS setup.
        if (PlayerSDK.SSL_KEY_STORE != null) {
            X509TrustManager x509TrustManager = CustomX509TrustManager.createTrustManager(PlayerSDK.SSL_KEY_STORE);
            SSLSocketFactory sslSocketFactory = CustomX509TrustManager.createSSLSocketFactory(new TrustManager[]{x509TrustManager});
            // A null factory leaves the builder untouched; the trust manager is passed with the
            // factory because OkHttp requires the matching pair.
            if (sslSocketFactory != null) {
                clientBuilder.sslSocketFactory(sslSocketFactory, x509TrustManager);
            }

        }
    }

    @Override
    protected void register() {
        // The key store goes onto the shared builder before the data source builder wraps it, so
        // every client built later carries it.
        if (enableKeyStoreSetup){
            maybeSetupKeyStore(clientBuilder);
        }
        OkHttpDataSourceBuilder httpDatasourceBuilder = new OkHttpDataSourceBuilder(clientBuilder);
        clientEvictor = new ClientEvictor();
        httpDatasourceBuilder.setClientCreatedCallback(clientEvictor);
        // The SDK takes its HTTP data sources from this static hook, so from here on all requests
        // go through OkHttp.
        PlayerSDK.HTTP_DATASOURCE_BUILDER = httpDatasourceBuilder;
    }

    @NonNull
    @Override
    public String getId() {
        return "okhttp";
    }

    static class OkHttpDataSourceBuilder implements HttpDataSourceBuilder {

        private final OkHttpClient.Builder clientBuilder;

        @Nullable
        private OkHttpClientCreatedListener listener;

        OkHttpDataSourceBuilder(OkHttpClient.Builder clientBuilder) {
            this.clientBuilder = clientBuilder;
        }

        @Override
        public HttpDataSource get(@NonNull String userAgent, @Nullable Map<String, String> requestProperty,
                                  @Nullable TransferListener listener, @NonNull NetworkConfiguration config,
                                  int type) {
            // Negative connect or read timeouts keep whatever value the shared builder already
            // holds. For example, readTimeoutMs of -1 keeps the previous read timeout, while 0 is
            // applied and OkHttp treats it as no timeout.
            int connectTimeoutMs = config.connectionTimeoutMs(type);
            int readTimeoutMs = config.readTimeoutMs(type);
            if (connectTimeoutMs >= 0) {
                clientBuilder.connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS);
            }
            if (readTimeoutMs >= 0) {
                clientBuilder.readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS);
            }
            // -1 means no call timeout is configured
            if (config.callTimeoutMs(type) != -1) {
                clientBuilder.callTimeout(config.callTimeoutMs(type), TimeUnit.MILLISECONDS);
            }
            // A new client is built for each data source, and the client-created listener goes
            // with it.
            return new OkHttpDataSource(getClient(), userAgent, null, listener, config, this.listener);
        }

        @Override
        public HttpDataSource get(@NonNull String userAgent, @Nullable Map<String, String> requestProperty,
                                  @Nullable TransferListener listener, @NonNull NetworkConfiguration config,
                                  int type, @NonNull SSLSocketFactory sslSocketFactory) {
            int connectTimeoutMs = config.connectionTimeoutMs(type);
            int readTimeoutMs = config.readTimeoutMs(type);
            if (connectTimeoutMs >= 0) {
                clientBuilder.connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS);
            }
            if (readTimeoutMs >= 0) {
                clientBuilder.readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS);
            }
            // -1 means no call timeout is configured
            if (config.callTimeoutMs(type) != -1) {
                clientBuilder.callTimeout(config.callTimeoutMs(type), TimeUnit.MILLISECONDS);
            }
            // Builds the client from the shared builder with the timeouts just applied, then uses
            // the supplied SSL socket factory for this client only.
            return new OkHttpDataSource(getClient(sslSocketFactory), userAgent, null, listener, config, this.listener);
        }

        /**
         * Only clients built after this call are reported to the listener.
         */
        void setClientCreatedCallback(@Nullable OkHttpClientCreatedListener listener) {
            this.listener = listener;
        }

        private OkHttpClient getClient(@NonNull SSLSocketFactory sslSocketFactory) {
            // OkHttp needs a trust manager beside the factory; the shared builder's one is kept.
            OkHttpClient base = clientBuilder.build();
            OkHttpClient client = base.newBuilder().sslSocketFactory(sslSocketFactory, base.x509TrustManager()).build();
            if (listener != null) {
                listener.onClientCreated(client);
            }
            return client;
        }

        private OkHttpClient getClient() {
            // build captures the builder's current settings, including the timeouts that get has
            // just applied.
            OkHttpClient client = clientBuilder.build();
            if (listener != null) {
                listener.onClientCreated(client);
            }
            return client;
        }
    }
}
