/*
 * Holds nullable id, password and login_token values for authentication.
 */
package com.sydalor.eminstall.model

data class AuthRequest(val id: String?, val password: String?, val login_token: String?)
