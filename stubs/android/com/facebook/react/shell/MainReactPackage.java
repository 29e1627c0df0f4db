// Stand-in for React Native (com.facebook.react.shell.MainReactPackage): a ReactPackage with no native modules and no view managers; nothing
// native or JavaScript runs.
package com.facebook.react.shell;

import com.facebook.react.EmptyPackage;

public class MainReactPackage extends EmptyPackage {
}
