/*
 * Carries EULA names; data-class equality compares this array by reference.
 */
package com.sydalor.eminstall.model

data class EULARequest(val eulaNames: Array<String>)
