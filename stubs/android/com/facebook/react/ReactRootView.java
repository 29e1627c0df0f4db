// Stand-in for React Native (com.facebook.react.ReactRootView): an empty FrameLayout. Starting an
// application makes the manager create its context and native modules; no JavaScript runs and
// nothing is rendered.
package com.facebook.react;

import android.content.Context;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
    private ReactInstanceManager manager;
    private String moduleName;

    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName) {
        this.manager = reactInstanceManager;
        this.moduleName = moduleName;
        reactInstanceManager.startApplication(this);
    }

    /** Forgets the manager and module name; getJSModuleName() is null afterwards. */
    public void unmountReactApplication() {
        manager = null;
        moduleName = null;
    }

    /** The manager this view started, or null once unmounted. */
    public ReactInstanceManager getReactInstanceManager() {
        return manager;
    }

    public String getJSModuleName() {
        return moduleName;
    }
}
