/*
 * Converts data structures for reporting.
 */
package com.branovex.android.utils;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.logutils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

public final class DataUtils {

    private static final String TAG = "DataUtils";

    private DataUtils() {
    }

    /**
     * Converts a Bundle into a JSON object: nested bundles become objects, arrays and collections
     * become arrays, other values are wrapped as JSON does (numbers, booleans, strings; anything
     * else as its string). A null bundle gives an empty object.
     */
    @NonNull
    public static JSONObject bundleToJSON(@Nullable Bundle bundle) {
        JSONObject json = new JSONObject();
        if (bundle == null) {
            return json;
        }
        for (String key : bundle.keySet()) {
            try {
                json.put(key, toJSONValue(bundle.get(key)));
            } catch (JSONException e) {
                Log.w(TAG, "Unable to convert value of " + key + ": " + e.getMessage());
            }
        }
        return json;
    }

    @Nullable
    private static Object toJSONValue(@Nullable Object value) throws JSONException {
        if (value instanceof Bundle) {
            return bundleToJSON((Bundle) value);
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJSONValue(item));
            }
            return array;
        }
        if (value != null && value.getClass().isArray()) {
            return new JSONArray(value);
        }
        Object wrapped = JSONObject.wrap(value);
        return wrapped != null ? wrapped : String.valueOf(value);
    }
}
