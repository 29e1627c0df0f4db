package com.sydalor.eminstall.model

/**
 * Commissioning failed; the error carries the server's reason.
 */
data class ClaimFailureResponse(val error: ErrorResponse.Error?) : ClaimResponseData
