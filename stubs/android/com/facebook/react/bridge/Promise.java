// Stand-in for React Native (com.facebook.react.bridge.Promise): result callback of an async native
// method. Nothing is sent to JS; tests supply their own implementation.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);
}
