// Stand-in for react-native-vector-icons (com.oblador.vectoricons.VectorIconsPackage): a ReactPackage with no native modules and no view managers; nothing
// native or JavaScript runs.
package com.oblador.vectoricons;

import com.facebook.react.EmptyPackage;

public class VectorIconsPackage extends EmptyPackage {
}
