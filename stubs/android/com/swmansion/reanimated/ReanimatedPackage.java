// Stand-in for react-native-reanimated (com.swmansion.reanimated.ReanimatedPackage): a ReactPackage with no native modules and no view managers; nothing
// native or JavaScript runs.
package com.swmansion.reanimated;

import com.facebook.react.EmptyPackage;

public class ReanimatedPackage extends EmptyPackage {
}
