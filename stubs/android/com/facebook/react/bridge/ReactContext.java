// Stand-in for React Native (com.facebook.react.bridge.ReactContext): a ContextWrapper holding the
// current activity and the native modules the ReactInstanceManager created. No JS bridge exists.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.ArrayList;
import java.util.List;

public class ReactContext extends ContextWrapper {
    private Activity currentActivity;
    private final List<NativeModule> modules = new ArrayList<>();

    public ReactContext(Context base) {
        super(base);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** Returns the first registered module that is an instance of the class, or null. */
    public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
        for (NativeModule module : modules) {
            if (moduleInterface.isInstance(module)) return moduleInterface.cast(module);
        }
        return null;
    }

    /** Stand-in plumbing, used by ReactInstanceManager on start, host resume and destroy. */
    public void setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
    }

    /** Stand-in plumbing, used by ReactInstanceManager to register each package's modules. */
    public void addNativeModule(NativeModule module) {
        modules.add(module);
    }
}
