/*
 * Holds nullable access and refresh tokens plus expires_in and expires_at values.
 */
package com.sydalor.eminstall.model

import java.util.Date

data class AuthResponse(
    val access_token: String?,
    val expires_in: Int?,
    val expires_at: Date?,
    val refresh_token: String?
)
