/*
 * Keeps a signed-in user's session usable in the background. On the ensure-credentials action it
 * refreshes the access token when the session store says the refresh window is open, logs out if
 * that fails, and then asks the server for EULAs still to accept. Work arrives through
 * verifyAccessToken, which enqueues it under a single job id, and onHandleWork dispatches it by
 * action. The refresh itself happens elsewhere: awaitAccessToken starts RefresherService and
 * suspends until one of four local broadcasts reports the outcome.
 */
package com.sydalor.eminstall.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.core.app.JobIntentService
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.sydalor.eminstall.AccessControl
import com.sydalor.eminstall.EIApplication
import com.sydalor.eminstall.EulaApi
import com.sydalor.eminstall.ServerConfig
import com.sydalor.eminstall.model.EULAResponse
import com.sydalor.eminstall.navigation.presentEula
import com.sydalor.eminstall.ui.session.SessionStore
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.runBlocking
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RefreshTokenService : JobIntentService() {

    override fun onCreate() {
        super.onCreate()

        (application as EIApplication).component.injectRefreshTokenService(this)
    }

    override fun onHandleWork(intent: Intent) {
        when (intent.action) {
            ensureCredentialsAction -> ensureCredentials()
        }
    }

    private fun ensureCredentials() {
        if (!accessControl.isLoggedIn()) {
            //Nothing to do! Not logged in!
            return
        } else if (loginStore.isRefreshWindowOpen()) {
            // runBlocking holds this worker until the refresher's broadcast arrives, so the EULA
            // check or the logout runs only once the refresh outcome is known.
            val newAccessToken = runBlocking { awaitAccessToken() }
            if (newAccessToken != null) {
                checkEulaAccepted()
            } else {
                // Any non-success broadcast, or a success without an accessToken extra, yields
                // null and ends the session.
                EIApplication.getInstance().logout()
            }
        } else {
            //Check for new EULA
            checkEulaAccepted()
        }
    }


    /**
     * The request is fired without waiting, so onHandleWork can return before the server answers.
     */
    private fun checkEulaAccepted() {
        val api = serverConfig.api.retrofit.create(EulaApi::class.java)
        api.eulas.enqueue(object : Callback<EULAResponse> {
            override fun onResponse(call: Call<EULAResponse>, response: Response<EULAResponse>) {
                if (response.isSuccessful) {
                    // Only the presence of a first element matters: any entry counts as an
                    // unaccepted EULA, and the EULA screen is shown with the flag set to true.
                    val dataFirst = response.body()?.dataArray?.firstOrNull()
                    if (dataFirst != null) {
                        Log.i(TAG, "Got at least one unaccepted EULA")
                        presentEula(this@RefreshTokenService, true)
                    }
                } else if (response.code() == 401) {
                    Log.i(TAG, "Checking EULA failed with a 401, user must have an invalid access token")
                } else {
                    Log.e(TAG, "Refresh Token EULA check Unhandled response ${response.code()}")
                }
            }

            override fun onFailure(call: Call<EULAResponse>, t: Throwable) {
                Log.e(TAG, Log.getStackTraceString(t), t)
            }
        })
    }


    internal lateinit var serverConfig: ServerConfig
    internal lateinit var loginStore: SessionStore
    internal lateinit var accessControl: AccessControl


    companion object {
        val ensureCredentialsAction:String = "com.sydalor.drarevel.ENSURE_CREDENTIALS"

        val nullRefreshTokenAction:String = "com.sydalor.drarevel.NULL_REFRESH_TOKEN"
        //Broadcast has a String extra with key accessToken
        val successAction:String = "com.sydalor.drarevel.REFRESH_TOKEN_SUCCESS"
        /**
         * These are aliases of successAction and failureAction, so both names give the same
         * string.
         */
        val refreshTokenSuccessAction: String
            get() = successAction
        val failureAction:String = "com.sydalor.drarevel.REFRESH_TOKEN_FAILURE"
        val refreshTokenFailureAction: String
            get() = failureAction
        val refreshTokenErrorAction: String = "com.sydalor.drarevel.REFRESH_TOKEN_ERROR"

        private const val TAG = "EMCBInstall"
        /**
         * Every enqueue from this class uses this one job id.
         */
        private val jobId: Int = 1005


        suspend fun awaitAccessToken():String? {
            // The receiver is registered before RefresherService.start, so a reply sent right away
            // is still caught. On the first matching broadcast it unregisters itself and resumes
            // the coroutine once. Only the success action passes on the accessToken extra; the
            // error, failure and null-refresh actions all resume with null.
            return suspendCoroutine { cont ->
                val filter = IntentFilter().apply {
                    addAction(refreshTokenErrorAction)
                    addAction(refreshTokenFailureAction)
                    addAction(nullRefreshTokenAction)
                    addAction(refreshTokenSuccessAction)
                }
                val app = EIApplication.getInstance()
                val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {
                        LocalBroadcastManager.getInstance(app).unregisterReceiver(this)

                        val result = if (intent?.action == refreshTokenSuccessAction) {
                            intent.getStringExtra("accessToken")
                        } else {
                            null
                        }
                        cont.resume(result)
                    }
                }
                LocalBroadcastManager.getInstance(app).registerReceiver(broadcastReceiver, filter)

                RefresherService.start(app)
            }
        }




        fun enqueueWork(context: Context, work: Intent) {
            enqueueWork(context, RefreshTokenService::class.java, jobId, work)
        }

        /**
         * This only enqueues the work; the outcome shows up as a logout or the EULA screen, not as
         * a return value.
         */
        fun verifyAccessToken(context: Context) {
            Log.i(TAG, "Verifying access token / EULA")
            val job = Intent(context, RefreshTokenService::class.java).apply {
                action = ensureCredentialsAction
            }
            enqueueWork(context, job)
        }

    }
}
