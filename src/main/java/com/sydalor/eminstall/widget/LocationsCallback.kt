/*
 * Converts the Retrofit result of a locations request into one of two callbacks: the location
 * array when a successful response carries one, otherwise a readable error message.
 */
package com.sydalor.eminstall.widget

import android.util.Log
import com.sydalor.eminstall.Network
import com.sydalor.eminstall.model.LocationData
import com.sydalor.eminstall.model.LocationResponse
import com.sydalor.eminstall.model.parseErrorResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LocationsCallback(private val onLoaded: (Array<LocationData>) -> Unit,
                        private val network: Network,
                        private val onError: (String) -> Unit) : Callback<LocationResponse> {
    override fun onResponse(call: Call<LocationResponse?>, response: Response<LocationResponse?>) {
        val locations: Array<LocationData>? = response.body()?.locations
        // A successful status with no locations array still counts as an error, so the error body
        // is parsed for its message.
        if (response.isSuccessful && locations != null) {
            Log.i("EMCBInstall", "Successfully fetched ${locations.size} locations")
            onLoaded(locations)
        } else {
            Log.e("EMCBInstall", "Unable to get locations: ${response.message()}")
            val errorResponse = parseErrorResponse(network.retrofit, response)
            onError("Sorry, there was a problem loading physical addresses: ${errorResponse.nonNullMessage()}")
        }
    }

    override fun onFailure(call: Call<LocationResponse?>, t: Throwable) {
        // Called when no response arrived at all; the full stack trace is logged and a fixed
        // message is reported.
        Log.e("EMCBInstall", android.util.Log.getStackTraceString(t), t)
        onError("Error retrieving organizations.")
    }
}
