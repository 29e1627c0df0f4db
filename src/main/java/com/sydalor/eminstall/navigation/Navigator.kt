@file:JvmName("Navigator")

package com.sydalor.eminstall.navigation

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.util.Log
import android.view.View
import com.sydalor.eminstall.EIApplication
import com.sydalor.eminstall.MainActivity
import com.sydalor.eminstall.R
import com.sydalor.eminstall.reactnativebridge.RNLoginActivity
import com.sydalor.eminstall.ui.eula.EULAActivity

/*
 * These functions handle transitions between activities.
 */

/**
 * Do a cross fade animation from one view to another
 *
 * @param from View to fade out
 * @param to View to fade in
 */
fun crossFade(
    from: View,
    to: View,
    animationDuration: Long = 300
) {
    to.apply {
        // Starts transparent but visible so that the fade-in can be seen.
        alpha = 0f
        visibility = View.VISIBLE
        // setListener(null) clears any listener left on this view's animator, such as an earlier
        // crossFade's hide-on-end, which would otherwise hide the view again.
        animate()
            .alpha(1f)
            .setDuration(animationDuration)
            .setListener(null)
    }

    from.animate()
        .alpha(0f)
        .setDuration(animationDuration)
        .setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // The outgoing view leaves the layout only once its fade has finished. The default
                // duration is 300 ms.
                from.visibility = View.GONE
            }
        })
}

/**
 * Presents the EULA Activity in the same context as the current activity.
 *
 * @param fromActivity The activity which the EULA is being presented from
 * @param isManualPresent When not null, passed on as "eulaDecisionRequired" and the EULA is started in a new task
 * @param animated True if a transition animation should be shown.
 */
fun presentEula(fromActivity: ContextWrapper, isManualPresent: Boolean? = null, animated: Boolean = true) {
    Log.i("EMCBInstall", "Present: EULAActivity")
    val eulaIntent = Intent(fromActivity, EULAActivity::class.java)
    // When null, neither the extra nor the NEW_TASK flag is added.
    if (isManualPresent != null) {
        eulaIntent.putExtra("eulaDecisionRequired", isManualPresent)
        eulaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    fromActivity.startActivity(eulaIntent)

    // Transition overrides and finish apply only when the context is an Activity. Other wrappers
    // are not finished.
    if (animated && fromActivity is Activity) {
        fromActivity.overridePendingTransition(
            R.anim.fade_in,
            R.anim.fade_out
        )
    }

    if (fromActivity is Activity) {
        fromActivity.finish()
    }
}

/**
 * Presents the Login Activity for the user to login.
 *
 * @param fromActivity The activity which the Login is being presented from
 * @param errorMessage When not null, a message to show on the login activity.
 * @param animated True if a transition animation should be shown.
 */
fun presentLogin(fromActivity: Activity, errorMessage: String? = null, animated: Boolean = true) {
    Log.i("EMCBInstall", "Present: LoginActivity")
    val loginIntent = Intent(fromActivity, RNLoginActivity::class.java)
    if (errorMessage != null) {
        loginIntent.putExtra("msg", errorMessage)
    }
    fromActivity.startActivity(loginIntent)

    if (animated) {
        fromActivity.overridePendingTransition(
            R.anim.fade_in,
            R.anim.fade_out
        )
    }

    // Finished after starting login, so back does not return here.
    fromActivity.finish()
}

/**
 * Forces presentation of the login activity in a new task.
 *
 * @param errorMessage The user-visible reason the login activity is being displayed.
 */
fun forceLogin(errorMessage: String) {
    Log.i("EMCBInstall", "Present: LoginActivity via FORCE")
    val applicationContext: Context = EIApplication.getInstance()
    val loginIntent = Intent(applicationContext, RNLoginActivity::class.java)
    // Starting from the application context needs NEW_TASK. CLEAR_TASK drops the existing
    // activities so back cannot return to them.
    loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    loginIntent.putExtra("msg", errorMessage)
    applicationContext.startActivity(loginIntent)
}

/**
 * Presents the main Activity.
 *
 * @param fromActivity Activity to present from. Gets finished by this method.
 * @param animated True if a transition animation should be shown.
 */
fun presentMain(fromActivity: Activity, animated: Boolean = true) {
    Log.i("EMCBInstall", "Present: MainActivity")

    val mainIntent = Intent(fromActivity, MainActivity::class.java)
    // If MainActivity is already in the task, the activities above it are cleared.
    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    fromActivity.startActivity(mainIntent)

    if (animated) {
        fromActivity.overridePendingTransition(
            R.anim.fade_in,
            R.anim.fade_out
        )
    }

    fromActivity.finish()
}
