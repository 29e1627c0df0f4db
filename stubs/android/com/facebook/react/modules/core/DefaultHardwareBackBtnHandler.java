// Stand-in for React Native (com.facebook.react.modules.core.DefaultHardwareBackBtnHandler): the
// host's default back action, which the stand-in ReactInstanceManager calls on every back press.
package com.facebook.react.modules.core;

public interface DefaultHardwareBackBtnHandler {
    void invokeDefaultOnBackPressed();
}
