/*
 * Retrofit call that posts a RefreshTokenRequest body to the user's token endpoint and reads a
 * RefreshTokenResponse.
 */
package com.sydalor.eminstall;

import com.sydalor.eminstall.model.RefreshTokenRequest;
import com.sydalor.eminstall.model.RefreshTokenResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface RefreshTokenApi {
  @Headers("Content-Type: application/json")
  @POST("tokens/my")
  Call<RefreshTokenResponse> refreshToken(@Body RefreshTokenRequest request);
}
