// Stand-in for @react-native-async-storage/async-storage (com.reactnativecommunity.asyncstorage.AsyncStoragePackage): a ReactPackage with no native modules and no view managers; nothing
// native or JavaScript runs.
package com.reactnativecommunity.asyncstorage;

import com.facebook.react.EmptyPackage;

public class AsyncStoragePackage extends EmptyPackage {
}
