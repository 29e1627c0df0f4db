/*
 * Serializable pair of a required plan id and enroll token.
 */
package com.sydalor.eminstall.model

import java.io.Serializable

data class CommissioningData(val planId: String, val enrollToken: String) : Serializable
