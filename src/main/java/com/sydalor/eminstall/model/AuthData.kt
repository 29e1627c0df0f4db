package com.sydalor.eminstall.model

/**
 * What the login screen starts from: whether a session exists, and the email to show.
 */
data class AuthData(val authenticated: Boolean, val email: String?, val rememberMe: Boolean? = null)

fun authenticated(email: String, rememberMe: Boolean) = AuthData(true, email, rememberMe)

fun unauthenticated(email: String?) = AuthData(false, email)
