/*
 * Stand-in for the native common ABR library's Configuration (com.branovex.abr.gen, built from
 * native code that is not available here): named settings given as strings.
 */
package com.branovex.abr.gen;

import java.util.HashMap;
import java.util.Map;

public class Configuration {

    private final Map<String, String> values = new HashMap<>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    double getDouble(String key, double defaultValue) {
        String value = values.get(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    boolean getBoolean(String key, boolean defaultValue) {
        String value = values.get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}
