/*
 * Retrofit call that polls commissioning status, with the enroll token as a path segment and ttl
 * as a query parameter, answered as ClaimResponse.
 */
package com.sydalor.eminstall;

import com.sydalor.eminstall.model.ClaimResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface CommissioningStatusApi {
  @GET("devices/commissioning/status/{enrollToken}")
  @Headers("Content-Type: application/json")
  Call<ClaimResponse> getCommissioningStatus(@Path("enrollToken") String enrollToken, @Query("ttl") int ttl);
}
