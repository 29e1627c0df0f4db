// Stand-in for react-native-webview (com.reactnativecommunity.webview.RNCWebViewPackage): a ReactPackage with no native modules and no view managers; nothing
// native or JavaScript runs.
package com.reactnativecommunity.webview;

import com.facebook.react.EmptyPackage;

public class RNCWebViewPackage extends EmptyPackage {
}
