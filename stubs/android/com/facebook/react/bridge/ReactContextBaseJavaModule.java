// Stand-in for React Native (com.facebook.react.bridge.ReactContextBaseJavaModule): base of native
// modules, giving access to their context and its current activity. No JavaScript calls them;
// tests call the @ReactMethod methods directly.
package com.facebook.react.bridge;

import android.app.Activity;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    public final ReactApplicationContext getReactApplicationContext() {
        return reactContext;
    }

    /** The context's current activity, or null when there is no context or no activity. */
    protected final Activity getCurrentActivity() {
        return reactContext != null ? reactContext.getCurrentActivity() : null;
    }
}
