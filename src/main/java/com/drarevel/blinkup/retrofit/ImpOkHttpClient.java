/*
 * Builds one Retrofit client for the enroll-token call and sends that call asynchronously. The
 * constructor picks the base URL, keeps the bearer token and installs a network interceptor that
 * stamps the build header on each request. acquireEnrollToken wraps the given token in a request
 * body and enqueues it with that authorization, so its result arrives only through the callback.
 */
package com.drarevel.blinkup.retrofit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The BlinkUp service client. Its build-info interceptor names this build on every request.
 */
public class ImpOkHttpClient {
    static final String BUILD_HEADER = "X-BlinkUp-Build";
    static final String BUILD = "blinkup-android/1.2.2";

    private final EnrollToken api;
    private final String token;

    /**
     * The first of serverUrls is used when given, else baseUrl.
     */
    public ImpOkHttpClient(String baseUrl, String[] serverUrls, String token) {
        // An empty array falls back to baseUrl just as null does. Retrofit rejects a URL that is
        // not a valid HTTP URL, and one whose path does not end in a slash.
        String url = serverUrls != null && serverUrls.length > 0 ? serverUrls[0] : baseUrl;
        this.token = token;
        this.api = new Retrofit.Builder()
                .baseUrl(url)
                .client(new OkHttpClient.Builder().addNetworkInterceptor(createBuildInfoInterceptor()).build())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(EnrollToken.class);
    }

    public static Interceptor createBuildInfoInterceptor() {
        // header() replaces any value already set under that name rather than adding a second one.
        return chain -> chain.proceed(chain.request().newBuilder().header(BUILD_HEADER, BUILD).build());
    }

    public void acquireEnrollToken(String enrollToken, Callback<EnrollToken.EnrollTokenResponse> callback) {
        EnrollToken.EnrollTokenRequest request = new EnrollToken.EnrollTokenRequest();
        request.enrollToken = enrollToken;
        api.acquire("Bearer " + token, request).enqueue(callback);
    }
}
