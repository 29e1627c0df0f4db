/*
 * Refreshes the stored access token in the background through a JobIntentService. start enqueues
 * an intent with the refresh action, onHandleWork passes only that action to refreshToken, and the
 * injected SessionStore supplies the token, email and user id. A Retrofit callback saves new
 * tokens, schedules the next refresh from the stored expiry date, and reports success or failure
 * through local broadcasts. Sessions that are unauthenticated or lack data end in forceLogin,
 * which opens login in a cleared new task. Injection happens in onCreate, so the lateinit fields
 * are set before any work is handled.
 */
package com.sydalor.eminstall.service

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.JobIntentService
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.sydalor.eminstall.AccessControl
import com.sydalor.eminstall.EIApplication
import com.sydalor.eminstall.RefreshTokenApi
import com.sydalor.eminstall.ServerConfig
import com.sydalor.eminstall.model.RefreshTokenRequest
import com.sydalor.eminstall.model.RefreshTokenResponse
import com.sydalor.eminstall.navigation.forceLogin
import com.sydalor.eminstall.ui.session.SessionStore
import javax.inject.Inject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RefresherService : JobIntentService() {
    @Inject
    lateinit var serverConfig: ServerConfig

    @Inject
    lateinit var loginStore: SessionStore

    @Inject
    lateinit var accessControl: AccessControl

    /**
     * Intents with any other action are ignored, so only work queued by start reaches
     * refreshToken.
     */
    override fun onHandleWork(intent: Intent) {
        if (intent.action == REFRESH_ACTION) {
            refreshToken()
        }
    }

    private fun refreshToken() {
        val localBroadcastManager = LocalBroadcastManager.getInstance(globalContext)

        // An unauthenticated session is cleared, listeners get the failure action, and login is
        // forced before any network call is made.
        if (!loginStore.isAuthenticated()) {
            accessControl.logout()
            localBroadcastManager.sendBroadcast(Intent(RefreshTokenService.failureAction))
            forceLogin("Sorry, we were unable to verify your credentials.")
            return
        }

        // These values are captured before the call so the callback can compare the user id and
        // reuse the old token.
        val accessToken = loginStore.accessToken
        val email = loginStore.getEmail()
        val userId = loginStore.getUserId()

        // The session counts as authenticated here but lacks data for a refresh; login is forced
        // without logging out or sending a broadcast.
        if (accessToken == null || email == null) {
            Log.wtf(
                "EMCBInstall",
                "Cannot Refresh Token"
            )
            forceLogin("Sorry, we were unable to verify your credentials.")
            return
        }

        val restApi = serverConfig.api
        // Only the email is set on the request.
        val refreshTokenRequest = RefreshTokenRequest().apply {
            this.email = email
        }
        restApi.retrofit.create(RefreshTokenApi::class.java)
            .refreshToken(refreshTokenRequest)
            .enqueue(object : Callback<RefreshTokenResponse> {
                override fun onResponse(call: Call<RefreshTokenResponse>, response: Response<RefreshTokenResponse>) {
                    // bail if the user has logged in since this request was made.
                    val currentUserId = loginStore.getUserId() ?: return;
                    if (userId != currentUserId) {
                        return;
                    }

                    val body = response.body()

                    if (response.isSuccessful && body != null) {
                        Log.i("EMCBInstall", "Refresh Token Succeeded")
                        // Tokens and the refresh window are saved first, because the schedule call
                        // below reads accessTokenExpiryDate back from the store.
                        loginStore.saveTokens(
                            body.data.token,
                            body.data.expiresAt,
                            body.data.refreshWindowStartsAt,
                            body.data.refreshWindowEndsAt
                        )

                        // schedule the next refresh using the refresh timer service
                        loginStore.accessTokenExpiryDate?.let {RefreshTimerService.scheduler.schedule(it)}

                        // Receivers get the new token in the accessToken extra, plus an empty
                        // versionCheckDialog extra.
                        val tokenIntent = Intent(RefreshTokenService.successAction)
                        tokenIntent.putExtra("accessToken", body.data.token)
                        tokenIntent.putExtra("versionCheckDialog", "")
                        localBroadcastManager.sendBroadcast(tokenIntent)
                    } else if (response.code() == 401) {
                        localBroadcastManager.sendBroadcast(Intent(RefreshTokenService.failureAction))
                    } else if (response.code() == 400 && response.message() == "Bad Request") {
                        // A 400 whose message is exactly Bad Request is reported as success,
                        // carrying the token captured before the call.
                        val tokenIntent = Intent(RefreshTokenService.successAction)
                        tokenIntent.putExtra("accessToken", accessToken)
                        tokenIntent.putExtra("versionCheckDialog", "")
                        localBroadcastManager.sendBroadcast(tokenIntent)
                    } else {
                        Log.e("EMCBInstall", "Token Refresh Post not successful: ${response.message()}")
                        localBroadcastManager.sendBroadcast(Intent(RefreshTokenService.failureAction))
                    }
                }

                // Transport failures are only logged, and no broadcast is sent for this attempt.
                override fun onFailure(call: Call<RefreshTokenResponse>, throwable: Throwable) {
                    Log.e("EMCBInstall", Log.getStackTraceString(throwable), throwable);
                }
            })
    }

    override fun onCreate() {
        // Fields are injected from the application component after super.onCreate and before
        // onHandleWork can read them.
        super.onCreate()
        (application as EIApplication).component.injectRefresherService(this)
    }

    companion object {
        private const val REFRESH_ACTION = "com.sydalor.drarevel.REFRESH_TOKEN"
        private const val REFRESH_JOB_ID = 1006
        /**
         * The application instance is read once when the companion initializes and serves both the
         * broadcast manager and the start intent.
         */
        private val globalContext: Context = EIApplication.getInstance()

        private fun enqueueWork(context: Context, intent: Intent) {
            JobIntentService.enqueueWork(context, RefresherService::class.java, REFRESH_JOB_ID, intent)
        }

        /**
         * Start background service to handle refresh token, maybe.
         */
        fun start(context: Context) {
            Log.i("EMCBInstall", "Starting token refresh...");
            // The intent is built with the application context, while enqueueWork uses the
            // caller's context.
            val intent = Intent(globalContext, RefresherService::class.java)
            intent.action = REFRESH_ACTION
            enqueueWork(context, intent)
        }
    }
}
