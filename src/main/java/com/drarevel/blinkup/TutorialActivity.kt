/*
 * Runs a paged setup walkthrough that gathers network settings and then starts the commissioning
 * launch through CloudLaunchConfig. onCreate builds the pages from the intent's mode and advanced
 * flag, wires TutorialView's finish and location listeners, and asks FetchEnrollService for
 * commissioning data for the parent location. Results arrive as local broadcasts to
 * enrollReceiver, which is registered only between onStart and onStop: success stores the data and
 * may resume a config waiting in pendingNetworkConfig, and failure shows a retry dialog. When the
 * user finishes, the config either launches at once or waits behind a loading dialog until data
 * arrives. After each launch the stored data is cleared and a fresh fetch is queued.
 */
package com.drarevel.blinkup

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.sydalor.eminstall.AccessControl
import com.sydalor.eminstall.EIApplication
import com.sydalor.eminstall.R
import com.sydalor.eminstall.ServerConfig
import com.sydalor.eminstall.activity.ConfirmDialogFragment
import com.sydalor.eminstall.activity.ProgressDialogFragment
import com.sydalor.eminstall.activity.ResultListener
import com.sydalor.eminstall.model.AppCenterEvent
import com.sydalor.eminstall.model.AppState
import com.sydalor.eminstall.model.BUNetworkConfig
import com.sydalor.eminstall.model.CommissioningData
import com.sydalor.eminstall.model.LocationData
import com.sydalor.eminstall.service.FetchEnrollService
import com.sydalor.eminstall.service.RefreshTokenService
import com.sydalor.eminstall.navigation.presentMain
import com.sydalor.eminstall.ui.session.SessionStore
import com.sydalor.eminstall.widget.ProxySettingsForm
import com.sydalor.eminstall.widget.StaticIpSettingsForm
import com.sydalor.eminstall.widget.TutorialView
import com.sydalor.eminstall.widget.WifiFormController
import javax.inject.Inject

class TutorialActivity : FragmentActivity(), ResultListener {
    /**
     * Read from the "mode" intent extra. It decides which network page is built, whether the
     * advanced pages can appear, and whether the completion screen gets a timeout of 140000 or
     * 90000.
     */
    enum class Mode {
        WIRELESS, ETHERNET, CELLULAR
    }

    /**
     * Assigned in onCreate before any listener or receiver can use it; as lateinit it throws if
     * read earlier.
     */
    private lateinit var tutorialView: TutorialView
    /**
     * Location whose commissioning data is fetched. It starts from the intent and is replaced by
     * the location listener; startBlinkup returns early while it is null.
     */
    private var parentLocationId: String? = null
    /**
     * Latest data from a success broadcast. It is cleared when the location changes and after each
     * launch, so the next launch waits for a fresh fetch.
     */
    private var commissioningData: CommissioningData? = null

    /**
     * From the "advancedSettings" extra. It adds the static IP and proxy pages for wireless or
     * ethernet and picks which attempt event is logged.
     */
    private var advancedSettings: Boolean = false
    private val emptyCallback = object : Marker {}

    // Network config waiting for commissioning data before BlinkUp can start.
    private var pendingNetworkConfig: BUNetworkConfig? = null

    @Inject lateinit var loginStore: SessionStore
    @Inject lateinit var serverConfig: ServerConfig
    @Inject lateinit var accessControl: AccessControl

    /**
     * Kept so resumePendingConfig and showFailureDialog can dismiss it once a broadcast arrives.
     */
    private var loadingDialog: ProgressDialogFragment? = null
    private var failureDialog: ConfirmDialogFragment? = null

    /**
     * Set when a config is parked waiting for data, or when the intent asks to jump straight to
     * the last page. resumePendingConfig launches only while it is true, and startBlinkup clears
     * it.
     */
    private var immediateBlinkUp = false

    /**
     * Replaces any loading dialog with a retry dialog whose request code 1004 is handled in
     * onDialogResult. A null message falls back to fixed text.
     */
    private fun showFailureDialog(failureMessage: String?) {
        loadingDialog?.dismiss()
        val dialog = ConfirmDialogFragment.Builder()
            .setTitleId(R.string.commissioningData_failed)
            .setPositiveButtonId(R.string.try_again)
            .setMessage(failureMessage ?: "Continue to Try Again")
            .setRequestCode(1004)
            .build()

        failureDialog = dialog
        dialog.showSafely(supportFragmentManager, "confirm")
    }

    /**
     * Launches at once when data is present. Otherwise the config is parked and a loading dialog
     * with a hidden cancel button stays up until a success broadcast reaches resumePendingConfig.
     */
    private fun handleNetworkConfig(config: BUNetworkConfig) {
        if (commissioningData != null) {
            startBlinkup(config)
        } else {
            // We don't have commissioning data yet in order to start BlinkUp so save our network config info.
            pendingNetworkConfig = config
            immediateBlinkUp = true

            // Show a dialog while loading the enroll data.
            val dialog = ProgressDialogFragment.Builder()
                .setMessageId(R.string.commissioningData_loading)
                .setHideCancelButton(true)
                .setRequestCode(1005)
                .build()

            loadingDialog = dialog
            dialog.show(supportFragmentManager, "connectivityLoading")
        }
    }

    // This function will return if no pending network Config exists or if we do not have commissioning data yet.
    private fun resumePendingConfig() {
        // Also runs after data is cleared to null; nothing happens then, and any loading dialog
        // stays open.
        if (commissioningData != null) {
            loadingDialog?.dismiss()
            if (immediateBlinkUp) {
                pendingNetworkConfig?.let { config ->
                    startBlinkup(config)
                }
            }
        }
    }

    /**
     * Null is passed on a location change and after a launch to drop stale data.
     */
    private fun onCommissioningDataReceived(data: CommissioningData?) {
        commissioningData = data
        resumePendingConfig()
    }

    // Does nothing until commissioning data and a parent location are available.
    private fun startBlinkup(config: BUNetworkConfig) {
        // Both locals shadow the fields. If either field is null the call returns silently, and on
        // the direct path from handleNetworkConfig the config is not kept in pendingNetworkConfig.
        val parentLocationId: String = parentLocationId ?: return
        val commissioningData: CommissioningData = commissioningData ?: return
        // Destructures by component order into the wireless form state, static IP settings and
        // proxy settings; wireless is null for ethernet or cellular.
        val (wireless, staticIpSettings, proxySettings) = config

        if (advancedSettings) {
            Log.i("EMCBInstall", "Tutorial: Advanced BlinkUp")
            AppCenterEvent.log("attempted_advanced_blinkup")
        } else {
            Log.i("EMCBInstall", "Tutorial: Basic BlinkUp")
            AppCenterEvent.log("attempted_basic_blinkup")
        }
        val enrollmentToken = commissioningData.enrollToken
        val planId = commissioningData.planId
        val legacyEnrollment = intent.getBooleanExtra("legacyMode", false)
        // The cast needs the "mode" extra to be present.
        val mode = intent.getSerializableExtra("mode") as Mode

        val launchConfig = CloudLaunchConfig.getInstance()
        val completeIntent = Intent(this, BlinkupCompleteActivity::class.java)
        // Copies all of this activity's extras, so mode, legacyMode and the others reach the
        // completion screen too.
        completeIntent.replaceExtras(intent)
        val timeout = if (mode == Mode.CELLULAR) 140000 else 90000
        completeIntent.putExtra("timeout", timeout)

        // Pass the commissioning data on to the completion screen.
        completeIntent.putExtra("com.sydalor.corp.enroll.success.extras.commissioningData", commissioningData)
        completeIntent.putExtra("parentLocationId", parentLocationId)

        launchConfig.defaultIntent = completeIntent
        // Intent.getExtras returns a copy, so the view writes its state into that copy and it is
        // put back. The extras are non-null because extras were just added.
        val extras = launchConfig.defaultIntent.extras
        tutorialView.saveState(extras)
        launchConfig.defaultIntent.replaceExtras(extras!!)

        // Instrumented tests go straight to the completion screen and skip the launch.
        if (AppState.isInstrumentedTest()) {
            startActivity(launchConfig.defaultIntent)
        } else if (wireless?.mode == R.id.wps_form) {
            launchConfig.startWpsBlinkup(
                this@TutorialActivity,
                enrollmentToken,
                planId,
                wireless.wpsPin,
                proxySettings,
                staticIpSettings,
                legacyEnrollment
            )
        } else {
            launchConfig.startBlinkup(
                this@TutorialActivity,
                enrollmentToken,
                planId,
                wireless?.ssid,
                wireless?.password,
                proxySettings,
                staticIpSettings,
                legacyEnrollment
            )
        }

        // Clearing the data and the flag means a repeated finish has to wait for new data.
        onCommissioningDataReceived(null)
        immediateBlinkUp = false

        // Refresh commissioning data for the selected location.
        val id = tutorialView.location?.id ?: this.parentLocationId
        if (id != null) {
            FetchEnrollService.startEnqueue(this, id, true)
        }
    }

    /**
     * Writes overrides to "eimpPreferences". A null setting removes its key, and apply saves the
     * changes asynchronously.
     */
    private fun persistOverrides(newStaticIpSettings: IpSettings?, newProxySettings: ProxySettings?) {
        val prefs = getSharedPreferences("eimpPreferences", Context.MODE_PRIVATE)
        val editor = prefs.edit()

        if (newStaticIpSettings == null) {
            editor.remove("eimp:staticIp")
        } else {
            val value = StaticIpSettingsForm.formatSettings(newStaticIpSettings)
            editor.putString("eimp:staticIp", value)
        }

        if (newProxySettings == null) {
            editor.remove("eimp:proxy")
        } else {
            val value = ProxySettingsForm.formatSettings(newProxySettings)
            editor.putString("eimp:proxy", value)
        }

        editor.apply()
    }

    public override fun onDialogResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 1005 is the loading dialog and 1004 the failure dialog; any other code belongs to the
        // view's own dialogs.
        when (requestCode) {
            1005 -> {
                // Nothing to do when the loading dialog closes.
            }
            1004 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Start over
                    pendingNetworkConfig?.let(::handleNetworkConfig)
                    // Without a selected location in the view no fetch is started, and the loading
                    // dialog waits for some other broadcast.
                    tutorialView.location?.id?.let { parentId ->
                        FetchEnrollService.startFetch(this, parentId, true)
                    }
                } else {
                    // Main menu
                    presentMain(this)
                }
            }
            else -> {
                tutorialView.onDialogResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A location result changes the selection only on RESULT_OK with a LocationData extra; the
        // view's listener then triggers the fetch.
        if (requestCode == 12345) {
            val newLocationData = data?.getSerializableExtra("newLocationData") as? LocationData
            if (resultCode == Activity.RESULT_OK && newLocationData != null) {
                tutorialView.selectLocation(newLocationData)
            }
        } else {
            // Every other request code is passed to CloudLaunchConfig, and the activity finishes
            // whatever the result.
            val launchConfig = CloudLaunchConfig.getInstance()
            launchConfig.handleActivityResult(this, requestCode, resultCode, data)
            finish()
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps this window out of screenshots and non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        (application as EIApplication).component.injectTutorialActivity(this)

        advancedSettings = intent.getBooleanExtra("advancedSettings", false)

        tutorialView = TutorialView(this)
        setContentView(tutorialView)
        val pages = ArrayList<TutorialView.TutorialPage>()
        val mode: Mode = intent.getSerializableExtra("mode") as Mode

        // The organization and location pages always come first.
        pages.add(
            TutorialView.TutorialPage.PageBuilder(R.string.organization_title, R.string.organization_message)
                .setType(TutorialView.TutorialPage.PageType.ORGANIZATION)
                .build()
        )

        pages.add(
            TutorialView.TutorialPage.PageBuilder(R.string.location_title, R.string.location_message)
                .setType(TutorialView.TutorialPage.PageType.LOCATION)
                .build()
        )

        // Cellular mode adds no network page of its own.
        when(mode) {
            Mode.WIRELESS -> {
                pages.add(
                    TutorialView.TutorialPage.PageBuilder(R.string.add_wifi_info_title, R.string.add_wifi_info_msg)
                        .setType(TutorialView.TutorialPage.PageType.WIFI_INFO)
                        .build()
                )
            }
            Mode.ETHERNET -> {
                pages.add(
                    TutorialView.TutorialPage.PageBuilder(R.string.ethernet_title, R.string.ethernet_msg)
                        .setImage(R.drawable.tutorial_connect_ethernet)
                        .build()
                )
            }
            else -> {}
        }



        // The advanced pages appear only for wireless or ethernet with the advanced flag set.
        if ((mode == Mode.WIRELESS || mode == Mode.ETHERNET) && advancedSettings) {
            pages.add(
                TutorialView.TutorialPage.PageBuilder(R.string.static_ip_title, R.string.static_ip_msg)
                    .setType(TutorialView.TutorialPage.PageType.STATIC_IP)
                    .build()
            )
            pages.add(
                TutorialView.TutorialPage.PageBuilder(R.string.proxy_title, R.string.proxy_msg)
                    .setType(TutorialView.TutorialPage.PageType.PROXY)
                    .build()
            )
        }

        // Expert users skip the power-up page.
        if (!AppState.isExpertUser()) {
            val imageResId = if (mode == Mode.ETHERNET) R.drawable.tutorial_power_up_ethernet else R.drawable.tutorial_enable_blinkup
            pages.add(
                TutorialView.TutorialPage.PageBuilder(R.string.power_up_title, R.string.power_up_msg)
                    .setImage(imageResId)
                    .setType(TutorialView.TutorialPage.PageType.CONNECTIVITY)
                    .build(),
            )
        }

        val imageResId = if(mode == Mode.ETHERNET) R.drawable.tutorial_blinkup_ethernet else R.drawable.tutorial_blinkup

        // The page that triggers the finish listener is always last.
        pages.add(
            TutorialView.TutorialPage.PageBuilder(R.string.blinkup_title, R.string.blinkup_msg)
                .setImage(imageResId)
                .setFooter(R.drawable.ic_warning, R.string.setup_footer_text)
                .setType(TutorialView.TutorialPage.PageType.START_BLINKUP)
                .build(),
        )

        var position: Int = intent.getIntExtra("position", 0)
        // A saved position overrides the one from the intent.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("position", 0)
        }

        immediateBlinkUp = intent.getBooleanExtra("immediateBlinkUp", false)
        parentLocationId = intent.getStringExtra("parentLocationId")

        // Move the user to the end of the tutorial.
        if (immediateBlinkUp) {
            // Example: wireless, advanced, non-expert gives organization, location, wifi, static
            // IP, proxy, connectivity and start, which is 7 pages, so position becomes 6.
            position = Math.max(pages.size - 1, 0)
        }

        tutorialView.setup(pages, position)

        tutorialView.setOnFinishListener(object : TutorialView.FinishListener {
            override fun onFinish(
                wireless: WifiFormController.WifiFormState?,
                staticIpSettings: IpSettings?,
                proxySettings: ProxySettings?
            ) {
                // In wireless mode a missing wifi state closes the screen; ethernet and cellular
                // continue with null wireless.
                if (wireless == null && mode != Mode.ETHERNET && mode != Mode.CELLULAR) {
                    finish()
                } else {
                    // Overrides are saved before the launch is attempted, even if it then waits
                    // for data.
                    persistOverrides(staticIpSettings, proxySettings)
                    val config = BUNetworkConfig(wireless, staticIpSettings, proxySettings)
                    handleNetworkConfig(config)
                }
            }
        })

        tutorialView.setOnLoadcenterSelectionListener(object : TutorialView.LocationSelectionListener {
            override fun onLocationSelected(location: LocationData?) {
                val id: String? = location?.id
                // Null or empty ids are ignored. Otherwise queued fetches are dropped, old data is
                // cleared, and data is fetched for the new location.
                if (location != null && id != null && id.isNotEmpty()) {
                    parentLocationId = id
                    FetchEnrollService.clearAllQueues()
                    onCommissioningDataReceived(null)
                    FetchEnrollService.startFetch(this@TutorialActivity, id, true)
                }
            }
        })

        // Restore from the bundle first, then overwrite with instance state.
        tutorialView.restoreState(intent.extras)
        if (savedInstanceState != null) {
            tutorialView.restoreState(savedInstanceState)
        }

        // Start early if we can fetch commissioning data for the initially selected location.
        if (commissioningData == null) {
            parentLocationId?.let { parentId ->
                FetchEnrollService.startFetch(this, parentId, true)
            }
        }

        // Immediately warn about seizures.
        if (immediateBlinkUp) {
            // Jumping straight to the last page shows the seizure warning before anything else.
            tutorialView.showSeizureWarning()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate under the same key.
        outState.putInt("position", tutorialView.position)
        tutorialView.saveState(outState)
    }

    override fun onStart() {
        super.onStart()
        // Broadcasts sent while the activity is stopped are not received, because the receiver is
        // registered only from here until onStop.
        LocalBroadcastManager.getInstance(this).registerReceiver(enrollReceiver, enrollFilter)

        // Refresh the auth token.
        RefreshTokenService.verifyAccessToken(this)
    }

    override fun onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(enrollReceiver)
        super.onStop()
    }

    /**
     * A failure shows the retry dialog; a success stores the data and may resume a parked config.
     */
    private inner class EnrollReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            when (intent?.action) {
                "com.sydalor.corp.enroll.failure" -> {
                    val message = intent?.getStringExtra("com.sydalor.corp.enroll.success.extras.failureMessage")
                    showFailureDialog(message)
                }

                "com.sydalor.corp.enroll.success" -> {
                    // The cast needs the success broadcast to carry the commissioning data extra.
                    val data = intent?.getSerializableExtra("com.sydalor.corp.enroll.success.extras.commissioningData") as CommissioningData
                    onCommissioningDataReceived(data)
                }
            }
        }
    }

    // Cache intent filters
    private val enrollFilter = IntentFilter().apply {
        // Accepts only the two actions handled by EnrollReceiver.
        addAction("com.sydalor.corp.enroll.failure")
        addAction("com.sydalor.corp.enroll.success")
    }

    // Receives enroll results from FetchEnrollService.
    private val enrollReceiver = EnrollReceiver()
}
