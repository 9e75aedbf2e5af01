/*
 * Builds the input-support settings screen. It wires the animation switch so that each change is
 * passed to AdManager and logged, and it keeps the emoji provider list's summary in step with its
 * stored value. It also opens a custom dialog for multi-select lists. The summary is set once when
 * preferences are created, and again from onSharedPreferenceChanged, which fires only between
 * onResume (where this fragment registers as a listener) and onPause (where it unregisters). The
 * action bar's up arrow is on for the same span.
 */
package com.zenvovan.keyboard.sdk.fragment.settings

import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.recyclerview.widget.DividerItemDecoration
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.fragment.settings.dialog.AnytypeMultiSelectListDialog
import com.zenvovan.keyboard.sdk.fragment.settings.preference.MultiSelectListPreference
import com.norbemex.sdk.AdManager

class SettingsInputSupportFragment : SettingsFragment(),
    SharedPreferences.OnSharedPreferenceChangeListener {
    override fun onCreatePreferencesFix(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferencesFix(savedInstanceState, rootKey)
        findPreference<Preference>("pref_use_animation_key")?.apply {
            // The new value is cast to Boolean, so this key must belong to a two-state preference.
            // Returning true lets the framework store the value. The log string joins key and
            // value with two underscores, for example pref_use_animation_key__false.
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                val value = newValue as Boolean
                AdManager.setAnimationEnable(value)

                keyboardSDK?.actionLog("${preference.key}__${newValue}")
                true
            }
        }
        updateEmojiProviderSummary(
            findPreference<ListPreference>("pref_emoji_provider_type")
        )
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val dividerItemDecoration = DividerItemDecoration(
            context,
            DividerItemDecoration.VERTICAL
        )
        listView.addItemDecoration(dividerItemDecoration)
    }

    override fun onResume() {
        super.onResume()
        preferenceScreen.sharedPreferences
            .registerOnSharedPreferenceChangeListener(this)

        val actionBar = (activity as AppCompatActivity?)?.supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onPause() {
        val actionBar = (activity as AppCompatActivity?)?.supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(false)

        preferenceScreen.sharedPreferences
            .unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        if ("pref_emoji_provider_type" == key) {
            updateEmojiProviderSummary(
                findPreference<ListPreference>("pref_emoji_provider_type")
            )
        }
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        // Only this package's MultiSelectListPreference gets the custom dialog. Any other
        // preference falls through to the default handling in super.
        val dialogFragment =
            if (preference is MultiSelectListPreference) {
                AnytypeMultiSelectListDialog.newInstance(preference)
            } else {
                null
            }
        if (dialogFragment == null) {
            super.onDisplayPreferenceDialog(preference)
            return
        }
        // The dialog is linked back to this fragment as its target with request code 0, and it is
        // shown with its class name as the tag.
        dialogFragment.setTargetFragment(this, 0)
        dialogFragment.show(
            fragmentManager!!,
            AnytypeMultiSelectListDialog::class.java.name
        )
    }

    private fun updateEmojiProviderSummary(listPreference: ListPreference?) {
        val value = listPreference?.value
        // Maps the stored value to a display label by comparing it with four value strings from
        // resources. An unknown or null value leaves the current summary unchanged.
        val newSummary = when {
            value == getString(R.string.pref_emoji_provider_type_values_unicode) ->
                getString(R.string.pref_emoji_provider_type_unicode)
            value == getString(R.string.pref_emoji_provider_type_values_docomo) ->
                getString(R.string.pref_emoji_provider_type_docomo)
            value == getString(R.string.pref_emoji_provider_type_values_kddi) ->
                getString(R.string.pref_emoji_provider_type_kddi)
            value == getString(R.string.pref_emoji_provider_type_values_softbank) ->
                getString(R.string.pref_emoji_provider_type_softbank)
            else -> {
                null
            }
        }
        // A non-null summary means the value matched a non-null resource string, so listPreference
        // cannot be null at this point.
        if (newSummary != null) {
            listPreference!!.summary = newSummary
        }
    }
}
