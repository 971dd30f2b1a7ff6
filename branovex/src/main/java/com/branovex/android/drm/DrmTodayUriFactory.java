/*
 * Builds DRMtoday licence requests from a DrmTodayConfiguration: the base URI of the licence
 * server (the callbacks append the proxy path of their DRM system) and the request headers that
 * identify the request to DRMtoday: dt-custom-data, the Base64 JSON of user id, session id and
 * merchant, and x-dt-auth-token when the configuration has an authorisation token.
 */
package com.branovex.android.drm;

import android.net.Uri;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.branovex.logutils.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class DrmTodayUriFactory {

    private static final String TAG = "DrmTodayUriFactory";
    private static final String HEADER_CUSTOM_DATA = "dt-custom-data";
    private static final String HEADER_AUTH_TOKEN = "x-dt-auth-token";

    private DrmTodayUriFactory() {
    }

    /**
     * @return a builder on the licence server URL of the configuration (an empty one if it has
     * none)
     */
    @NonNull
    public static Uri.Builder createLicenseUri(@NonNull DrmTodayConfiguration configuration) {
        return Uri.parse(configuration.url != null ? configuration.url : "").buildUpon();
    }

    /**
     * Puts the DRMtoday headers of the configuration into the given map.
     */
    public static void appendRequestProperties(@NonNull DrmTodayConfiguration configuration,
                                               @NonNull Map<String, String> requestProperties) {
        try {
            JSONObject customData = new JSONObject();
            customData.put("userId", configuration.userId);
            customData.put("sessionId", configuration.sessionId);
            customData.put("merchant", configuration.merchant);
            requestProperties.put(HEADER_CUSTOM_DATA, Base64.encodeToString(
                    customData.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create the DRMtoday custom data: " + e.getMessage());
        }
        if (configuration.authToken != null) {
            requestProperties.put(HEADER_AUTH_TOKEN, configuration.authToken);
        }
    }
}
