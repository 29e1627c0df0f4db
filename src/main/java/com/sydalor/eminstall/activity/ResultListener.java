/*
 * Callback through which the hosting activity receives a request code, a result code and an Intent
 * from the dialog fragments that call it.
 */
package com.sydalor.eminstall.activity;

import android.content.Intent;

public interface ResultListener {
    void onDialogResult(int requestCode, int resultCode, Intent data);
}
