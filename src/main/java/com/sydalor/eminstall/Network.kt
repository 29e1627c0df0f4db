/*
 * Builds the Retrofit setup for the backend. One shared OkHttp configuration adds bearer,
 * subscription-key and build headers on every network attempt, pins certificates for two hosts and
 * sets connect and read timeouts. On a 401 the authenticator refreshes the token through
 * RefreshTokenService and retries the request, relying on the bearer interceptor to read the token
 * from the session store again. Gson with custom type adapters and a Moshi factory with a date
 * adapter convert bodies. The retrofit property keeps the 45-second read timeout, while
 * createRetrofit builds a separate client with a read timeout chosen by the caller.
 */
package com.sydalor.eminstall

import android.util.Log
import com.sydalor.eminstall.model.AddressSerializer
import com.sydalor.eminstall.model.ClaimResponseData
import com.sydalor.eminstall.model.ClaimResponseDataDeserializer
import com.sydalor.eminstall.model.CustomDateAdapter
import com.sydalor.eminstall.model.EULAResponse
import com.sydalor.eminstall.model.EULAResponseDataDeserializer
import com.sydalor.eminstall.model.LocationData
import com.sydalor.eminstall.model.LocationPermission
import com.sydalor.eminstall.model.LocationPermissionDeserializer
import com.sydalor.eminstall.model.LocationSerializer
import com.sydalor.eminstall.model.LocationType
import com.sydalor.eminstall.model.LocationTypeDeserializer
import com.sydalor.eminstall.service.RefreshTokenService
import com.sydalor.eminstall.ui.session.SessionStore
import com.drarevel.blinkup.retrofit.ImpOkHttpClient
import com.google.gson.GsonBuilder
import com.squareup.moshi.Moshi
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.CertificatePinner
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.concurrent.TimeUnit

/**
 * baseUrl is shared by both Retrofit instances, and apim is sent verbatim as the subscription-key
 * header on every request.
 */
class Network(private val baseUrl: String,
              private val apim: String,
              private val loginStore: SessionStore) {

    /**
     * Declared before retrofit because properties initialise in declaration order. Moving it below
     * would pass null to the builder.
     */
    private val moshiConverterFactory = MoshiConverterFactory.create(
        Moshi.Builder().add(CustomDateAdapter())
            .build())

    /**
     * Retrofit asks converter factories in the order added, so Gson is offered each type before
     * Moshi.
     */
    val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(buildClientBuilder().build())
        .addConverterFactory(buildConverterFactory())
        .addConverterFactory(moshiConverterFactory)
        .build()

    /**
     * Returns an unbuilt builder so that createRetrofit can override the read timeout before
     * build().
     */
    private fun buildClientBuilder() = OkHttpClient.Builder()
        .addNetworkInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                // Read on every network attempt, including the retry built by the authenticator,
                // so any token stored in the meantime is used there.
                val accessToken = loginStore.accessToken
                // With no token, the request goes out without an Authorization header.
                val request =
                    if (accessToken == null) {
                        chain.request()
                    } else  {
                        chain.request()
                            .newBuilder()
                            .addHeader("Authorization", "Bearer " + accessToken)
                            .build()
                    }

                return chain.proceed(request)
            }
        })
        .addNetworkInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request()
                    .newBuilder()
                    .addHeader("Em-Api-Subscription-Key", apim)
                    .build()

                return chain.proceed(request)
            }
        })
        .addNetworkInterceptor(ImpOkHttpClient.createBuildInfoInterceptor())
        .addNetworkInterceptor(HeaderInterceptor)
        .certificatePinner(buildCertificatePinner())
        .authenticator(object : Authenticator {
            override fun authenticate(route: Route?, response: Response): Request? {
                Log.i("EMCBInstall", "Auth Failed")

                // A 401 on the token endpoint itself means the refresh was rejected. Retrying
                // would loop, so returning null stops OkHttp from retrying.
                if (response.request().url().encodedPath() == "/commissioning/tokens/my") {
                    Log.w("EMCBInstall", "Received 401 on refresh token; token expired and is not renewable")
                    return null
                }

                // countPriorResponses gives 1 for the first 401 and 2 once a retry also got a 401,
                // so at most one retry follows a refresh.
                if (countPriorResponses(response) >= 2) {
                    Log.w("EMCBInstall", "Call failed with a 401 more than once; don't retry again")
                    return null
                }

                // The retry copies the failed request unchanged, and the bearer interceptor
                // supplies the Authorization header again.
                val newRequest = response.request().newBuilder()

                Log.i("EMCBInstall", "Refreshing Token")
                // Blocks the OkHttp call thread until the refresh completes.
                val result = runBlocking {
                    RefreshTokenService.awaitAccessToken()
                }
                if (result != null) {
                    Log.i("EMCBInstall", "New Token Gathered")
                    return newRequest.build()
                } else {
                    Log.w("EMCBInstall", "Token refresh failed, force logout")
                    EIApplication.instance.logout()
                    return null
                }
            }
        })
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)

    /**
     * timeout is in seconds and replaces the 45-second read timeout, because the later readTimeout
     * call wins. For example, 120 allows two minutes between reads.
     */
    fun createRetrofit(timeout: Int): Retrofit {
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(buildClientBuilder().readTimeout(timeout.toLong(), TimeUnit.SECONDS).build())
            .addConverterFactory(buildConverterFactory())
            .addConverterFactory(moshiConverterFactory)
            .build()
    }

    /**
     * Connections to these two hosts fail unless a certificate in the chain matches one of the
     * listed pins. Other hosts are not pinned.
     */
    private fun buildCertificatePinner() = CertificatePinner.Builder()
            .add(
                    "api.imp.vendor.example",
                    "sha256/C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M=",
                    "sha256/Vjs8r4z+80wjNcr1YKepWQboSIRi63WsWXhIMN+eWys=",
                    "sha256/YLh1dUR9y6Kja30RrAn7JKnbQG/uEtLMkBgFF2Fuihg=",
                    "sha256/sRHdihwgkaib1P1gxX8HFszlD+7/gTfNvuAybgLPNis=")
            .add(
                    "api.developer.vendor.example",
                    "sha256/8Rw90Ej3Ttt8RRkrg+WYDS9n7IS03bk5bjP/UXPtaY8=",
                    "sha256/Ko8tivDrEjiY90yGasP6ZpBU4jwXvHqVvQI0GS3GNdA=")
            .build()

    private fun buildConverterFactory(): GsonConverterFactory =
        GsonConverterFactory.create(
            GsonBuilder()
                .registerTypeAdapter(LocationData::class.java, LocationSerializer())
                .registerTypeAdapter(LocationPermission::class.java, LocationPermissionDeserializer())
                .registerTypeAdapter(LocationType::class.java, LocationTypeDeserializer())
                .registerTypeAdapter(LocationData.Address::class.java, AddressSerializer())
                .registerTypeAdapter(ClaimResponseData::class.java, ClaimResponseDataDeserializer())
                .registerTypeAdapter(EULAResponse::class.java, EULAResponseDataDeserializer())
                .create())

    /**
     * Counts the given response plus each priorResponse in its chain, so a response with no prior
     * one yields 1.
     */
    private fun countPriorResponses(response: Response?): Int {
        var result = 1
        var responseInternal = response?.priorResponse()

        while (responseInternal != null) {
            result++
            responseInternal = responseInternal.priorResponse()
        }

        return result
    }

    /**
     * addHeader appends the build header, while header replaces any User-Agent already present
     * with the fixed value.
     */
    object HeaderInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
                .newBuilder()
                .addHeader("X-EI-Mobile-App-Build", "34")
                .header("User-Agent", "AndroidWhiteApp/1.2.2")
                .build()

            return chain.proceed(request)
        }
    }
}
