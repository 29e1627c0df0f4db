package com.drarevel.blinkup.retrofit;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * The BlinkUp service call that trades the user's token for an enroll token and plan id.
 */
public interface EnrollToken {
    @POST("enrollment/tokens")
    Call<EnrollTokenResponse> acquire(@Header("Authorization") String authorization, @Body EnrollTokenRequest request);

    class EnrollTokenRequest {
        public String enrollToken;
    }

    class EnrollTokenResponse {
        public String token_id;
        public String plan_id;
    }
}
