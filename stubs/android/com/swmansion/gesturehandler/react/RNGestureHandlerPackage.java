// Stand-in for react-native-gesture-handler (com.swmansion.gesturehandler.react.RNGestureHandlerPackage): a ReactPackage with no native modules and no view managers; nothing
// native or JavaScript runs.
package com.swmansion.gesturehandler.react;

import com.facebook.react.EmptyPackage;

public class RNGestureHandlerPackage extends EmptyPackage {
}
