/*
 * Applies the request parameters of a PlayerConfig: content requests (type 0, the manifest) get
 * the config's contentParameters as headers and its contentQueryParameters appended to the URL,
 * segment requests (type 1) get segmentParameters and segmentQueryParameters. Requests of other
 * types pass unchanged. The controller installs one for each opened config, ahead of the
 * modifiers added by the application.
 */
package com.branovex.android.network;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.PlayerConfig;

public class BaseRequestModifier implements RequestModifier {

    private static final int TYPE_CONTENT = 0;
    private static final int TYPE_SEGMENT = 1;

    @Nullable
    private final Bundle contentParameters;
    @Nullable
    private final Bundle contentQueryParameters;
    @Nullable
    private final Bundle segmentParameters;
    @Nullable
    private final Bundle segmentQueryParameters;

    public BaseRequestModifier(@NonNull PlayerConfig playerConfig) {
        this.contentParameters = playerConfig.contentParameters;
        this.contentQueryParameters = playerConfig.contentQueryParameters;
        this.segmentParameters = playerConfig.segmentParameters;
        this.segmentQueryParameters = playerConfig.segmentQueryParameters;
    }

    @NonNull
    @Override
    public Request onRequest(@NonNull Request request) {
        if (request.type == TYPE_CONTENT) {
            apply(request, contentParameters, contentQueryParameters);
        } else if (request.type == TYPE_SEGMENT) {
            apply(request, segmentParameters, segmentQueryParameters);
        }
        return request;
    }

    /**
     * Headers from the config replace headers of the same name already on the request. Query
     * parameters are appended, so a name already in the URL is sent twice.
     */
    private static void apply(@NonNull Request request, @Nullable Bundle headers, @Nullable Bundle query) {
        if (headers != null) {
            for (String key : headers.keySet()) {
                Object value = headers.get(key);
                if (value != null) {
                    request.headers.put(key, String.valueOf(value));
                }
            }
        }
        if (query != null && !query.isEmpty()) {
            Uri.Builder builder = request.getUri().buildUpon();
            for (String key : query.keySet()) {
                Object value = query.get(key);
                if (value != null) {
                    builder.appendQueryParameter(key, String.valueOf(value));
                }
            }
            request.setUri(builder.build());
        }
    }
}
