/* Stand-in for Mux's BaseQueryData (com.mux.stats.sdk): only the members this project uses. */
package com.mux.stats.sdk.core.model;

import org.json.JSONArray;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * String values by key, in insertion order. The typed setters of the subclasses store their value
 * as text under the property name, e.g. setVideoId("a") puts "videoId" -> "a"; null removes the key.
 */
public class BaseQueryData {
    private final Map<String, String> values = new LinkedHashMap<>();

    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public String get(String key) {
        return values.get(key);
    }

    public JSONArray keys() {
        return new JSONArray(values.keySet());
    }

    protected void set(String key, Object value) {
        put(key, value == null ? null : String.valueOf(value));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + values;
    }
}
