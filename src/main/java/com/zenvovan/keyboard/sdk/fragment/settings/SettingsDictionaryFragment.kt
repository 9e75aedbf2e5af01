/*
 * Runs the dictionary settings screen on top of the shared settings fragment. It adds list
 * dividers, makes the user dictionary tool entry open its activity, and shows its own dialogs for
 * multi-select lists and the two history-clearing entries. While resumed it listens to shared
 * preference changes so that the personalization entry's summary follows its stored value. It also
 * shows the action bar's up arrow on resume and hides it on pause. Actions the user starts are
 * reported through keyboardSDK's actionLog before the matching dialog or activity opens.
 */
package com.zenvovan.keyboard.sdk.fragment.settings

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceDialogFragmentCompat
import androidx.recyclerview.widget.DividerItemDecoration
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.activity.UserDictionaryToolActivity
import com.zenvovan.keyboard.sdk.fragment.settings.dialog.AnytypeMultiSelectListDialog
import com.zenvovan.keyboard.sdk.fragment.settings.dialog.ClearConversionHistoryDialog
import com.zenvovan.keyboard.sdk.fragment.settings.dialog.ClearSymbolHistoryDialog
import com.zenvovan.keyboard.sdk.fragment.settings.preference.MultiSelectListPreference
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity

class SettingsDictionaryFragment : SettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Added here, after super, so that listView already exists.
        val itemDecor = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        listView.addItemDecoration(itemDecor)
    }

    /**
     * super loads the preference resources and their change listeners first, so the findPreference
     * lookups in setupPreferences can find the entries.
     */
    override fun onCreatePreferencesFix(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferencesFix(savedInstanceState, rootKey)
        setupPreferences()
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        // The checks run in order: any MultiSelectListPreference gets the multi-select dialog
        // whatever its key, then each of the two history keys logs an action and gets its clear
        // dialog, and every other preference falls back to the default dialog handling.
        val dialogFragment: PreferenceDialogFragmentCompat?
        when {
            preference is MultiSelectListPreference -> {
                dialogFragment = AnytypeMultiSelectListDialog.newInstance(preference)
            }
            preference.key == "pref_clear_conversion_history" -> {
                keyboardSDK?.actionLog("main_setting_history_clear_conversion")
                dialogFragment = ClearConversionHistoryDialog.newInstance(preference.getKey())
            }
            preference.key == "pref_clear_symbol_history" -> {
                keyboardSDK?.actionLog("main_setting_history_clear_symbol")
                dialogFragment = ClearSymbolHistoryDialog.newInstance(preference.getKey())
            }
            else -> dialogFragment = null
        }
        if (dialogFragment == null) {
            super.onDisplayPreferenceDialog(preference)
        } else {
            // The target fragment lets the dialog report back to this fragment, and the dialog's
            // class name is its tag; fragmentManager!! throws if the fragment is not attached.
            dialogFragment.setTargetFragment(this, 0)
            dialogFragment.show(fragmentManager!!, dialogFragment.javaClass.name)
        }
    }

    private fun setupPreferences() {
        val userDictionaryToolPreference = findPreference<Preference>("pref_dictionary_user_dictionary_tool_key")
        if (userDictionaryToolPreference != null) {
            // The click listener returns true, so the click counts as handled.
            userDictionaryToolPreference.onPreferenceClickListener =
                    Preference.OnPreferenceClickListener { openUserDictionaryTool(this@SettingsDictionaryFragment, it) }
        }
        val personalizationPreference = findPreference<ListPreference>("pref_dictionary_personalization_key")

        // Sets the summary once at startup; later changes arrive through onSharedPreferenceChanged
        // while the fragment is resumed.
        updatePersonalizationSummary(personalizationPreference)
    }

    /**
     * When the fragment has no context, startActivity is skipped through the safe call, but the
     * click is still reported as handled.
     */
    private fun openUserDictionaryTool(settingsDictionaryFragment: SettingsDictionaryFragment, preference: Preference): Boolean {
        settingsDictionaryFragment.keyboardSDK?.actionLog("pref_dictionary_user_dictionary_tool")
        val intent = Intent(settingsDictionaryFragment.context, UserDictionaryToolActivity::class.java)
        settingsDictionaryFragment.context?.startActivity(intent)
        return true
    }

    override fun onPause() {
        val activity: AppCompatActivity? = getActivity() as AppCompatActivity?
        if (activity != null) {
            val actionBar: ActionBar? = activity.supportActionBar
            actionBar?.setDisplayHomeAsUpEnabled(false)
        }
        // Unregistered before super.onPause so that no summary updates arrive while the screen is
        // paused; this pairs with the registration in onResume.
        preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
        val activity: AppCompatActivity? = getActivity() as AppCompatActivity?
        if (activity != null) {
            val actionBar: ActionBar? = activity.supportActionBar
            actionBar?.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Only the personalization key is watched; changes to other keys are ignored.
        if (key == "pref_dictionary_personalization_key") {
            updatePersonalizationSummary(findPreference<ListPreference>("pref_dictionary_personalization_key"))
        }
    }

    /**
     * Compares the stored value with three value string resources and sets the matching entry text
     * as the summary. For example, a value equal to the read-only value resource gets the
     * read-only entry. A null preference or an unknown value matches none of them and leaves the
     * summary unchanged. Any match also proves the preference is non-null, which allows the direct
     * setSummary calls.
     */
    private fun updatePersonalizationSummary(preference: ListPreference?) {
        val value = preference?.value
        if (value == getString(R.string.pref_dictionary_personalization_values_default_history)) {
            preference.setSummary(getString(R.string.pref_dictionary_personalization_entry_enabled))
        } else if (value == getString(R.string.pref_dictionary_personalization_values_read_only)) {
            preference.setSummary(getString(R.string.pref_dictionary_personalization_entry_readonly))
        } else if (value == getString(R.string.pref_dictionary_personalization_values_no_history)) {
            preference.setSummary(getString(R.string.pref_dictionary_personalization_entry_disabled))
        }
    }
}
