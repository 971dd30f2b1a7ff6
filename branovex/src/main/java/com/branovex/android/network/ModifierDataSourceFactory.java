/*
 * Wraps another DataSourceFactory so that each created source can pass its requests through a
 * chain of request modifiers and its responses through response modifiers. createDataSource()
 * returns the delegate's source directly when there is nothing to do; otherwise it returns a
 * ModifierDataSource around it that carries the factory's tag, header parameters and listeners. On
 * open() the wrapper merges headers, runs the request chain, reports URI and effective-URL
 * changes, writes the final headers into the delegate and opens it with the rewritten spec. It
 * then lets response modifiers see the result, success or failure, before rethrowing any error.
 * Header and query parameter calls go straight to the delegate factory.
 */
package com.branovex.android.network;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.EffectiveUrlListener;
import com.branovex.android.player.PlayerConfig;
import com.branovex.logutils.Log;
import com.branovex.media3.common.util.Util;
import com.branovex.media3.datasource.DataSource;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.datasource.HttpDataSource;
import com.branovex.media3.datasource.TransferListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class ModifierDataSourceFactory implements DataSourceFactory {

    private static final String TAG = "ModifierFactory";

    private final DataSourceFactory delegate;
    private final int type;
    @NonNull
    private final List<RequestModifier> requestModifiers;
    @NonNull
    private final List<ResponseModifier> responseModifiers;
    private final NetworkConfiguration networkConfiguration;
    @Nullable
    private final RequestModifier.Listener requestModifierListener;
    @Nullable
    private final PlayerConfig effectiveUrlConfig;
    @Nullable
    private final EffectiveUrlListener effectiveUrlListener;
    /**
     * Last URL forwarded to the effective-URL listener. It is shared by all sources from this
     * factory, so a repeat is suppressed across them.
     */
    private final AtomicReference<Uri> lastEffectiveUrl = new AtomicReference<>();
    /**
     * When true, sources are wrapped even with no modifiers and no effective-URL listener.
     */
    private boolean forceDataSourceWrap = false;
    @Nullable
    private Object tag;




    public ModifierDataSourceFactory(@NonNull DataSourceFactory delegate,
                                     int type,
                                     @NonNull List<RequestModifier> requestModifiers,
                                     @NonNull List<ResponseModifier> responseModifiers) {
        // Uses a default NetworkConfiguration and no URI-change listener, so effective-URL
        // reporting stays off.
        this(delegate, type, requestModifiers, responseModifiers, new NetworkConfiguration.Builder().get(), null);
    }

    public ModifierDataSourceFactory(@NonNull DataSourceFactory delegate,
                                     int type,
                                     @NonNull List<RequestModifier> requestModifiers,
                                     @NonNull List<ResponseModifier> responseModifiers,
                                     @NonNull NetworkConfiguration networkConfiguration,
                                     @Nullable RequestModifier.Listener requestModifierListener
    ) {
        this.delegate = delegate;
        this.type = type;
        this.requestModifiers = requestModifiers;
        this.responseModifiers = responseModifiers;
        this.networkConfiguration = networkConfiguration;
        this.requestModifierListener = requestModifierListener;
        this.effectiveUrlConfig = null;
        this.effectiveUrlListener = null;
    }

    public ModifierDataSourceFactory(@NonNull DataSourceFactory delegate,
                                     int type,
                                     @NonNull List<RequestModifier> requestModifiers,
                                     @NonNull List<ResponseModifier> responseModifiers,
                                     @NonNull NetworkConfiguration networkConfiguration,
                                     @Nullable RequestModifier.Listener requestModifierListener,
                                     @NonNull PlayerConfig effectiveUrlConfig,
                                     @NonNull EffectiveUrlListener effectiveUrlListener) {
        this.delegate = delegate;
        this.type = type;
        this.requestModifiers = requestModifiers;
        this.responseModifiers = responseModifiers;
        this.networkConfiguration = networkConfiguration;
        this.requestModifierListener = requestModifierListener;
        this.effectiveUrlConfig = effectiveUrlConfig;
        // Forwards only when the new URL differs from the last one forwarded: getAndSet stores
        // newUrl and returns the previous value. For example, a first A is forwarded (previous
        // null), a second A is dropped, and then B is forwarded.
        this.effectiveUrlListener = (controller, oldUrl, newUrl) -> {
            if (!Util.areEqual(lastEffectiveUrl.getAndSet(newUrl), newUrl)) {
                effectiveUrlListener.onEffectiveUrlChanged(controller, oldUrl, newUrl);
            }
        };
    }

    public void forceDataSourceWrap(boolean forceDataSourceWrap) {
        this.forceDataSourceWrap = forceDataSourceWrap;
    }

    @Override
    public DataSource createDataSource() {
        // The tag is attached only when a wrapper was created; a plain delegate source gets none.
        DataSource dataSource = createDataSource(type);
        if (dataSource instanceof ModifierDataSource) {
            ((ModifierDataSource) dataSource).tag = tag;
        }
        return dataSource;
    }

    @Override
    public DataSource createDataSource(int requestType) {
        // Wrapping is skipped only when both modifier lists are null or empty, wrapping is not
        // forced and no effective-URL listener exists. Header parameters are read from the
        // delegate here and passed to the wrapper at creation time.
        if ((requestModifiers == null || requestModifiers.size() == 0) &&
                (responseModifiers == null || responseModifiers.size() == 0) &&
                !forceDataSourceWrap &&
                effectiveUrlListener == null) {
            Log.w(TAG, "No active player controller found, delegating without modifications");
            return delegate.createDataSource(requestType);
        } else {
            return new ModifierDataSource(
                    delegate.createDataSource(requestType),
                    requestType,
                    requestModifiers,
                    responseModifiers,
                    getHeaderParameter(),
                    requestModifierListener, effectiveUrlConfig, effectiveUrlListener
            );
        }
    }

    @Override
    public void addHeaderParameter(@NonNull String key, @NonNull String value) {
        delegate.addHeaderParameter(key, value);
    }

    @Override
    public void clearHeaderParameters() {
        delegate.clearHeaderParameters();
    }

    @Override
    public void addQueryParameter(@NonNull String key, @NonNull String value) {
        delegate.addQueryParameter(key, value);
    }

    @Override
    public void clearQueryParameters() {
        delegate.clearQueryParameters();
    }

    @Override
    @NonNull
    public Map<String, String> getHeaderParameter() {
        return delegate.getHeaderParameter();
    }

    @Override
    @NonNull
    public Map<String, String> getQueryParameter() {
        return delegate.getQueryParameter();
    }

    public void setTag(@Nullable Object tag) {
        this.tag = tag;
    }

    public @Nullable Object getTag() {
        return this.tag;
    }

    /**
     * Decorator whose read, getUri, close and listener registration go straight to the delegate;
     * only open() behaves differently.
     */
    static class ModifierDataSource implements DataSource {

        private final DataSource delegate;
        private final int type;
        @Nullable
        private final List<RequestModifier> requestModifiers;
        @Nullable
        private final List<ResponseModifier> responseModifiers;
        private final Map<String, String> headerParameter;
        @Nullable
        private final RequestModifier.Listener requestModifierListener;
        @Nullable
        private final PlayerConfig effectiveUrlConfig;
        @Nullable
        private final EffectiveUrlListener effectiveUrlListener;
        /**
         * Set by the factory after construction rather than through a constructor.
         */
        @Nullable
        Object tag;

        ModifierDataSource(@NonNull DataSource delegate,
                                    int type,
                                    @Nullable List<RequestModifier> requestModifiers,
                                    @Nullable List<ResponseModifier> responseModifiers,
                                    @Nullable Map<String, String> headerParameter,
                                    @Nullable RequestModifier.Listener requestModifierListener) {
            this(delegate, type, requestModifiers, responseModifiers, headerParameter, requestModifierListener, null, null);
        }

        ModifierDataSource(@NonNull DataSource delegate,
                                    int type,
                                    @Nullable List<RequestModifier> requestModifiers,
                                    @Nullable List<ResponseModifier> responseModifiers,
                                    @Nullable Map<String, String> headerParameter,
                                    @Nullable RequestModifier.Listener requestModifierListener,
                                    @Nullable PlayerConfig effectiveUrlConfig,
                                    @Nullable EffectiveUrlListener effectiveUrlListener) {
            this.delegate = delegate;
            this.type = type;
            this.requestModifiers = requestModifiers;
            this.responseModifiers = responseModifiers;
            this.headerParameter = headerParameter;
            this.requestModifierListener = requestModifierListener;
            this.effectiveUrlConfig = effectiveUrlConfig;
            this.effectiveUrlListener = effectiveUrlListener;
        }

        @Override
        public int getResponseCode() {
            return -1;
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return delegate.getResponseHeaders();
        }

        @Override
        public void addTransferListener(TransferListener transferListener) {
            delegate.addTransferListener(transferListener);
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            // With no modifiers and no effective-URL listener, the spec is opened unchanged.
            if ((requestModifiers == null || requestModifiers.size() == 0) &&
                    (responseModifiers == null || responseModifiers.size() == 0) &&
                    effectiveUrlListener == null) {
                Log.w(TAG, "No active player controller found, delegating without modification");
                return delegate.open(dataSpec);
            } else {
                // Factory header parameters are laid down first and the spec's own headers over
                // them, so the spec wins on a clash: factory X=1 and spec X=2 give X=2.
                Map<String, String> headers;
                if (headerParameter == null) {
                    headers = new HashMap<>();
                } else {
                    headers = new HashMap<>(headerParameter);
                }
                headers.putAll(dataSpec.httpRequestHeaders);
                Request request = new Request(
                        this.type,
                        dataSpec.uri,
                        headers
                );
                if (requestModifiers != null) {
                    for (RequestModifier plugin : requestModifiers) {
                        // Each modifier gets the request left by the previous one, with this
                        // source's tag set; a null result keeps the previous request.
                        request.setTag(this.tag);
                        Request newRequest = plugin.onRequest(request);
                        if (newRequest == null) {
                            Log.w(TAG, "Request modifier " + plugin.toString() + " returned null. Using previous request");
                        } else {
                            // The test compares with the spec's original URI, not the previous
                            // modifier's result. So after one modifier moves A to B, every later
                            // non-null result still at B reports A to B again.
                            if (this.requestModifierListener != null
                                    && !Util.areEqual(dataSpec.uri, newRequest.getUri())) {
                                requestModifierListener.onUriChanged(request.type, dataSpec.uri, newRequest.getUri());
                            }
                            request = newRequest;
                        }
                    }
                }

                Uri effectiveUrl = request.getUri();
                // Reported only when the requested URI equals the configured content URL, and the
                // factory's wrapper then forwards it only if it differs from the last one
                // forwarded.
                if (effectiveUrlListener != null && effectiveUrlConfig != null) {
                    if (Util.areEqual(dataSpec.uri, Uri.parse(effectiveUrlConfig.contentUrl))) {
                        effectiveUrlListener.onEffectiveUrlChanged(effectiveUrlConfig, dataSpec.uri, effectiveUrl);
                    }
                }
                // All earlier request properties are cleared first, so headers from a previous
                // open() on the same delegate do not carry over. The HeaderModifier branch covers
                // delegates such as ExtendedDataSource that are not HttpDataSource.
                if (delegate instanceof HttpDataSource) {
                    HttpDataSource dataSource = (HttpDataSource) delegate;
                    dataSource.clearAllRequestProperties();
                    for (Map.Entry<String, String> e : request.headers.entrySet()) {
                        dataSource.setRequestProperty(e.getKey(), e.getValue());
                    }
                } else if (delegate instanceof HeaderModifier) {
                    HeaderModifier dataSource = (HeaderModifier) delegate;
                    dataSource.clearAllHeaders();
                    for (Map.Entry<String, String> e : request.headers.entrySet()) {
                        dataSource.setHeader(e.getKey(), e.getValue());
                    }
                }

                // The rewritten spec also carries the final URI and headers, for delegates that
                // read headers from the spec.
                DataSpec newDataSpec = dataSpec
                        .buildUpon()
                        .setUri(request.getUri())
                        .setHttpRequestHeaders(request.headers)
                        .build();

                // Keeps a link to the first spec in a chain of wrappers: an original already
                // recorded is kept rather than replaced by this intermediate spec.
                newDataSpec.setOriginalDataSpec(dataSpec.getOriginalDataSpec() != null ? dataSpec.getOriginalDataSpec() : dataSpec);
                IOException exception = null;
                Map<String, List<String>> headerFields = null;
                int responseCode = -1;
                long result = -1;
                // A failure is held rather than thrown so that response modifiers still run. An
                // InvalidResponseCodeException supplies its own headers and status code; for other
                // failures they are asked from the delegate below.
                try {
                    result = delegate.open(newDataSpec);
                } catch (IOException e) {
                    if (e instanceof HttpDataSource.InvalidResponseCodeException) {
                        HttpDataSource.InvalidResponseCodeException hde = (HttpDataSource.InvalidResponseCodeException) e;
                        headerFields = hde.headerFields;
                        responseCode = hde.responseCode;
                    }
                    exception = e;
                }

                if (responseModifiers != null) {
                    if (headerFields == null) {
                        headerFields = delegate.getResponseHeaders();
                    }
                    if (responseCode == -1) {
                        responseCode = delegate.getResponseCode();
                    }
                    // Uses the rewritten URI. Each response modifier receives the previous
                    // modifier's result, and null results are skipped.
                    Response response = new Response(5, newDataSpec.uri, headerFields, responseCode, null);
                    for (ResponseModifier responseModifier : responseModifiers) {
                        response.setTag(this.tag);
                        Response newResponse = responseModifier.onResponse(response);
                        if (newResponse == null) {
                            Log.w(TAG, "ResponseModifier " + responseModifier + " returned a null response. Ignoring.");
                        } else {
                            response = newResponse;
                        }
                    }
                }

                // The held failure is rethrown only after every response modifier has seen the
                // response.
                if (exception != null) {
                    throw exception;
                }
                return result;
            }
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {
            return delegate.read(buffer, offset, readLength);
        }

        @Override
        public Uri getUri() {
            return delegate.getUri();
        }

        @Override
        public void close() throws IOException {
            delegate.close();
        }
    }
}
