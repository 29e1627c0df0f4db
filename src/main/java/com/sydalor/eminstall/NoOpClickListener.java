/*
 * A single shared click listener that ignores every click, for buttons whose only effect is
 * closing the dialog.
 */
package com.sydalor.eminstall;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
  public static final NoOpClickListener INSTANCE;

  @Override
  public final void onClick(DialogInterface dialog, int which) {
  }

  static {
    INSTANCE = new NoOpClickListener();
  }
}
