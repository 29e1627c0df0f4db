package com.sydalor.eminstall.model

import com.sydalor.eminstall.widget.WifiFormController
import com.drarevel.blinkup.m
import com.drarevel.blinkup.s

import java.io.Serializable

/**
 * Serializable, so each field type must also be Serializable for serialization to succeed.
 */
data class BUNetworkConfig(
    var blinkupInfo: WifiFormController.WifiFormState?,
    var staticIp: s?,
    var proxy: m?
) : Serializable
