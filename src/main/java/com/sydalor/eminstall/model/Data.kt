/*
 * Holds a nullable type and id pair.
 */
package com.sydalor.eminstall.model

data class Data(val type: String?, val id: String?)
