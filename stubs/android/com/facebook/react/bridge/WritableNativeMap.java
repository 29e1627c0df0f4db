// Stand-in for React Native (com.facebook.react.bridge.WritableNativeMap): keeps the values in a
// plain Java map (a nested map is stored as its toHashMap() at put time). No native code.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override public void putString(String key, String value) { values.put(key, value); }

    @Override public void putInt(String key, int value) { values.put(key, value); }

    @Override public void putDouble(String key, double value) { values.put(key, value); }

    @Override public void putBoolean(String key, boolean value) { values.put(key, value); }

    @Override public void putMap(String key, WritableMap value) {
        values.put(key, value == null ? null : value.toHashMap());
    }

    /** A copy of the values; nested maps appear as HashMaps. */
    @Override public HashMap<String, Object> toHashMap() {
        return new HashMap<>(values);
    }
}
