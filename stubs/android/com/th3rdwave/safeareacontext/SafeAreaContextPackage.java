// Stand-in for react-native-safe-area-context (com.th3rdwave.safeareacontext.SafeAreaContextPackage): a ReactPackage with no native modules and no view managers; nothing
// native or JavaScript runs.
package com.th3rdwave.safeareacontext;

import com.facebook.react.EmptyPackage;

public class SafeAreaContextPackage extends EmptyPackage {
}
