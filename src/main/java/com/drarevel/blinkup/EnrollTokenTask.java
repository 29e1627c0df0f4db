/*
 * Requests an enrollment token through ImpOkHttpClient and reports the outcome to an
 * EnrollCallback. Each acquireToken call builds a new client from baseUrl, serverUrls and the
 * caller's token, and the reply arrives asynchronously.
 */
package com.drarevel.blinkup;

import com.drarevel.blinkup.retrofit.EnrollToken;
import com.drarevel.blinkup.retrofit.ImpOkHttpClient;

class EnrollTokenTask {
    /**
     * Starts null and is read only when acquireToken sends it.
     */
    String enrollToken = null;
    String tokenId = null;
    String userToken = null;
    private Boolean enabled = true;
    private String baseUrl;
	private String[] serverUrls;

    public EnrollTokenTask(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * The token is kept as userToken. The enrollToken sent is whatever this field holds at call
     * time.
     */
    void acquireToken(String token, final EnrollCallback callback) {
        this.userToken = token;
        ImpOkHttpClient client = new ImpOkHttpClient(this.baseUrl, this.serverUrls, token);
        client.acquireEnrollToken(this.enrollToken, new retrofit2.Callback<EnrollToken.EnrollTokenResponse>() {
            @Override
            public void onResponse(retrofit2.Call<EnrollToken.EnrollTokenResponse> call, retrofit2.Response<EnrollToken.EnrollTokenResponse> response) {
                // A successful reply without a body is reported as an error with its code.
                EnrollToken.EnrollTokenResponse body = response.body();
                if (response.isSuccessful() && body != null) {
                    // Stored before onSuccess runs so that the callback can already read tokenId
                    // from this task.
                    EnrollTokenTask.this.tokenId = body.token_id;
                    callback.onSuccess(body.plan_id, EnrollTokenTask.this.tokenId);
                } else {
                    callback.onError("Server connection error: " + response.code());
                }
            }

            @Override
            public void onFailure(retrofit2.Call<EnrollToken.EnrollTokenResponse> call, Throwable error) {
                // Transport failures, such as no network, reach the callback only as the
                // Throwable's message.
                callback.onError(error.getMessage());
            }
        });
    }
}
