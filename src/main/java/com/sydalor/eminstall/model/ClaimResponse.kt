/*
 * Wraps an optional, reassignable ClaimResponseData payload in the data field.
 */
package com.sydalor.eminstall.model

data class ClaimResponse(var data: ClaimResponseData?)
