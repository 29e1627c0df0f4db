/*
 * Registers the login bridge with React Native: the activity and SessionStore given to the
 * constructor are passed into one LoginManagerModule each time createNativeModules is called, and
 * no view managers are supplied.
 */
package com.sydalor.eminstall.reactnativebridge;

import android.app.Activity;

import com.sydalor.eminstall.ui.session.SessionStore;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import com.facebook.react.ReactPackage;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.List;

/**
 * Package class representing all exposed native modules for ReactNative consumption
 */
public final class LoginPackage implements ReactPackage {

    private final Activity activity;
    private final SessionStore loginStore;
    public LoginPackage(Activity parentActivity, SessionStore loginStore) {
        this.activity = parentActivity;
        this.loginStore = loginStore;
    }

    @Override public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // A new module is built on each call with this package's activity and store, so every
        // module it creates shares the same SessionStore instance.
        modules.add(new LoginManagerModule(reactContext, this.activity, this.loginStore));
        return modules;
    }

    /**
     * Returns CollectionsKt.emptyList() as is; this package builds no view managers of its own.
     */
    @Override public List<ViewManager<?, ?>> createViewManagers(ReactApplicationContext reactContext) {
        return CollectionsKt.emptyList();
    }
}
