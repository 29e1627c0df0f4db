// Stand-in for React Native (com.facebook.react.ReactInstanceManager). No JavaScript runs and no
// bundle is loaded. When a ReactRootView starts an application, it creates a
// ReactApplicationContext (current activity set) and the native modules of every package it was
// given, so modules can be looked up with getNativeModule as JS would reach them. Back presses go
// straight to the host's default handler; there is no dev support menu.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

public class ReactInstanceManager {
    private final ReactInstanceManagerBuilder config;
    private Activity currentActivity;
    private DefaultHardwareBackBtnHandler backHandler;
    private LifecycleState lifecycleState;
    private ReactApplicationContext reactContext;

    ReactInstanceManager(ReactInstanceManagerBuilder builder) {
        this.config = builder;
        this.currentActivity = builder.currentActivity;
        this.lifecycleState = builder.initialLifecycleState;
    }

    public static ReactInstanceManagerBuilder builder() {
        return new ReactInstanceManagerBuilder();
    }

    /** Called by ReactRootView.startReactApplication; creates the context and modules once. */
    void startApplication(ReactRootView rootView) {
        if (reactContext != null) return;
        Context base = config.application != null ? config.application : rootView.getContext();
        ReactApplicationContext context = new ReactApplicationContext(base);
        context.setCurrentActivity(currentActivity);
        for (ReactPackage reactPackage : config.packages) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                context.addNativeModule(module);
            }
        }
        reactContext = context;
    }

    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler defaultBackButtonImpl) {
        currentActivity = activity;
        backHandler = defaultBackButtonImpl;
        lifecycleState = LifecycleState.RESUMED;
        if (reactContext != null) reactContext.setCurrentActivity(activity);
    }

    public void onHostPause(Activity activity) {
        lifecycleState = LifecycleState.BEFORE_RESUME;
    }

    public void onHostDestroy(Activity activity) {
        lifecycleState = LifecycleState.BEFORE_CREATE;
        currentActivity = null;
        backHandler = null;
        if (reactContext != null) reactContext.setCurrentActivity(null);
    }

    /** Drops the context and its native modules; the manager is not used again. */
    public void destroy() {
        onHostDestroy(null);
        reactContext = null;
    }

    /** No JS can handle back, so it goes to the handler given on host resume (if any). */
    public void onBackPressed() {
        if (backHandler != null) backHandler.invokeDefaultOnBackPressed();
    }

    /** Does nothing: with developer support off there is nothing to show, and when it is on this
     * stand-in has no dev menu either. */
    public void showDevOptionsDialog() {}

    /** Null until a root view has started an application with this manager. */
    public ReactContext getCurrentReactContext() {
        return reactContext;
    }
}
