/*
 * Hosts the main screen. After dependency injection it wires the connect and disconnect buttons,
 * the toolbar and the navigation drawer, then sends the user to login when there is no session.
 * While logged in it listens for local refresh-timer broadcasts and schedules the timer from the
 * stored token expiry. When the timer fires it refreshes the token off the main thread and
 * reschedules, or logs out when a refresh is not possible. Each resume checks the stored token,
 * and the two buttons stay disabled while a child screen is open, until onActivityResult
 * re-enables them.
 */
package com.sydalor.eminstall

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.sydalor.eminstall.activity.ConnectActivity
import com.sydalor.eminstall.activity.DisconnectActivity
import com.sydalor.eminstall.activity.ResultListener
import com.sydalor.eminstall.model.AppState
import com.sydalor.eminstall.model.MenuHelper
import com.sydalor.eminstall.navigation.presentLogin
import com.sydalor.eminstall.service.RefreshTimerService
import com.sydalor.eminstall.service.RefreshTokenService
import com.sydalor.eminstall.ui.session.SessionStore
import com.sydalor.eminstall.ui.session.UpdateHelper
import com.google.android.material.navigation.NavigationView
import kotlinx.coroutines.runBlocking
import javax.inject.Inject

class MainActivity : AppCompatActivity(), ResultListener {

    /**
     * Disabled together with disconnectButton while a child screen is open or logout runs. Both
     * are assigned in onCreate before any path that toggles them.
     */
    private lateinit var configureButton: View
    private lateinit var disconnectButton: View
    private lateinit var drawerLayout: DrawerLayout

    /**
     * These three lateinit fields are filled only when injectMainActivity runs in onCreate, and
     * reading them earlier throws.
     */
    @Inject
    lateinit var serverConfig: ServerConfig

    @Inject
    lateinit var loginStore: SessionStore

    @Inject
    lateinit var accessControl: AccessControl

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before the findViewById calls. Injection on the next line must
        // come before setupNavigationDrawer and the login check, because both read the injected
        // stores.
        setContentView(R.layout.main)
        (application as EIApplication).component.injectMainActivity(this)

        configureButton = findViewById(R.id.configure_button)
        configureButton.setOnClickListener { openConnectActivity() }

        disconnectButton = findViewById(R.id.disconnect_button)
        disconnectButton.setOnClickListener { openDisconnectActivity() }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)

        drawerLayout = findViewById(R.id.drawer_layout)
        val navigationView = findViewById<NavigationView>(R.id.navigation_view)
        setupNavigationDrawer(drawerLayout, navigationView)

        // Returning here leaves the receiver unregistered and no timer scheduled, so a logged-out
        // start does no refresh work.
        if (!accessControl.isLoggedIn()) {
            Log.i("EMCBInstall", "Main: Going to login, no access token")
            presentLogin(this)
            return
        }

        LocalBroadcastManager.getInstance(this)
            .registerReceiver(refreshTimerReceiver, refreshFilter)

        // No timer is scheduled when the store holds no expiry date.
        loginStore.accessTokenExpiryDate?.let {
            RefreshTimerService.scheduler.schedule(it)
        }
    }

    override fun onStart() {
        super.onStart()
        // The extra comes from the intent that launched this activity, and it is null when absent.
        val message = intent.getCharSequenceExtra("versionCheckDialog")
        UpdateHelper.showUpdatePrompt(supportFragmentManager, message)
    }

    private fun openConnectActivity() {
        setButtonsEnabled(false)
        val intent = Intent(this, ConnectActivity::class.java)
        // Copies every extra of this activity's launch intent onto the ConnectActivity intent.
        intent.replaceExtras(getIntent())
        startActivityForResult(intent, CONNECT_REQUEST_CODE)
    }

    private fun openDisconnectActivity() {
        setButtonsEnabled(false)
        startActivityForResult(Intent(this, DisconnectActivity::class.java), DISCONNECT_REQUEST_CODE)
    }

    /**
     * Re-enables the buttons after any child result, whatever its code or data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        setButtonsEnabled(true)
    }

    override fun onDialogResult(requestCode: Int, resultCode: Int, data: Intent) {
        // Only a successful result for the connect request code opens the store. Disconnect
        // results and cancellations are ignored here.
        if (requestCode == CONNECT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            UpdateHelper.openStore(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        RefreshTimerService.scheduler.cancel()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshTimerReceiver)
    }

    override fun onResume() {
        super.onResume()

        // Checked on every resume, so a token cleared while another screen was in front logs the
        // user out on return.
        if (loginStore.accessToken == null) {
            Log.i("EMCBInstall", "Main: Logging out, no access token")
            logout()
        } else {
            RefreshTokenService.verifyAccessToken(this)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                drawerLayout.openDrawer(GravityCompat.START)
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onBackPressed() {
        drawerLayout.closeDrawer(GravityCompat.START)
    }

    /**
     * Buttons are disabled first so no child screen can be opened while the session and AppState
     * are cleared and login is shown.
     */
    private fun logout() {
        Log.i("EMCBInstall", "Main: Logging out")
        setButtonsEnabled(false)
        accessControl.logout()
        AppState.clearData()
        presentLogin(this)
    }

    private fun setButtonsEnabled(isEnabled: Boolean) {
        configureButton.isEnabled = isEnabled
        disconnectButton.isEnabled = isEnabled
    }

    private fun setupNavigationDrawer(drawerLayout: DrawerLayout,
                                      navigationView: NavigationView) {
        val usernameView: TextView = navigationView.getHeaderView(0).findViewById(R.id.username)

        loginStore.email?.let {
            usernameView.text = getString(R.string.signed_in_as, it.trim { ch -> ch <= ' ' })
            usernameView.visibility = View.VISIBLE
        } ?: run { usernameView.visibility = View.GONE }

        MenuHelper.INSTANCE.setupMenuItemListeners(this, navigationView)

        // Returning true consumes the click, so the menu's default handling does not run for
        // logout.
        navigationView.menu.findItem(R.id.action_logout)
            .setOnMenuItemClickListener {
                if (it.itemId == R.id.action_logout) {
                    logout()
                }
                true
            }

        drawerLayout.closeDrawer(GravityCompat.START)
    }

    private fun setupToolbar(toolbar: Toolbar) {
        setSupportActionBar(toolbar)

        // The home button shows the menu icon. Its clicks reach onOptionsItemSelected as
        // android.R.id.home and open the drawer.
        supportActionBar?.also { actionBar ->
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu)
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
    }

    private val refreshFilter = IntentFilter().apply {
        addAction("com.sydalor.eminstall.REFRESH_TIMER_EXPIRED")
        addAction("com.sydalor.eminstall.REFRESH_TIMER_CANCELLED")
    }

    private val refreshTimerReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            when (intent?.action) {
                "com.sydalor.eminstall.REFRESH_TIMER_EXPIRED" -> {
                    // Outside the refresh window the session is ended rather than refreshed.
                    if (loginStore.isRefreshWindowOpen()) {
                        // The refresh blocks in runBlocking, so it runs on a new thread.
                        // LocalBroadcastManager delivers onReceive on the main thread.
                        Thread {
                            val result = runBlocking {
                                RefreshTokenService.awaitAccessToken()
                            }
                            // A failed refresh or a missing new expiry ends the session. Otherwise
                            // the timer is rescheduled from the expiry now in the store.
                            if (result == null || loginStore.accessTokenExpiryDate == null) {
                                EIApplication.instance.logout()
                            } else {
                                RefreshTimerService.scheduler.schedule(loginStore.accessTokenExpiryDate!!)
                            }
                        }.start()
                    } else {
                        EIApplication.instance.logout()
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Request codes passed to startActivityForResult. Disconnect is one above connect, so
         * 1001.
         */
        private const val CONNECT_REQUEST_CODE = 1000
        private const val DISCONNECT_REQUEST_CODE = CONNECT_REQUEST_CODE + 1
    }
}
