/*
 * Shows a one-off alert with a title, a message and a single OK button that does nothing beyond
 * closing the dialog.
 */
package com.sydalor.eminstall;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import kotlin.jvm.internal.Intrinsics;

public final class AlertDialogs {

  /**
   * All three arguments must be non-null or the checks throw; the context must be able to host a
   * window, such as an Activity, for show to work.
   */
  public static final void showAlert(Context context, String title, String message) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(title, "title");
    Intrinsics.checkNotNullParameter(message, "message");

    AlertDialog dialog = (new AlertDialog.Builder(context)).create();
    Intrinsics.checkNotNullExpressionValue(dialog, "AlertDialog.Builder(context).create()");
    dialog.setTitle(title);
    dialog.setMessage(message);
    // Its listener does nothing, and the button just dismisses the dialog.
    dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", NoOpClickListener.INSTANCE);
    dialog.show();
  }
}
