package com.sydalor.eminstall.model

import retrofit2.Response
import retrofit2.Retrofit

/**
 * The error body the API sends with a failed response. Validation errors name the property each
 * message belongs to.
 */
data class ErrorResponse(val error: Error?) {
    data class Error(val message: String?, val validations: List<Validation>? = null)

    data class Validation(val property: String?, val message: String?)

    fun nonNullMessage(): String = error?.message ?: "Unknown error"
}

/**
 * Reads the error body of a failed response through the retrofit instance's converters. A body
 * that is missing or cannot be read gives the status line instead.
 */
fun parseErrorResponse(retrofit: Retrofit, response: Response<*>): ErrorResponse {
    val fallback = ErrorResponse(ErrorResponse.Error("${response.code()} ${response.message()}".trim()))
    val body = response.errorBody() ?: return fallback
    return try {
        retrofit.responseBodyConverter<ErrorResponse>(ErrorResponse::class.java, arrayOf())
            .convert(body)?.takeIf { it.error?.message != null } ?: fallback
    } catch (e: Exception) {
        fallback
    }
}
