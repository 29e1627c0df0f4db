/*
 * Mutable, Serializable holder of the Wi-Fi form state, static IP settings and proxy settings,
 * each nullable.
 */
package com.sydalor.eminstall.model

import com.sydalor.eminstall.widget.WifiFormController
import com.drarevel.blinkup.IpSettings
import com.drarevel.blinkup.ProxySettings

import java.io.Serializable

data class BUNetworkConfig(
    var blinkupInfo: WifiFormController.WifiFormState?,
    var staticIp: IpSettings?,
    var proxy: ProxySettings?
) : Serializable
