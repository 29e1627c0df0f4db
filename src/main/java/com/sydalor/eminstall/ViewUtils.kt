/*
 * Static helpers, exposed to Java through @JvmStatic, for hiding the keyboard, playing a beep,
 * detecting taps on a text view's right drawable, vibrating briefly and opening a URL in another
 * app.
 */
package com.sydalor.eminstall

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

object ViewUtils {

    @JvmStatic
    fun hideKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // Falls back to a fresh View when nothing has focus, so there is always a view to read a
        // window token from.
        val view = activity.currentFocus ?: View(activity)
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    @JvmStatic
    fun playBeep(context: Context) {
        val mediaPlayer = MediaPlayer.create(context, R.raw.beep)
        // Releases the player once playback ends. Each call creates a new player.
        mediaPlayer.setOnCompletionListener { it.release() }
        mediaPlayer.start()
    }

    @JvmStatic
    fun setDrawableClickListener(textView: TextView, listener: View.OnTouchListener) {
        // Index 2 of compoundDrawables is the right drawable. A touch counts when x falls within
        // the drawable's width from the right edge, so a view width of 500 and a drawable width of
        // 48 give x ≥ 452. Other touches return false, so normal handling continues.
        textView.setOnTouchListener { view, motionEvent ->
            textView.compoundDrawables[2]?.let {
                if (motionEvent.x >= view.width - it.bounds.width()) {
                    listener.onTouch(view, motionEvent)
                    return@setOnTouchListener true
                }
            }

            return@setOnTouchListener false
        }
    }

    @JvmStatic
    fun vibrate(context: Context) {
        val vibrator = context.getSystemService(Activity.VIBRATOR_SERVICE) as Vibrator
        // Before API 26 VibrationEffect is unavailable, so the deprecated millisecond overload is
        // used. Both branches vibrate for 200 ms.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            @Suppress("DEPRECATION")
            vibrator.vibrate(200)
        } else {
            vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }

    @JvmStatic
    fun openUrl(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(url)
        }

        // Throws ActivityNotFoundException when no app handles the URL.
        context.startActivity(intent)
    }
}
