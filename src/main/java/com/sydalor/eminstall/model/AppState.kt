package com.sydalor.eminstall.model

import android.content.Context
import android.content.SharedPreferences
import com.sydalor.eminstall.EIApplication

/**
 * App-wide flags kept in their own preferences file; clearData forgets them on logout.
 */
object AppState {
    private const val UNDERSTANDS_BLINKUP_WARNING = "appState:understandsBlinkUpWarning"
    private const val EXPERT_USER = "appState:expertUser"

    private val prefs: SharedPreferences
        get() = EIApplication.getInstance().getSharedPreferences("appState", Context.MODE_PRIVATE)

    @JvmStatic
    fun clearData() {
        prefs.edit().clear().apply()
    }

    @JvmStatic
    fun understandsBlinkUpWarning(): Boolean = prefs.getBoolean(UNDERSTANDS_BLINKUP_WARNING, false)

    @JvmStatic
    fun saveUserUnderstandsBlinkUpWarning() {
        prefs.edit().putBoolean(UNDERSTANDS_BLINKUP_WARNING, true).apply()
    }

    @JvmStatic
    fun isExpertUser(): Boolean = prefs.getBoolean(EXPERT_USER, false)

    @JvmStatic
    fun setExpertUser(expert: Boolean) {
        prefs.edit().putBoolean(EXPERT_USER, expert).apply()
    }

    /**
     * True only when Espresso drives the app on a device; the app's own runs and Robolectric
     * tests do not have it.
     */
    @JvmStatic
    fun isInstrumentedTest(): Boolean = try {
        Class.forName("androidx.test.espresso.Espresso")
        true
    } catch (e: ClassNotFoundException) {
        false
    }
}
