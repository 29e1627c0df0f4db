/*
 * Shows the outcome of a device commissioning attempt. On resume it asks the server, once per
 * attempt, for the status of the enroll token passed in the intent, while a handler ticks a
 * progress indicator every 250 ms until the server answers or the timeout plus 3 seconds has
 * passed. A claimed response fills the device ID and agent URL into the result pane and switches
 * the screen to the connected state; failure responses, call errors and expiry switch it to the
 * failed state with try-again controls. ClaimState records whether the request was sent and what
 * it returned, and startTime ties progress, expiry and saved state together.
 */
package com.drarevel.blinkup

import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Html
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.TextAppearanceSpan
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.sydalor.eminstall.CommissioningStatusApi
import com.sydalor.eminstall.EIApplication
import com.sydalor.eminstall.MainActivity
import com.sydalor.eminstall.MessageDialogFragment
import com.sydalor.eminstall.Network
import com.sydalor.eminstall.ProgressImageView
import com.sydalor.eminstall.R
import com.sydalor.eminstall.ServerConfig
import com.sydalor.eminstall.ViewUtils
import com.sydalor.eminstall.activity.ConfirmDialogFragment
import com.sydalor.eminstall.activity.LinkableMessageDialogFragment
import com.sydalor.eminstall.activity.ResultListener
import com.sydalor.eminstall.activity.ToolbarActivity
import com.sydalor.eminstall.model.AppCenterEvent
import com.sydalor.eminstall.model.AppState
import com.sydalor.eminstall.model.ClaimFailureResponse
import com.sydalor.eminstall.model.ClaimResponse
import com.sydalor.eminstall.model.ClaimedResponse
import com.sydalor.eminstall.model.CommissioningData
import com.sydalor.eminstall.model.DeviceInfo
import com.sydalor.eminstall.model.UnclaimedResponse
import com.sydalor.eminstall.model.parseErrorResponse
import com.sydalor.eminstall.ui.session.SessionStore
import java.lang.ref.WeakReference
import javax.inject.Inject
import kotlin.math.max
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

class BlinkupCompleteActivity : ToolbarActivity(), ResultListener {

	private var lowerCaseColor: Int = 0
	private var otherColor: Int = 0
	@Inject lateinit var loginStore : SessionStore
	@Inject lateinit var serverConfig: ServerConfig
	private lateinit var network: Network
	/**
	 * Replaced in onCreate by the "timeout" extra. It is used as the server wait in whole seconds
	 * (90000 gives 90), as the client timeout plus 2 s (92 s), and as the denominator for
	 * progress.
	 */
	private var timeoutMillis = 90000
	private lateinit var commissioningData: CommissioningData
	private var parentLocationId: String? = null

	/**
	 * There is one instance per activity, reset only when a try-again result arrives, so a resume
	 * after the request was sent does not send it again.
	 */
	private val claimState = ClaimState()

	private lateinit var resultPane: View
	private lateinit var messageView: TextView
	private lateinit var progress: ProgressImageView
	private lateinit var explanation: TextView
	private lateinit var resendLink: View
	private lateinit var cancelButton: TextView
	private lateinit var spacer: View
	private lateinit var tryAgainButton: View
	private lateinit var tryAgainTextView: TextView
	private lateinit var whatNowLink: View
	private lateinit var shareButton: View
	private lateinit var deviceId: TextView
	private lateinit var agentUrlLabel: TextView
	private lateinit var agentUrl: TextView
	/**
	 * Set by updateAgentUrlLabel and restored from saved state; the agent URL click handler opens
	 * nothing while it is false.
	 */
	private var agentUrlValid = false
	private var activeDialog: ConfirmDialogFragment? = null

	private var decimalColor: Int = 0
	/**
	 * -1 means no attempt has started. startClaimRequest sets it on its first call, and
	 * showFailure moves it twice the timeout into the past so later expiry checks see the attempt
	 * as over.
	 */
	private var startTime = -1L
	private lateinit var handler: TimeoutHandler

	// Holds the activity weakly so pending timer messages do not leak it.
	private class TimeoutHandler(activity: BlinkupCompleteActivity) : Handler() {
		private val activity = WeakReference(activity)
		override fun handleMessage(msg: Message) {
			val owner = activity.get() ?: return
			when (msg.what) {
				MSG_TIMER_TICK -> owner.updateGatheringProgress()
			}
		}
	}

	/**
	 * Tracks one claim attempt: whether the status call was enqueued, the device data from a
	 * claimed response, and whether the device was claimed. showDeviceInfo acts only when
	 * deviceInfo is set and claimed is true.
	 */
	private class ClaimState {
		var isRequested = false
		var deviceInfo: DeviceInfo? = null
		var claimed: Boolean? = null

		fun reset() {
			isRequested = false
			deviceInfo = null
			claimed = null
		}
	}

	// Enlarges the text from start on and colors digits, lower-case letters and other characters differently.
	private fun colorizeText(text: CharSequence?, start: Int): SpannableString? {
			if (text == null) return null
			val result = SpannableString(text)
			result.setSpan(TextAppearanceSpan(this, android.R.style.TextAppearance_Large),
				start, result.length, 0)
			val length = text.length
			// Example from start 0 on "ab3X": 'a' and 'b' get the lower-case color, '3' the
			// decimal color and 'X' the other color, with one span per character. Characters
			// before start keep their default color and size.
			for (i in start until length) {
				var color = otherColor
				val c = text[i]
				if (('0' <= c) && (c <= '9'))
					color = decimalColor
				if (('a' <= c) && (c <= 'z'))
					color = lowerCaseColor
				val span = ForegroundColorSpan(color)
				result.setSpan(span, i, i + 1, 0)
			}
			return result
			}

	private fun colorizeView(view: TextView) {
		view.setText(colorizeText(view.text.toString(), 0))
	}

	/**
	 * Colors from the first occurrence of c onward; when c is absent, indexOf gives -1 and max
	 * clamps it to 0, so the whole text is colored. For "Agent\nabc" with '\n', coloring starts at
	 * index 5, including the newline.
	 */
	private fun colorizeAfter(view: TextView, c: Char) {
		val text = view.text.toString()
		view.setText(colorizeText(text, max(0, text.indexOf(c))))
	}

	/**
	 * Handles the status call enqueued by startClaimRequest. Each handled case ends either in
	 * onDeviceClaimed or in showFailure with the expert flag cleared.
	 */
	private val claimCallback: Callback<ClaimResponse?> = object : Callback<ClaimResponse?> {
		override fun onResponse(call: Call<ClaimResponse?>, response: Response<ClaimResponse?>) {
			val res = response.body()
			val claimResponse = res?.data
			if (response.isSuccessful && claimResponse != null) {
				when (claimResponse) {
					is ClaimedResponse -> {
						Log.i(TAG, "BUComp: BlinkUp Success")
						AppCenterEvent.log("blinkup_successful")
						val agentURL = claimResponse.agentURL
						// Strips characters at or below ' ' (spaces and control characters) from
						// both ends; a null ID stays null.
						val deviceID = claimResponse.deviceId?.trim { it <= ' ' }
						val deviceInfo = DeviceInfo().apply{
							agent_url = agentURL
							deviceId = deviceID
						}
						claimState.deviceInfo = deviceInfo
						onDeviceClaimed()
					}
					is ClaimFailureResponse -> {
						AppCenterEvent.log("blinkup_failed")
						// A missing error message becomes "", which showFailure treats as blank,
						// so no dialog appears.
						showFailure(claimResponse.error?.message ?: "", false)
					}
					is UnclaimedResponse -> {
						AppCenterEvent.log("blinkup_failed")
						showFailure(null, false)
					}
				}
			} else {
				// A non-2xx response, or a 2xx response with no body or no data, lands here. The
				// error body is parsed with the network's Retrofit instance to add its message.
				val errorResponse = parseErrorResponse(network.retrofit, response)
				AppCenterEvent.log("blinkup_failed")
				showFailure("An error occurred and device data could not be retrieved.\nApp Error: " + (errorResponse.error?.message
					?: ""), false)
			}
		}

		override fun onFailure(call: Call<ClaimResponse?>, throwable: Throwable) {
			Log.e(TAG, "BUComp: blinkup fail error ${throwable.localizedMessage}")
			AppCenterEvent.log("blinkup_failed")
			// A throwable whose message is exactly "timeout" is handled like an unclaimed device:
			// the failed state is shown without a dialog.
			if (throwable.message == "timeout") {
				showFailure(null, false)
			} else {
				showFailure("An error occurred and device data could not be retrieved.\nCall Error: " +
					throwable.message, false)
			}
		}
	}

	/**
	 * Called from onResume and after a try-again result. If a device ID is already shown, for
	 * example restored from saved state, it goes straight to the connected state. Otherwise it
	 * fails once more than timeout + 3 s have passed since startTime, or else shows progress,
	 * enqueues the status call once per attempt and starts the tick loop.
	 */
	private fun startClaimRequest() {
		if (startTime < 0) {
			startTime = System.currentTimeMillis()
		}
		if (TextUtils.isEmpty(deviceId.text)) {
			val curTime = System.currentTimeMillis()
			// After showFailure, startTime is still positive but far in the past, so a resume
			// after a failure fails again at once instead of sending a new call. Example: a
			// failure at time T sets startTime to T − 180000, and 180000 exceeds the 93000 limit.
			if ((startTime > 0) && (curTime - startTime > (timeoutMillis + 3000))) {
				showFailure(null, false)
			} else {
				resultPane.visibility = View.GONE
				progress.visibility = View.VISIBLE
				progress.setFailed(false)
				if (!claimState.isRequested) {
					// No call is made when the commissioning data has no enroll token; the ticks
					// still run until the expiry check fails the attempt.
					commissioningData.enrollToken?.let { enrollToken ->
						val retrofit: Retrofit = network.createRetrofit((timeoutMillis + 2000) / 1000)
						val commissioningStatusApi = retrofit.create(CommissioningStatusApi::class.java)
						val stateLookupCall = commissioningStatusApi.getCommissioningStatus(enrollToken,
							timeoutMillis / 1000)
						stateLookupCall.enqueue(claimCallback)
						// Set right after enqueue so pause/resume cycles during the wait do not
						// send a second call.
						claimState.isRequested = true
					}
				}
				// Draws the first progress step and schedules the tick loop.
				updateGatheringProgress()
			}
		} else {
			progress.setFailed(false)
			showResultPane()
			showStatusMessage(R.string.device_is_connected)
			AppState.setExpertUser(true)
		}
	}

	private fun onDeviceClaimed() {
		Log.i(TAG, "BUComp: Device was claimed")
		claimState.claimed = true
		showDeviceInfo()
	}

	// Keeps only the part after the last '/', colorized.
	private fun formatAgentUrl(agentUrl: String): CharSequence {
		var formattedUrl: CharSequence = agentUrl
		if (!TextUtils.isEmpty(agentUrl)) {
			val index = agentUrl.lastIndexOf('/')
			// Rewrites only when a '/' exists and is not the last character. "h/x/abc12" becomes
			// the colorized "abc12", while "abc" (no slash) or "h/x/" are returned as given,
			// uncolored.
			if (index in 0 until (agentUrl.length - 1)) {
				val builder = SpannableStringBuilder()
					.append(colorizeText(agentUrl.substring(index + 1, agentUrl.length), 0))
				formattedUrl = builder.subSequence(0, builder.length)
			}
		}
		return formattedUrl
	}

	private fun getDeviceIdText(): String {
		return deviceId.text.toString()
	}

    private fun initResultPane() {
	    // On API 24 and later the HTML is parsed with the CSS-colors option; older versions use
	    // the three-argument form.
	    tryAgainTextView.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				Html.fromHtml(getString(R.string.try_again_text), Html.FROM_HTML_OPTION_USE_CSS_COLORS, null, null)
			else
				Html.fromHtml(getString(R.string.try_again_text), null, null)
		    // Fills the timeout in whole seconds into the text, for example 90.
		    explanation.text = getString(R.string.gathering_device_data_explanation, timeoutMillis / 1000L)
	    colorizeView(deviceId)
	    // At creation the field holds the layout's text, which is colored from its first newline
	    // on; updateAgentUrlLabel then sets the label and validity.
	    colorizeAfter(agentUrl, '\n')
	    updateAgentUrlLabel()
    }

	private fun isLandscape() : Boolean {
		return resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
	}

	private fun findViews() {
		messageView = findViewById(R.id.message)
		progress = findViewById(R.id.progress)
		explanation = findViewById(R.id.explanation)
		spacer = findViewById(R.id.spacer)
		tryAgainButton = findViewById(R.id.try_again_button)
		tryAgainTextView = findViewById(R.id.try_again_text_view)
		resendLink = findViewById(R.id.resend_button)
		cancelButton = findViewById(R.id.cancel_button)
		whatNowLink = findViewById(R.id.what_now_button)
		shareButton = findViewById(R.id.share_button)

		resultPane = findViewById(R.id.result)
		deviceId = resultPane.findViewById(R.id.device_id)
		agentUrlLabel = resultPane.findViewById(R.id.agent_url_label)
		agentUrl = resultPane.findViewById(R.id.agent_url)

		decimalColor = ContextCompat.getColor(this, R.color.decimal_characters)
		lowerCaseColor = ContextCompat.getColor(this, R.color.lower_case_characters)
		otherColor = ContextCompat.getColor(this, R.color.other_characters)
	}

	private fun showDeviceInfo() {
		// Both guards must hold: deviceInfo comes from the claimed response, and claimed is set to
		// true by onDeviceClaimed just before it calls this method.
		val deviceInfo = claimState.deviceInfo ?: return
		if (claimState.claimed != true) return
		// Removing pending ticks also makes onButtonClick and onShareButtonClick take their
		// non-waiting paths, because both test for a pending tick.
		handler.removeMessages(MSG_TIMER_TICK)
		deviceId.text = deviceInfo.deviceId
		// A null agent URL leaves the field's previous text, which updateAgentUrlLabel then
		// judges.
		deviceInfo.agent_url?.let { agentUrl.text = formatAgentUrl(it) }
		updateAgentUrlLabel()
		colorizeView(deviceId)
		progress.setFailed(false)
		showResultPane()
		showStatusMessage(R.string.device_is_connected)
		AppState.setExpertUser(true)
	}

	/**
	 * Empty texts are not saved, so onCreate's getString returns null for them and the field comes
	 * back empty.
	 */
	private fun putTextIfNotEmpty(outState: Bundle, textView: TextView, key: String) {
		val text = textView.text.toString()
		if (!TextUtils.isEmpty(text)) {
			outState.putString(key, text)
		}
	}

	private fun shareDeviceId() {
		val myIntent = Intent(Intent.ACTION_SEND)
		myIntent.type = "text/plain"
		myIntent.putExtra(Intent.EXTRA_TEXT, getDeviceIdText())
		startActivity(Intent.createChooser(myIntent, resources.getString(R.string.share)))
	}

	/**
	 * Puts the screen in the failed state: stops the tick loop, shows the try-again controls and
	 * shows a dialog for a non-blank message. keepExpertUser is true only when onButtonClick
	 * cancels a running wait.
	 */
	private fun showFailure(message: String?, keepExpertUser: Boolean) {
		handler.removeMessages(MSG_TIMER_START)
		handler.removeMessages(MSG_TIMER_TICK)
		if (!keepExpertUser) AppState.setExpertUser(false)
		showStatusMessage(R.string.device_did_not_connect)
		// Backdating keeps later expiry checks failing. With a 90 s timeout, startTime becomes now
		// − 180 s, past the 93 s limit, until onActivityResult resets it to -1.
		startTime = System.currentTimeMillis() - (timeoutMillis * 2)
		tryAgainButton.visibility = View.VISIBLE
		tryAgainTextView.visibility = View.VISIBLE
		cancelButton.visibility = View.GONE
		whatNowLink.visibility = View.GONE
		shareButton.visibility = View.GONE
		resendLink.visibility = View.GONE
		// A null, empty or whitespace-only message skips the dialog.
		if (!message.isNullOrBlank()) {
			MessageDialogFragment.Builder().setMessage(message).build()
				.showSafely(supportFragmentManager, "dialog")
		}
	}

	private fun showResultPane() {
		resultPane.visibility = View.VISIBLE
		// In landscape, the progress view is hidden while results are shown.
		if (isLandscape()) {
			progress.visibility = View.GONE
		}
	}

	private fun updateAgentUrlLabel() {
		// An empty URL or one with the "NoModelSetForDevice" marker counts as missing, and the
		// field is cleared. Only a shown URL can be opened.
		if (TextUtils.isEmpty(agentUrl.text.toString()) ||
			agentUrl.text.toString().contains("NoModelSetForDevice")) {
			agentUrlLabel.setText(R.string.missing_agent_url)
			agentUrl.setText(null)
			agentUrlValid = false
		} else {
			agentUrlLabel.setText(R.string.agent_id)
			agentUrlValid = true
		}
	}

	/**
	 * One step of the tick loop driven by TimeoutHandler. It does nothing once a device ID is
	 * shown and fails after timeout + 3 s; otherwise it sets progress to elapsed time divided by
	 * timeout and schedules the next tick. With 90000 ms, 45 s elapsed gives 0.5, and between 90
	 * and 93 s the fraction exceeds 1.0 before the failure.
	 */
	private fun updateGatheringProgress() {
		if (!TextUtils.isEmpty(deviceId.text)) {
			return
		}
		val curTime = System.currentTimeMillis()
		if (curTime - startTime > (timeoutMillis + 3000)) {
			showFailure(null, false)
		} else {
			messageView.setTextColor(ContextCompat.getColor(this, android.R.color.black))
			messageView.setText(R.string.gathering_device_data)
			progress.setProgress(1.0*(curTime - startTime) / timeoutMillis)

			handler.sendEmptyMessageDelayed(MSG_TIMER_TICK, TIMER_INTERVAL)

			tryAgainButton.visibility = View.GONE
			tryAgainTextView.visibility = View.GONE
			cancelButton.visibility = View.VISIBLE
			whatNowLink.visibility = View.GONE
			shareButton.visibility = View.GONE
			resendLink.visibility = View.GONE
		}
	}


	private fun showStatusMessage(messageRes: Int) {
		// Any resource other than device_is_connected is shown as a failure: red text, with the
		// progress marked failed and full.
		val connected = (messageRes == R.string.device_is_connected)
		messageView.setText(messageRes)
		messageView.setTextColor(ContextCompat.getColor(this,
			if (connected) R.color.primary else R.color.red))
		explanation.visibility = View.GONE
		progress.setFailed(!connected)
		progress.setProgress(1.0)
		// In landscape, a connected screen hides the progress and shows the spacer in its place;
		// every other case shows the progress and hides the spacer.
		progress.visibility = if ( connected && isLandscape() )
									View.GONE
								else
									View.VISIBLE
		spacer.visibility = if ( connected && isLandscape() )
									View.VISIBLE
								else
									View.GONE

		tryAgainButton.visibility = if ( connected ) View.GONE else View.VISIBLE
		tryAgainTextView.visibility = if ( connected ) View.GONE else View.VISIBLE
		cancelButton.visibility = if ( connected ) View.GONE else View.VISIBLE
		whatNowLink.visibility = if ( connected ) View.VISIBLE else View.GONE
		shareButton.visibility = if ( connected ) View.VISIBLE else View.GONE
	}

	override fun onDialogResult(requestCode: Int, resultCode: Int, data: Intent) {
		// Closes the confirm dialog if it is still on screen, then opens the text currently shown
		// in the agent URL field.
		if ((requestCode == DIALOG_REQUEST_CODE) && (resultCode == RESULT_OK)) {
			activeDialog?.let { dialog ->
				dialog.dialog?.let { old ->
					if (old.isShowing) {
						activeDialog?.dismiss()
					}
				}
			}
			ViewUtils.openUrl(this, agentUrl.text.toString())
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		return when {
			(requestCode == TRY_AGAIN_REQUEST_CODE) && (resultCode == RESULT_OK) -> {
				deviceId.text = null
				agentUrl.text = null
				startTime = -1L
				claimState.reset()
				startClaimRequest()
			}
			else -> 	super.onActivityResult(requestCode, resultCode, data)
		}
	}

	/**
	 * After the default back handling, returns to the main screen with this screen's extras,
	 * clearing the activities above it, and finishes this one.
	 */
	override fun onBackPressed() {
		super.onBackPressed()
		val intent = Intent(this, MainActivity::class.java).apply {
			replaceExtras(getIntent())
			flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
		}
		startActivity(intent)
		finish()
	}

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Blocks screenshots and hides this screen's content in the recent-apps view.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
	    setContentView(R.layout.blinkup_complete)

	    (application as EIApplication).component.injectBlinkupCompleteActivity(this)

	    // Throws when the extra is missing or of another type, because the cast is to a
	    // non-nullable type.
	    commissioningData = intent.getSerializableExtra("com.sydalor.corp.enroll.success.extras.commissioningData") as CommissioningData
	    parentLocationId = intent.getStringExtra("parentLocationId")

	    timeoutMillis = intent.getIntExtra("timeout", 90000)
	    // The timeout is read before initResultPane so the explanation shows it, and the views and
	    // handler exist before onResume calls startClaimRequest.
	    findViews()
        initResultPane()
        network = serverConfig.api
	    handler = TimeoutHandler(this)
        agentUrl.setOnClickListener {
            // The field shows only the URL's last part, so the claimed device's full URL is opened.
            val url = claimState.deviceInfo?.agent_url
            if (agentUrlValid && url != null) {
                ViewUtils.openUrl(this, url)
            }
        }
        savedInstanceState?.let {
            deviceId.text = it.getString("deviceId")
            agentUrl.text = it.getString("agentUrl")
	        agentUrlValid = it.getBoolean("agentUrlValid", false)
	        // A missing startTime defaults to now, which restarts the expiry window. It is missing
	        // when the progress was hidden or no attempt had started at save time.
	        startTime = it.getLong("startTime", System.currentTimeMillis())
			updateAgentUrlLabel()
        }
        // Vibration and beep happen only on first creation, not after recreation.
        if (savedInstanceState == null) {
            ViewUtils.vibrate(this)
            ViewUtils.playBeep(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

	override fun onPause() {
		// Ticks stop while the activity is paused; onResume restarts them through
		// startClaimRequest, which checks expiry against the same startTime.
		handler.removeMessages(MSG_TIMER_START)
		handler.removeMessages(MSG_TIMER_TICK)
		super.onPause()
	}

    override fun onResume() {
        super.onResume()
        startClaimRequest()
    }

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		putTextIfNotEmpty(outState, deviceId, "deviceId")
		putTextIfNotEmpty(outState, agentUrl, "agentUrl")
		// startTime is saved only while progress is visible and an attempt has started.
		if (progress.visibility==View.VISIBLE && startTime > 0)
			outState.putLong("startTime", startTime)
	}

    /**
     * A pending tick means the wait is running, and the button then cancels into the failed state
     * while keeping the expert flag. Otherwise it restarts blinkup.
     */
    fun onButtonClick(v: View) {
		if (handler.hasMessages(MSG_TIMER_TICK)) {
			showFailure(null, true)
		} else {
			retryBlinkUp(v)
		}
    }

	/**
	 * While waiting, this button fails the attempt and clears the expert flag; otherwise it shares
	 * the device ID as plain text through a chooser.
	 */
	fun onShareButtonClick(v: View) {
		if (handler.hasMessages(MSG_TIMER_TICK)) {
			showFailure(null, false)
		} else {
			shareDeviceId()
		}
	}

	fun whatNow(v: View) {
		@Suppress("DEPRECATION") val whatNowMsg = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			Html.fromHtml(getString(R.string.what_now_success))
		} else {
			Html.fromHtml(getString(R.string.what_now_success), Html.FROM_HTML_OPTION_USE_CSS_COLORS, null, null)
		}
		val dlg = LinkableMessageDialogFragment.newInstance(whatNowMsg)
		dlg.show(supportFragmentManager, "whatNow")
	}

	/**
	 * Opens the tutorial screen with this screen's extras plus immediateBlinkUp and
	 * parentLocationId, clearing activities above it, and finishes this one.
	 */
	fun retryBlinkUp(v: View) {
		val retryBlinkUp = Intent(this, TutorialActivity::class.java).apply {
			replaceExtras(intent)
			putExtra("immediateBlinkUp", true)
			putExtra("parentLocationId", parentLocationId)
			flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
		}
		startActivity(retryBlinkUp)
		finish()
	}

    companion object {
	    private const val MSG_TIMER_START = 0
	    private const val MSG_TIMER_TICK = 1
	    /**
	     * 250 ms between ticks, so the progress updates about four times per second.
	     */
	    private const val TIMER_INTERVAL = 250L
	    private const val TAG = "EMCBInstall"

	    private const val DIALOG_REQUEST_CODE = 1000
	    private const val TRY_AGAIN_REQUEST_CODE = 5
    }
}
