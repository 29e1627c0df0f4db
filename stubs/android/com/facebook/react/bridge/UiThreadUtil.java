// Stand-in for React Native (com.facebook.react.bridge.UiThreadUtil): posts work to the main
// Looper. The task always goes through the queue (never runs inline), so under Robolectric it runs
// when the main looper is idled.
package com.facebook.react.bridge;

import android.os.Handler;
import android.os.Looper;

public class UiThreadUtil {
    private UiThreadUtil() {}

    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
