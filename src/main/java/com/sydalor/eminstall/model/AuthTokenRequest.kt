/*
 * Wraps a single non-null token string as a request payload.
 */
package com.sydalor.eminstall.model

data class AuthTokenRequest(val token: String)
