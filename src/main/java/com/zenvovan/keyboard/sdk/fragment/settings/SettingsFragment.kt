/*
 * Serves as the base for the preference screens. It builds a screen from the PreferencePage and
 * optional extra XML resources passed in its arguments, and attaches change listeners that report
 * each change through keyboardSDK's actionLog. newInstance packs the container id, page and extra
 * resources into the arguments, and onCreatePreferencesFix and showNextPreferencePage read them
 * back. showNextPreferencePage opens a further page by replacing this fragment in the same
 * container and adding a back-stack entry. Keyboard layout preferences get a listener built on
 * PreferenceUtil's layout listener. Other keyed preferences inside groups also save four integer
 * layout settings to the default shared preferences.
 */
package com.zenvovan.keyboard.sdk.fragment.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceManager
import com.google.common.base.Strings
import com.zenvovan.keyboard.sdk.KeyboardSDK
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.mozc.preference.KeyboardLayoutPreference
import com.zenvovan.keyboard.sdk.mozc.preference.PreferencePage
import com.zenvovan.keyboard.sdk.mozc.preference.PreferenceUtil
import com.takisoft.preferencex.PreferenceFragmentCompat

open class SettingsFragment : PreferenceFragmentCompat() {

    /**
     * Set in onCreatePreferencesFix; while it is null, every actionLog call is skipped through the
     * safe call.
     */
    var keyboardSDK: KeyboardSDK? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The title is the app's label followed by a fixed suffix.
        updateActivityTitle(getAppName() + " 設定")
    }

    override fun onCreatePreferencesFix(savedInstanceState: Bundle?, rootKey: String?) {
        keyboardSDK = KeyboardSDK.sharedInstance(context)
        // Extra layout resources appended after the page's own ones; null when newInstance got
        // null or an empty list.
        var contentsId: ArrayList<Int>? = arguments?.getIntegerArrayList(ARG_ADD_CONTENTS)
        // Missing arguments or a missing page key fall back to SDK_MAIN, but a key that holds null
        // leaves pagePref null, and then no page resources are added.
        val pagePref: PreferencePage? = arguments.let { args ->
            if (args == null) PreferencePage.SDK_MAIN
            else if (args.containsKey(ARG_PREFERENCE_PAGE)) args.getSerializable(ARG_PREFERENCE_PAGE) as PreferencePage?
            else PreferencePage.SDK_MAIN
        }

        pagePref?.also {
            PreferencePage.getResourceIdList(it).forEach {
                addPreferencesFromResource(it)
            }
        }
        // Resources are added in order, page resources first and then the extras, all onto the
        // same screen.
        contentsId?.takeIf{ it.isNotEmpty() }?.forEach {
            addPreferencesFromResource(it)
        }
        // Runs after every resource has been added, so it sees the complete screen.
        PreferenceUtil.initializeSpecialPreferences(preferenceManager)
        // Only top-level entries are walked here, and groups are handed to
        // setPreferenceChangeListeners, which recurses. Plain top-level preferences only log their
        // change, while plain preferences inside groups go through onLayoutPreferenceChange, which
        // may also write an int.
        for (i in 0 until preferenceScreen.preferenceCount) {
            val preference = preferenceScreen.getPreference(i)
            if (preference is PreferenceGroup) {
                setPreferenceChangeListeners(preference)
            } else if (!Strings.isNullOrEmpty(preference.key)) {
                if (preference is KeyboardLayoutPreference) {
                    val layoutListener = object : PreferenceUtil.CurrentKeyboardLayoutPreferenceChangeListener() {
                        override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                            // The base layout listener handles the change first, and returning
                            // true lets the new value be stored.
                            super.onPreferenceChange(preference, newValue)
                            // Every "_key" is removed from the key, then "__" and the value are
                            // appended. For example, "pref_portrait_flick_sensitivity_key" set to
                            // 5 logs "pref_portrait_flick_sensitivity__5".
                            keyboardSDK?.actionLog(preference.key.replace("_key", "") + "__" + newValue)
                            return true
                        }
                    }
                    preference.onPreferenceChangeListener = layoutListener
                } else {
                    val listener = Preference.OnPreferenceChangeListener { preference, newValue -> logPreferenceChange(this@SettingsFragment, preference, newValue) }
                    preference.onPreferenceChangeListener = listener
                }
            }
        }
    }

    fun showNextActivity(activityClass: Class<out Activity>) {
        // Built from the application context; context is null when the fragment is detached.
        val intent = Intent(context?.applicationContext, activityClass)
        startActivity(intent)
    }

    open fun showNextPreferencePage(nextPage: PreferencePage, fragmentClass: Class<out SettingsFragment>) {
        // Throws when the fragment has no arguments; fragments made by newInstance always have
        // them.
        val args = arguments!!
        // Falls back to R.id.container when no container id was given.
        val containerId = args.getInt(ARG_CONTAINER_ID, R.id.container)
        // The next page gets the same container id, so pages opened one after another keep
        // replacing the same container.
        val fragment = newInstance(containerId, fragmentClass, nextPage)
        val fm: FragmentManager? = fragmentManager
        val transaction: FragmentTransaction? = fm?.beginTransaction()
        transaction?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        // The page name is both the fragment tag and the back-stack name, so pressing back returns
        // to this page; with no fragmentManager nothing is committed.
        transaction?.apply { replace(containerId, fragment, nextPage.name) }
        transaction?.apply { addToBackStack(nextPage.name) }
        transaction?.apply { commit() }
    }

    /**
     * context!! throws when the fragment is detached; it is called from onActivityCreated, where a
     * context exists.
     */
    private fun getAppName() = context!!.packageManager.let{
        context!!.applicationContext.applicationInfo.loadLabel(it).toString()
    }

    private fun updateActivityTitle(title: CharSequence?) {
        activity?.title = title
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Applies the same key and type rules as the top-level loop in onCreatePreferencesFix, at any
     * depth.
     */
    private fun setPreferenceChangeListeners(preferenceGroup: PreferenceGroup) {
        for (i in 0 until preferenceGroup.preferenceCount) {
            val preference = preferenceGroup.getPreference(i)
            if (preference is PreferenceGroup) {
                setPreferenceChangeListeners(preference)
            } else if (!Strings.isNullOrEmpty(preference.key)) {
                if (preference is KeyboardLayoutPreference) {
                    val layoutListener = object : PreferenceUtil.CurrentKeyboardLayoutPreferenceChangeListener() {
                        override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                            super.onPreferenceChange(preference, newValue)

                            keyboardSDK?.actionLog(preference.key.replace("_key", "") + "__" + newValue)
                            return true
                        }
                    }
                    preference.onPreferenceChangeListener = layoutListener
                } else {
                    // Passes both the captured preference, whose key selects the int to save, and
                    // the preference the callback receives, whose key is logged.
                    val listener = Preference.OnPreferenceChangeListener { newPreference, newValue -> onLayoutPreferenceChange(preference, this@SettingsFragment, newPreference, newValue) }
                    preference.onPreferenceChangeListener = listener
                }
            }
        }
    }

    /**
     * For the four matched keys, newValue is cast to Int, so any other value type throws
     * ClassCastException. Every key, matched or not, is then logged in the same "key__value" form.
     * Returning true lets the preference store the value as well.
     */
    private fun onLayoutPreferenceChange(preference: Preference, settingsFragment: SettingsFragment, newPreference: Preference, newValue: Any): Boolean {
        // Integer-valued layout settings are also written to the default shared preferences
        if (preference.key == "pref_portrait_keyboard_height_ratio_key") {
        PreferenceManager.getDefaultSharedPreferences(settingsFragment.activity)
                .edit().putInt("pref_portrait_keyboard_height_ratio_key", newValue as Int).apply()
        } else if (preference.key == "pref_landscape_keyboard_height_ratio_key") {
        PreferenceManager.getDefaultSharedPreferences(settingsFragment.activity)
                .edit().putInt("pref_landscape_keyboard_height_ratio_key", newValue as Int).apply()
        } else if (preference.key == "pref_portrait_flick_sensitivity_key") {
        PreferenceManager.getDefaultSharedPreferences(settingsFragment.activity)
                .edit().putInt("pref_portrait_flick_sensitivity_key", newValue as Int).apply()
        } else if (preference.key == "pref_landscape_flick_sensitivity_key") {
        PreferenceManager.getDefaultSharedPreferences(settingsFragment.activity)
                .edit().putInt("pref_landscape_flick_sensitivity_key", newValue as Int).apply()
        }

        settingsFragment.keyboardSDK?.actionLog(newPreference.key.replace("_key", "") + "__" + newValue)
        return true
    }

    companion object {
        const val ARG_CONTAINER_ID = "arg_container_id"
        const val ARG_PREFERENCE_PAGE = "arg_preference_page"
        const val ARG_ADD_CONTENTS = "arg_add_contents"

        /**
         * Generates Java overloads that leave out the default page and extras.
         */
        @JvmOverloads
        fun <T : SettingsFragment> newInstance(containerId: Int, fragmentClass: Class<out T>, preferencePage: PreferencePage = PreferencePage.SDK_MAIN, additionalContents: ArrayList<Int>? = null): T {
            val args = Bundle()
            // Reflection needs a public no-argument constructor on fragmentClass and throws
            // without one.
            val fragment = fragmentClass.newInstance()
            args.putInt(ARG_CONTAINER_ID, containerId)
            args.putSerializable(ARG_PREFERENCE_PAGE, preferencePage)
            // An empty list is not stored, so the new fragment reads null and adds no extras.
            additionalContents?.takeIf { it.isNotEmpty() }?.let {
                args.putIntegerArrayList(ARG_ADD_CONTENTS, it)
            }
            fragment.arguments = args
            return fragment
        }

        /**
         * Listener body for keyed preferences at the top level of the screen: it only logs the
         * change and returns true so the value is stored.
         */
        private fun logPreferenceChange(settingsFragment: SettingsFragment, preference: Preference, newValue: Any): Boolean {
            settingsFragment.keyboardSDK?.actionLog(preference.key.replace("_key", "") + "__" + newValue)
            return true
        }
    }
}
