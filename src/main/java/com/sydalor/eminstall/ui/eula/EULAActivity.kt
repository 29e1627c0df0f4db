package com.sydalor.eminstall.ui.eula

import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import com.sydalor.eminstall.AccessControl
import com.sydalor.eminstall.EIApplication
import com.sydalor.eminstall.EulaApi
import com.sydalor.eminstall.MessageDialogFragment
import com.sydalor.eminstall.R
import com.sydalor.eminstall.ServerConfig
import com.sydalor.eminstall.SpinnerFragment
import com.sydalor.eminstall.SpinnerViewModel
import com.sydalor.eminstall.model.AppCenterEvent
import com.sydalor.eminstall.model.EULARequest
import com.sydalor.eminstall.model.EULAResponse
import com.sydalor.eminstall.navigation.crossFade
import com.sydalor.eminstall.navigation.presentLogin
import com.sydalor.eminstall.navigation.presentMain
import com.sydalor.eminstall.ui.session.SessionStore
import javax.inject.Inject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EULAActivity : AppCompatActivity() {
    @Inject
    lateinit var serverConfig: ServerConfig

    @Inject
    lateinit var loginStore: SessionStore

    @Inject
    lateinit var accessControl: AccessControl

    private lateinit var spinnerViewModel: SpinnerViewModel
    private val spinnerFragment: SpinnerFragment by lazy { SpinnerFragment() }

    private lateinit var webView: WebView
    private lateinit var acceptButton: Button
    private lateinit var declineButton: Button

    private lateinit var loadingContent: View


    private var pendingEulaName = ""
    private lateinit var loadedContent: View

    /**
     * Responds to a response from the EULA API. Goes to the main activity if there's no EULA,
     * presents the EULA if there is one to respond to, and logs out otherwise.
     *
     * @param response The response object from the EULA API.
     */
    private fun handleEulaResponse(response: Response<EULAResponse>) {
        if (response.isSuccessful) {
            /* Pull object out of response. If there was no response body or no EULA in it, eulaObject will be null. */
            val eulaObject = response.body()?.dataArray?.firstOrNull()

            /* Get required fields out of response object. If there was an object, but the fields
              were not filled out, url and eulaName will be null. */
            val eulaUrl: String? = eulaObject?.uri
            val eulaName: String? = eulaObject?.name

            if (eulaObject == null) { // No eula was returned. They had already accepted something
                Log.i(
                    "EMCBInstall",
                    "EULA: Was already accepted, go to Main"
                )
                presentMain(this)
                return
            }
            if (eulaUrl != null && eulaName != null) { // Object and required fields are present
                Log.i(
                    "EMCBInstall",
                    "Got at least one unaccepted EULA"
                )


                Log.i("EMCBInstall", "EULA: Marking as responded")

                // Only the first EULA in dataArray is handled, and its name is what an accept
                // posts.
                pendingEulaName = eulaName

                // Load the EULA page
                loadWebPage(true, eulaUrl)
                return
            }
            // A EULA without url or name is handled as an error below
        }
        // Reached for failed responses and for a successful one whose EULA lacks a uri or name.
        // The latter takes the else branch, since its code is not 401.
        if (response.code() == 401) {
            Log.wtf(
                "EMCBInstall",
                "EULA: Permissions were bad, go to Login"
            )
            logoutWithMessage(null)
        } else { // any other response
            Log.e(
                "EMCBInstall",
                "EULA: Unknown network issue ${response.message()}"
            )
            logoutWithMessage("An issue occurred when retrieving the EULA. Please login again: ${response.message()}")
        }
    }

    /**
     * Attempts to retrieve the EULA from the EULA API.
     */
    private fun loadEula() {
        Log.i("EMCBInstall", "EULA: Content will be loaded")
        val restApi = serverConfig.api
        val eulaApi = restApi.retrofit.create(EulaApi::class.java)
        eulaApi.getEulas()
            .enqueue(object : Callback<EULAResponse> {
                override fun onResponse(call: Call<EULAResponse>, response: Response<EULAResponse>) {
                    handleEulaResponse(response)
                }

                // A network failure while fetching the EULA list logs the user out instead of
                // retrying.
                override fun onFailure(call: Call<EULAResponse>, t: Throwable) {
                    Log.e("EMCBInstall",  Log.getStackTraceString(t))
                    logoutWithMessage("An issue occurred when retrieving the EULA")
                }
            })
    }

    /**
     * The user leaves only by accepting or declining.
     */
    override fun onBackPressed() {
        // do not allow back to work from this activity.
    }

    /**
     * Clears the session and passes an error message to the login activity
     *
     * @param msg When not null, a message to pass to the user on the login activity.
     */
    private fun logoutWithMessage(msg: String?) {
        // The session is cleared before login is shown, and presentLogin finishes this activity.
        accessControl.logout()
        presentLogin(this, msg)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_eula)
        (application as EIApplication).component.injectEULAActivity(this)
        webView = findViewById(R.id.webView)
        acceptButton = findViewById(R.id.acceptButton)
        declineButton = findViewById(R.id.declineButton)
        loadingContent = findViewById(R.id.loadingContent)
        loadedContent = findViewById(R.id.loadedContent)

        /* Initialize Toolbar */
        setSupportActionBar(findViewById(R.id.toolbar))

        acceptButton.setOnClickListener { handleEulaDecision(true) }
        declineButton.setOnClickListener { handleEulaDecision(false) }

        spinnerViewModel = ViewModelProviders.of(this).get(SpinnerViewModel::class.java)
        // Must follow injection, view lookup and the spinner view model, since the callbacks use
        // all of them.
        loadEula()
    }

    private fun loadWebPage(isInitialWebPage: Boolean, uri: String) {
        showLoadingState()
        // A new client is installed on each load, so the error checks always compare against the
        // latest uri.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                setSpinner(false, null)
                // With isInitialWebPage true the panels cross-fade. Otherwise they switch at once.
                if (isInitialWebPage) {
                    /* Animate into loaded state */
                    crossFade(loadingContent, loadedContent)
                } else { /* Jump into loaded state */
                    loadingContent.visibility = View.GONE
                    loadedContent.visibility = View.VISIBLE
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Only errors for the EULA page itself log out. Failures of its subresources are
                // ignored.
                if (request?.url.toString() == uri) {
                    setSpinner(false, null)
                    logoutWithMessage(
                        "An issue occurred when retrieving the EULA. Please login again: ${error}"
                    )
                }
                super.onReceivedError(view, request, error)
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                // The same rule applies to HTTP errors: only the EULA page URL counts.
                if (request?.url.toString() == uri) {
                    setSpinner(false, null)
                    logoutWithMessage(
                        "An issue (http) occurred when retrieving the EULA. Please login again: ${errorResponse?.reasonPhrase}"
                    )
                }
                super.onReceivedHttpError(view, request, errorResponse)
            }
        }
        webView.loadUrl(uri)
    }

    private fun showLoadingState() {
        setSpinner(true, getString(R.string.gathering_account_information))
        /* Make sure we're in the correct state if something funny happens */
        loadedContent.visibility = View.GONE
        loadingContent.visibility = View.VISIBLE
    }

    /**
     * Whether or not to show the spinner UI.
     *
     * @param show true to show, false to hide
     * @param message the message to show.
     */
    private fun setSpinner(show: Boolean, message: String?) {
        spinnerViewModel.message.value = message
        // The message is updated every time, but the transaction is skipped when it would repeat
        // the current show or hide.
        if ((show && spinnerFragment.isShowing) || (!show && spinnerFragment.isHiding)) {
            return
        }

        val transaction = supportFragmentManager.beginTransaction()
        if (show) {
            transaction.add(R.id.eulaRoot, spinnerFragment)
        } else {
            transaction.remove(spinnerFragment)
        }

        // commit() throws once the activity state has been saved. The exception is dropped, and
        // the spinner keeps its current state.
        try {
            transaction.commit()
        } catch (e: Exception) {
            // eat this one.
        }
    }

    /**
     * Shows an error dialog with the given message
     *
     * @param msg Message to show the user
     */
    private fun showErrorDialog(msg: String) {
        val dialog = MessageDialogFragment.Builder()
            .setMessage(msg)
            .build()
        dialog.showSafely(supportFragmentManager, "dialog")
    }

    /**
     * Responds to the user's decision on the EULA.
     *
     * @param decision True if the user agrees to the EULA, false if they do not.
     */
    private fun handleEulaDecision(decision: Boolean) {
        // Declining posts nothing to the server. It only logs the user out.
        if (!decision) {
            Log.i("EMCBInstall", "EULA: User Declined")
            AppCenterEvent.log("declined_eula")
            logoutWithMessage(null)
        } else {
            Log.i("EMCBInstall", "EULA: User Accepted")
            AppCenterEvent.log("accepted_eula")

            val restApi = serverConfig.api

            val eulaApi = restApi.retrofit.create(EulaApi::class.java)
            val postBody = EULARequest(arrayOf(pendingEulaName))
            eulaApi
                .postEula(postBody)
                .enqueue(object : Callback<EULAResponse> {
                    override fun onResponse(call: Call<EULAResponse>, response: Response<EULAResponse>) {
                        // The acceptance response goes through the same handler. Any further
                        // unaccepted EULA is shown next, and an empty list leads to main.
                        handleEulaResponse(response)
                    }

                    // The activity stays open with a dialog, so the user can accept again.
                    override fun onFailure(call: Call<EULAResponse>, t: Throwable) {
                        Log.e("EMCBInstall", "EULA Post Failed: ", t)
                        showErrorDialog("An issue occurred when sending your response.")
                    }
                })
        }
    }
}
