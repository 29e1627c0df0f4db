/*
 * Response wrapper holding a Data payload that may be null.
 */
package com.sydalor.eminstall.model

data class UserResponse(
    val data: Data?
)
