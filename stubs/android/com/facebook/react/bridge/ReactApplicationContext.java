// Stand-in for React Native (com.facebook.react.bridge.ReactApplicationContext): a ReactContext for
// the application. No JS bridge exists.
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context) {
        super(context);
    }
}
