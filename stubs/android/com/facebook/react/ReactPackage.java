// Stand-in for React Native (com.facebook.react.ReactPackage): a package hands native modules and
// view managers to a ReactInstanceManager. No JavaScript runs anywhere in these stand-ins.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);

    List<ViewManager<?, ?>> createViewManagers(ReactApplicationContext reactContext);
}
