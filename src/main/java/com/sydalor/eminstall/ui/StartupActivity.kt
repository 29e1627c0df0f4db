/*
 * Sends launch to the main screen or to login based on AccessControl.isLoggedIn, after injecting
 * from the application component. Both paths finish this activity.
 */
package com.sydalor.eminstall.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.sydalor.eminstall.AccessControl
import com.sydalor.eminstall.EIApplication
import com.sydalor.eminstall.navigation.presentLogin
import com.sydalor.eminstall.navigation.presentMain
import javax.inject.Inject

class StartupActivity : AppCompatActivity() {
    @Inject lateinit var accessControl: AccessControl

    /**
     * Injection must come before the login check, or the lateinit accessControl field would throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (application as EIApplication).component.injectStartupActivity(this)

        // Logged-in users go to the main activity, everyone else to login
        if (accessControl.isLoggedIn()) {
            presentMain(this)
        } else {
            presentLogin(this)
        }
    }
}
