// Stand-in for Mozc's PreferenceUtil: enum values stored by name,
// the set-up of the preferences that depend on the device, and the keyboard layout listener.
package com.zenvovan.keyboard.sdk.mozc.preference

import android.content.SharedPreferences
import androidx.preference.Preference
import androidx.preference.PreferenceManager

object PreferenceUtil {
    /** Width in dp of a keyboard moved to the left or right by the layout adjustment. */
    private const val PARTIAL_KEYBOARD_WIDTH_DP = 240

    /** [defaultValue] when nothing is stored, [conversionRecoveryValue] when the stored name is unknown. */
    @JvmStatic
    fun <T : Enum<T>> getEnum(sharedPreferences: SharedPreferences?, key: String, type: Class<T>, defaultValue: T, conversionRecoveryValue: T): T {
        val name = sharedPreferences?.getString(key, null) ?: return defaultValue
        return type.enumConstants!!.firstOrNull { it.name == name } ?: conversionRecoveryValue
    }

    /** The layout adjustment can only move the keyboard on a screen wider than a moved keyboard. */
    @JvmStatic
    fun initializeSpecialPreferences(preferenceManager: PreferenceManager) {
        for (key in arrayOf("pref_portrait_layout_adjustment_key", "pref_landscape_layout_adjustment_key")) {
            preferenceManager.findPreference<Preference>(key)?.apply {
                isEnabled = context.resources.configuration.screenWidthDp > PARTIAL_KEYBOARD_WIDTH_DP
            }
        }
    }

    /** Stores the chosen [ClientSidePreference.KeyboardLayout] under the preference's key. */
    open class CurrentKeyboardLayoutPreferenceChangeListener : Preference.OnPreferenceChangeListener {
        override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
            if (newValue !is ClientSidePreference.KeyboardLayout) return false
            preference.sharedPreferences.edit().putString(preference.key, newValue.name).apply()
            return true
        }
    }
}
