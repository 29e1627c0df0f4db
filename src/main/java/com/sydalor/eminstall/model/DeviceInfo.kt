package com.sydalor.eminstall.model

/**
 * The claimed device as the completion screen shows it.
 */
class DeviceInfo {
    var agent_url: String? = null
    var deviceId: String? = null
}
