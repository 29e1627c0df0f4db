// Stand-in for React Native (com.facebook.react.uimanager.ViewManager): type only; no views are
// managed and nothing is rendered.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View, C> {
}
