/*
 * Carries a single plan id string from a response.
 */
package com.sydalor.eminstall.model

data class PlanIdResponse(
    val idPlan: String,
)
