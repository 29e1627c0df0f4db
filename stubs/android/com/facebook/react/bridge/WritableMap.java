// Stand-in for React Native (com.facebook.react.bridge.WritableMap): a map handed to JS. Only the
// puts the app uses, plus toHashMap() to read it back; nothing is sent anywhere.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface WritableMap {
    void putString(String key, String value);

    void putInt(String key, int value);

    void putDouble(String key, double value);

    void putBoolean(String key, boolean value);

    void putMap(String key, WritableMap value);

    HashMap<String, Object> toHashMap();
}
