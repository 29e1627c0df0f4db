// Stand-in for React Native (com.facebook.react.bridge.NativeModule): a module JS would call by name.
// No JavaScript runs.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
