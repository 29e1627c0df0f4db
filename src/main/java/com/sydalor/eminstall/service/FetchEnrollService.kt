/*
 * Gets commissioning data for a parent location and either hands it to listeners at once or stores
 * it for a later request. Callers use startFetch or startEnqueue, and each sends an intent that
 * onHandleIntent reads into the per-intent flags and the shared latest parentLocationId. A fetch
 * first serves from the matching companion queue and calls the server only when that queue is
 * empty. An enqueue always calls the server and puts the result in the queue instead of
 * broadcasting it. Results and failures go out as local broadcasts on SUCCESS_ACTION and
 * FAILURE_ACTION, and clearAllQueues empties both queues.
 */
package com.sydalor.eminstall.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.sydalor.eminstall.EIApplication
import com.sydalor.eminstall.ServerConfig
import com.sydalor.eminstall.StartCommissioningApi
import com.sydalor.eminstall.model.CommissioningData
import com.sydalor.eminstall.model.StartCommissioningRequest
import com.sydalor.eminstall.model.StartCommissioningResponse
import com.sydalor.eminstall.ui.session.SessionStore
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Fetches commissioning data and either broadcasts it or queues it for a later request.
class FetchEnrollService : IntentService("FetchEnrolService") {

    internal lateinit var loginStore: SessionStore
    internal lateinit var serverConfig: ServerConfig

    /**
     * These are set per intent in onHandleIntent. A request hands its own values to its Retrofit
     * callback, since a later intent may change these before the reply arrives.
     */
    private var isEnqueue = false
    private var isProduction = true

    private fun broadcastSuccess(data: CommissioningData) {
        val broadcaster = LocalBroadcastManager.getInstance(this)
        val intent = Intent(SUCCESS_ACTION).apply {
            putExtra(SUCCESS_EXTRAS_ENROL_DATA, data)
        }
        broadcaster.sendBroadcast(intent)
    }

    /**
     * Returns and removes the oldest queued item for the current isProduction flag. It returns
     * null when the request is an enqueue or that queue is empty. For example, with
     * productionQueue holding A then B, a production fetch gets A and leaves B for the next fetch.
     */
    private fun dequeueData(): CommissioningData? {
        if (isEnqueue)
            return null

        if (isProduction) {
            if (productionQueue.isNotEmpty())
                return productionQueue.first().also {
                    productionQueue.removeAt(0)
                }
        } else {
            if (nonProductionQueue.isNotEmpty())
                return nonProductionQueue.first().also {
                    nonProductionQueue.removeAt(0)
                }
        }

        return null
    }

    private fun enqueueData(data: CommissioningData, production: Boolean) {
        when (production) {
            true -> productionQueue.add(data)
            false -> nonProductionQueue.add(data)
        }
    }

    /**
     * Failures of enqueue requests are only logged and nothing is broadcast, so listeners hear
     * only about failed fetches.
     */
    private fun broadcastFailure(enqueue: Boolean, failureCode: Int? = null, failureMessage: String? = null) {
        Log.e(TAG, "FetchEnroll: Failure - $failureMessage $failureCode")

        if (enqueue) {
            return
        }

        val broadcaster = LocalBroadcastManager.getInstance(this)
        val intent = Intent(FAILURE_ACTION).apply {
            putExtra(SUCCESS_EXTRAS_FAILURE_CODE, failureCode)
            putExtra(SUCCESS_EXTRAS_FAILURE_MESSAGE, failureMessage)
        }
        broadcaster.sendBroadcast(intent)
    }

    /**
     * A non-production fetch with an empty queue ends here, so neither a success nor a failure
     * broadcast is sent for it.
     */
    private fun startNonProductionProcess() {
        // Nothing is fetched for non-production.
    }

    private fun startProductionProcess(parentLocationId: String) {
        Log.i(TAG, "FetchEnroll: Starting Production Process")

        val request = StartCommissioningRequest()
        request.parentLocationId = parentLocationId
        val enqueue = isEnqueue
        val production = isProduction

        serverConfig.api.retrofit.create(StartCommissioningApi::class.java)
                .startCommissioning(request, "Production")
                .enqueue(object : Callback<StartCommissioningResponse> {
                    override fun onResponse(call: Call<StartCommissioningResponse>, response: Response<StartCommissioningResponse>) {
                        // The companion parentLocationId always holds the value from the latest
                        // intent. A reply for an older location is therefore dropped with no
                        // broadcast, even when it was an enqueue.
                        if (FetchEnrollService.parentLocationId != request.parentLocationId) {
                            Log.e(TAG, "FetchEnroll: Discarding result, we've started gathering enroll data for a new parentLocationId")
                            return
                        }
                        // A successful status with a null body or null data is reported as a
                        // failure carrying that status code.
                        val data = response.body()?.data
                        if (response.isSuccessful && data != null) {
                            deliverData(data, enqueue, production)
                        } else {
                            broadcastFailure(enqueue, response.code())
                        }
                    }

                    override fun onFailure(call: Call<StartCommissioningResponse>, t: Throwable) {
                        // Network and conversion errors have no HTTP status, so only the
                        // throwable's message is passed on and the code stays null.
                        broadcastFailure(enqueue, null, t.localizedMessage)
                    }
                })
    }

    /**
     * Routes a server result by the request's own enqueue flag: it is either stored in the queue
     * chosen by production or broadcast now.
     */
    private fun deliverData(data: CommissioningData, enqueue: Boolean, production: Boolean) {
        when (enqueue) {
            true -> {
                Log.i(TAG, "FetchEnroll: CommissioningData succeeded for enqueue")
                enqueueData(data, production)
            }
            false -> {
                Log.i(TAG, "FetchEnroll: CommissioningData succeeded for broadcast")
                broadcastSuccess(data)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        (application as EIApplication).component.injectFetchEnrollService(this)
    }

    /**
     * A null intent, or an intent with any other action, is ignored.
     */
    override fun onHandleIntent(intent: Intent?) {
        when (intent?.action) {
            ACTION_FETCH_ENROL -> {
                isEnqueue = intent.getBooleanExtra(EXTRA_ENQUEUE, false)
                // A missing production extra counts as production, and a missing location below
                // becomes an empty string.
                isProduction = intent.getBooleanExtra(EXTRA_PRODUCTION, true)

                parentLocationId = intent.getStringExtra(EXTRA_PARENT_LOCATION_ID) ?: ""

                if (isProduction) {
                    // The return inside also leaves onHandleIntent, so a queued item saves a
                    // network call.
                    dequeueData()?.also {
                        broadcastSuccess(it)
                        return
                    }

                    startProductionProcess(parentLocationId)
                } else {
                    dequeueData()?.also {
                        broadcastSuccess(it)
                        return
                    }

                    startNonProductionProcess()
                }
            }
        }
    }

    companion object {
        private const val TAG = "EMCBInstall"

        /**
         * These live in the companion, so queued data survives beyond a single service instance;
         * entries are served first in, first out.
         */
        private var productionQueue = arrayListOf<CommissioningData>()
        private var nonProductionQueue = arrayListOf<CommissioningData>()

        /**
         * Each incoming intent overwrites this, and onResponse compares against it to spot stale
         * replies.
         */
        private var parentLocationId = ""

        private const val ACTION_FETCH_ENROL = "com.sydalor.drarevel.service.action.get_enrol"
        private const val EXTRA_PARENT_LOCATION_ID = "com.sydalor.drarevel.service.extra.PARENT_LOCATION_ID"
        private const val EXTRA_PRODUCTION = "com.sydalor.drarevel.service.extra.PRODUCTION"
        private const val EXTRA_ENQUEUE = "com.sydalor.drarevel.service.extra.ENQUEUE"

        const val SUCCESS_ACTION = "com.sydalor.corp.enroll.success"
        const val SUCCESS_EXTRAS_ENROL_DATA = "com.sydalor.corp.enroll.success.extras.commissioningData"

        const val FAILURE_ACTION = "com.sydalor.corp.enroll.failure"
        const val SUCCESS_EXTRAS_FAILURE_CODE = "com.sydalor.corp.enroll.success.extras.failureCode"
        const val SUCCESS_EXTRAS_FAILURE_MESSAGE = "com.sydalor.corp.enroll.success.extras.failureMessage"

        fun startFetch(context: Context, parentLocationId: String, production: Boolean) {
            Log.i(TAG, "FetchEnroll: Starting get enroll")

            val intent = Intent(context, FetchEnrollService::class.java).apply {
                action = ACTION_FETCH_ENROL
                putExtra(EXTRA_PRODUCTION, production)
                putExtra(EXTRA_PARENT_LOCATION_ID, parentLocationId)
            }

            context.startService(intent)
        }

        /**
         * Works like startFetch but sets the enqueue extra, so the result is stored instead of
         * broadcast.
         */
        fun startEnqueue(context: Context, parentLocationId: String, production: Boolean) {
            Log.i(TAG, "FetchEnroll: Starting EnQueue")

            val intent = Intent(context, FetchEnrollService::class.java).apply {
                action = ACTION_FETCH_ENROL
                putExtra(EXTRA_PRODUCTION, production)
                putExtra(EXTRA_ENQUEUE, true)
                putExtra(EXTRA_PARENT_LOCATION_ID, parentLocationId)

            }

            context.startService(intent)
        }

        @JvmStatic
        fun clearAllQueues() {
            Log.i(TAG, "FetchEnroll: Clearing Queue")

            productionQueue.clear()
            nonProductionQueue.clear()
        }
    }
}
