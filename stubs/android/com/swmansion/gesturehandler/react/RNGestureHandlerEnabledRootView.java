// Stand-in for react-native-gesture-handler (RNGestureHandlerEnabledRootView): a plain
// ReactRootView; no gestures are recognised and no JavaScript runs.
package com.swmansion.gesturehandler.react;

import android.content.Context;

import com.facebook.react.ReactRootView;

public class RNGestureHandlerEnabledRootView extends ReactRootView {
    public RNGestureHandlerEnabledRootView(Context context) {
        super(context);
    }
}
