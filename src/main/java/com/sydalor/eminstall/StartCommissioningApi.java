/*
 * Retrofit call that starts device commissioning by posting a StartCommissioningRequest body, with
 * the device type as a query parameter, and reads a StartCommissioningResponse.
 */
package com.sydalor.eminstall;

import com.sydalor.eminstall.model.StartCommissioningRequest;
import com.sydalor.eminstall.model.StartCommissioningResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface StartCommissioningApi {
  @Headers("Content-Type: application/json")
  @POST("devices/commissioning")
  Call<StartCommissioningResponse> startCommissioning(@Body StartCommissioningRequest request, @Query("deviceType") String deviceType);
}
