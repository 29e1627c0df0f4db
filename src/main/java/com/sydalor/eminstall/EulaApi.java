/*
 * Retrofit calls on the user's EULA endpoint: POST sends an EULARequest body, GET takes no
 * arguments, and both are answered as EULAResponse.
 */
package com.sydalor.eminstall;

import com.sydalor.eminstall.model.EULARequest;
import com.sydalor.eminstall.model.EULAResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface EulaApi {
  @Headers("Content-Type: application/json")
  @POST("users/my/eulas")
  Call<EULAResponse> postEula(@Body EULARequest request);

  @GET("users/my/eulas")
  @Headers("Content-Type: application/json")
  Call<EULAResponse> getEulas();
}
