// Stand-in for react-native-pager-view (com.reactnativepagerview.PagerViewPackage): a ReactPackage with no native modules and no view managers; nothing
// native or JavaScript runs.
package com.reactnativepagerview;

import com.facebook.react.EmptyPackage;

public class PagerViewPackage extends EmptyPackage {
}
