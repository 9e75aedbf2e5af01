/*
 * Builds the keyboard settings screen, where portrait and landscape each have their own input
 * style, layout adjustment and other entries. At creation it shows or hides the landscape entries
 * according to whether portrait settings are reused for landscape. It also fills the summaries of
 * both input style lists and both layout adjustment lists from their stored values. Between
 * onResume and onPause it listens on the screen's shared preferences and redoes only the summary
 * or visibility that matches the changed key. Both summary helpers follow one pattern: compare the
 * list value with resource strings, and set the summary only when one matches.
 */
package com.zenvovan.keyboard.sdk.fragment.settings

import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DividerItemDecoration
import com.zenvovan.keyboard.sdk.R

class SettingsKeyboardFragment : SettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onCreatePreferencesFix(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferencesFix(savedInstanceState, rootKey)
        // The flag is read from default shared preferences with a default of true. So before the
        // key has ever been stored, the landscape entries start hidden.
        val defaultSharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(activity)
        updateLandscapePreferencesVisibility(defaultSharedPreferences.getBoolean("pref_use_portrait_keyboard_settings_for_landscape_key", true))
        updateInputStyleSummary(
            findPreference<ListPreference>("pref_portrait_input_style_key")
        )
        updateInputStyleSummary(
            findPreference<ListPreference>("pref_landscape_input_style_key")
        )
        updateLayoutAdjustmentSummary(
            findPreference<ListPreference>("pref_portrait_layout_adjustment_key")
        )
        updateLayoutAdjustmentSummary(
            findPreference<ListPreference>("pref_landscape_layout_adjustment_key")
        )
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val dividerItemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        listView.addItemDecoration(dividerItemDecoration)
    }

    override fun onResume() {
        super.onResume()
        // Registration here is paired with removal in onPause, so changes reach
        // onSharedPreferenceChanged only while the screen is resumed.
        val sharedPreferences = preferenceScreen.sharedPreferences
        sharedPreferences.registerOnSharedPreferenceChangeListener(this)
        val supportActionBar = (activity as AppCompatActivity?)?.supportActionBar
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * The up arrow is turned off and the listener removed before super.onPause, which reverses the
     * steps taken in onResume.
     */
    override fun onPause() {
        val supportActionBar = (activity as AppCompatActivity?)?.supportActionBar
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        val sharedPreferences = preferenceScreen.sharedPreferences
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        // A null key is ignored. Each known key refreshes only its own preference, and any other
        // key does nothing.
        if (key != null) {
            when (key) {
                "pref_portrait_layout_adjustment_key" -> {
                    updateLayoutAdjustmentSummary(
                        findPreference<ListPreference>("pref_portrait_layout_adjustment_key")
                    )
                }
                "pref_landscape_input_style_key" -> {
                    updateInputStyleSummary(
                        findPreference<ListPreference>("pref_landscape_input_style_key")
                    )
                }
                "pref_portrait_input_style_key" -> {
                    updateInputStyleSummary(
                        findPreference<ListPreference>("pref_portrait_input_style_key")
                    )
                }
                "pref_landscape_layout_adjustment_key" -> {
                    updateLayoutAdjustmentSummary(
                        findPreference<ListPreference>("pref_landscape_layout_adjustment_key")
                    )
                }
                "pref_use_portrait_keyboard_settings_for_landscape_key" -> {
                    // Reads the new flag from the preferences passed in. It falls back to true
                    // when the key is missing and also when preferences is null, which matches the
                    // default used at creation.
                    updateLandscapePreferencesVisibility(preferences?.getBoolean(key, true) ?: true)
                }
            }
        }
    }

    private fun updateInputStyleSummary(listPreference: ListPreference?) {
        val value = listPreference?.value
        // Example: a stored value equal to input_style_setting_entry_values_flick yields the flick
        // entry string as the summary. A value that matches none of the three leaves the old
        // summary in place.
        val newSummary =
            when {
                value == getString(R.string.input_style_setting_entry_values_toggle) ->
                    getString(R.string.pref_input_style_setting_entry_toggle)
                value == getString(R.string.input_style_setting_entry_values_flick) ->
                    getString(R.string.pref_input_style_setting_entry_flick)
                value == getString(R.string.input_style_setting_entry_values_toggle_flick) ->
                    getString(R.string.pref_input_style_setting_entry_toggle_and_flick)
                else -> null
            }
        // Reaching this assignment requires a match against a non-null resource string, which in
        // turn requires listPreference to be non-null.
        if (newSummary != null) {
            listPreference!!.summary = newSummary
        }
    }

    private fun updateLayoutAdjustmentSummary(listPreference: ListPreference?) {
        val value = listPreference?.value
        // Uses the same scheme as updateInputStyleSummary, with three layout adjustment values:
        // fill, right and left.
        val newSummary =
            when {
                value == getString(R.string.layout_adjustment_values_fill) ->
                    getString(R.string.pref_layout_adjustment_entry_fill)
                value == getString(R.string.layout_adjustment_values_right) ->
                    getString(R.string.pref_layout_adjustment_entry_right)
                value == getString(R.string.layout_adjustment_values_left) ->
                    getString(R.string.pref_layout_adjustment_entry_left)
                else -> null
            }
        if (newSummary != null) {
            listPreference!!.summary = newSummary
        }
    }

    // Landscape-specific preferences are hidden while the portrait settings are used for landscape.
    private fun updateLandscapePreferencesVisibility(usePortraitSettings: Boolean) {
        // Each of the six landscape entries is looked up separately and skipped if it is absent
        // from the screen. Each one gets the inverse of usePortraitSettings, so passing false
        // makes all six visible again.
        findPreference<Preference>("pref_landscape_keyboard_layout_key")?.apply {
            isVisible = !usePortraitSettings
        }
        findPreference<Preference>("pref_landscape_input_style_key")?.apply {
            isVisible = !usePortraitSettings
        }
        findPreference<Preference>("pref_landscape_qwerty_layout_for_alphabet_key")?.apply {
            isVisible = !usePortraitSettings
        }
        findPreference<Preference>("pref_landscape_flick_sensitivity_key")?.apply {
            isVisible = !usePortraitSettings
        }
        findPreference<Preference>("pref_landscape_layout_adjustment_key")?.apply {
            isVisible = !usePortraitSettings
        }
        findPreference<Preference>("pref_landscape_keyboard_height_ratio_key")?.apply {
            isVisible = !usePortraitSettings
        }
    }
}
