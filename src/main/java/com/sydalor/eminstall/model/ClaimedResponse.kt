package com.sydalor.eminstall.model

/**
 * The device claimed the enroll token.
 */
data class ClaimedResponse(val agentURL: String?, val deviceId: String?) : ClaimResponseData
