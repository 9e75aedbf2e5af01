/*
 * Builds the top settings menu and turns three of its entries into links to sub-pages: keyboard,
 * dictionary and input support. Each click handler calls showNextPreferencePage with a page
 * constant and the fragment class for that page. The dictionary and input-support handlers first
 * record an action through keyboardSDK when it is present.
 */
package com.zenvovan.keyboard.sdk.fragment.settings

import android.os.Bundle
import androidx.preference.Preference
import com.zenvovan.keyboard.sdk.mozc.preference.PreferencePage

class SettingsMainFragment : SettingsFragment() {
    override fun onCreatePreferencesFix(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferencesFix(savedInstanceState, rootKey)
        // Listeners are attached after super has built the preferences. findPreference returns
        // null for entries not yet on the screen, and the ?.apply would then silently skip them.
        setupPreferenceClickListeners()
    }

    private fun setupPreferenceClickListeners() {
        findPreference<Preference>("pref_keyboard")?.apply {
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                openKeyboardSettings(this@SettingsMainFragment, it)
            }
        }
        findPreference<Preference>("pref_dictionary")?.apply {
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                openDictionarySettings(this@SettingsMainFragment, it)
            }
        }

        findPreference<Preference>("pref_input_support")?.apply {
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                openInputSupportSettings(this@SettingsMainFragment, it)
            }
        }
    }

    private fun openKeyboardSettings(
        settingsMainFragment: SettingsMainFragment,
        preference: Preference
    ): Boolean {
        settingsMainFragment.showNextPreferencePage(PreferencePage.SDK_KEYBOARD, SettingsKeyboardFragment::class.java)
        // Returning true tells the preference framework that the click was handled.
        return true
    }

    private fun openDictionarySettings(
        settingsMainFragment: SettingsMainFragment,
        preference: Preference
    ): Boolean {
        settingsMainFragment.keyboardSDK?.actionLog("main_setting_dictionary"  )
        settingsMainFragment.showNextPreferencePage(PreferencePage.SDK_DICTIONARY, SettingsDictionaryFragment::class.java)
        return true
    }


    private fun openInputSupportSettings(
        settingsMainFragment: SettingsMainFragment,
        preference: Preference
    ): Boolean {
        settingsMainFragment.keyboardSDK?.actionLog("main_setting_input_support"  )
        settingsMainFragment.showNextPreferencePage(PreferencePage.SDK_INPUT_SUPPORT, SettingsInputSupportFragment::class.java)
        return true
    }
}
