package com.sydalor.eminstall.model

import com.microsoft.appcenter.analytics.Analytics

/**
 * Named analytics events, sent through AppCenter Analytics.
 */
class AppCenterEvent {
    companion object {
        @JvmStatic
        fun log(name: String) {
            Analytics.trackEvent(name)
        }
    }
}
