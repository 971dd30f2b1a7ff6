/* Stand-in for the media3 fork's CmcdConfiguration (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.upstream;

import androidx.annotation.Nullable;

import com.branovex.media3.common.MediaItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Common Media Client Data settings: the session and content ids sent with requests. Sources that
 * have one add the CMCD request headers to their manifest requests.
 */
public final class CmcdConfiguration {

    /** Builds the configuration for a media item. */
    public interface Factory {
        @Nullable
        CmcdConfiguration createCmcdConfiguration(MediaItem mediaItem);
    }

    /** Per-request choices; the defaults send every key. */
    public interface RequestConfig {
        default boolean isKeyAllowed(String key) {
            return true;
        }

        default Map<String, String> getCustomData() {
            return new HashMap<>();
        }
    }

    @Nullable public final String sessionId;
    @Nullable public final String contentId;
    public final RequestConfig requestConfig;

    public CmcdConfiguration(@Nullable String sessionId, @Nullable String contentId, RequestConfig requestConfig) {
        this.sessionId = sessionId;
        this.contentId = contentId;
        this.requestConfig = requestConfig;
    }

    /** The CMCD headers for a request of the given object type (e.g. "m" for a manifest). */
    public Map<String, String> createHttpRequestHeaders(String objectType) {
        Map<String, String> headers = new HashMap<>();
        StringBuilder session = new StringBuilder();
        if (contentId != null && !contentId.isEmpty() && requestConfig.isKeyAllowed("cid")) {
            session.append("cid=\"").append(contentId).append('"');
        }
        if (sessionId != null && !sessionId.isEmpty() && requestConfig.isKeyAllowed("sid")) {
            if (session.length() > 0) {
                session.append(',');
            }
            session.append("sid=\"").append(sessionId).append('"');
        }
        if (session.length() > 0) {
            headers.put("CMCD-Session", session.toString());
        }
        if (requestConfig.isKeyAllowed("ot")) {
            headers.put("CMCD-Object", "ot=" + objectType);
        }
        for (Map.Entry<String, String> e : requestConfig.getCustomData().entrySet()) {
            headers.put(e.getKey(), e.getValue());
        }
        return headers;
    }
}
