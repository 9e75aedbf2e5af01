/*
 * Tests the settings screens opened from the example's launcher. `open` starts SettingsActivity
 * from the intent the SDK recorded and clears analytics events, so only the settings' own events
 * are checked. It can then click into a sub-page. `click`, the list and dialog helpers idle the
 * main looper after every action, so fragment changes, dialogs and preference writes are done
 * before assertions. `page` and `events` are getters that are read again every time, since
 * navigation replaces the fragment.
 */
package com.zenvovan.keyboard.sdk.fragment.settings

import android.content.DialogInterface
import android.os.Looper
import android.widget.ListView
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.preference.TwoStatePreference
import com.google.common.base.Optional
import com.google.firebase.analytics.FirebaseAnalytics
import com.norbemex.sdk.AdManager
import com.zenvovan.keyboard.example.MainActivity
import com.zenvovan.keyboard.sdk.KeyboardSDK
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.activity.SettingsActivity
import com.zenvovan.keyboard.sdk.activity.UserDictionaryToolActivity
import com.zenvovan.keyboard.sdk.fragment.settings.dialog.AnytypeMultiSelectListDialog
import com.zenvovan.keyboard.sdk.fragment.settings.dialog.ClearConversionHistoryDialog
import com.zenvovan.keyboard.sdk.fragment.settings.dialog.ClearSymbolHistoryDialog
import com.zenvovan.keyboard.sdk.mozc.KeycodeConverter
import com.zenvovan.keyboard.sdk.mozc.protobuf.ProtoCommands
import com.zenvovan.keyboard.sdk.mozc.session.SessionExecutor
import com.zenvovan.keyboard.sdk.mozc.session.SessionHandlerFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    private lateinit var settings: SettingsActivity
    private val events get() = FirebaseAnalytics.getInstance(settings).events.map { it.first }
    /**
     * The fragment in the container changes as pages are opened and closed, so it is looked up
     * again on every use.
     */
    private val page get() = settings.supportFragmentManager.findFragmentById(R.id.container) as SettingsFragment
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(settings)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Opens the settings from the example's launcher, as its users do, then the page under [key]. */
    private fun open(key: String? = null): SettingsFragment {
        val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Drops the example's start-up events, so checks only see events logged by the settings.
        FirebaseAnalytics.getInstance(host).events.clear()
        KeyboardSDK.sharedInstance(host)!!.startSettingsActivity(host)
        settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        if (key != null) click(key)
        return page
    }

    private fun click(key: String) {
        page.findPreference<Preference>(key)!!.performClick()
        idle()
    }

    /**
     * Dialogs are found by their fragment tag. The preference library's list dialog uses its own
     * tag, while the SDK's dialogs use their class names.
     */
    private fun dialog(tag: String) = (settings.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog

    /**
     * getChildAt only reaches rows that have been laid out, so the position must be a visible row.
     */
    private fun ListView.clickItem(position: Int) {
        performItemClick(getChildAt(position), position, position.toLong())
        idle()
    }

    private fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        idle()
    }

    @Test
    fun opensOnMainPage() {
        val page = open()
        assertTrue(page is SettingsMainFragment)
        assertTrue(page.findPreference<Preference>("pref_dictionary") != null)
        assertTrue(settings.title.endsWith(" 設定"))
        assertTrue("main_setting_start" in events)
    }

    @Test
    fun eachPageOpensAndBackReturns() {
        open()
        for ((key, type) in listOf("pref_keyboard" to SettingsKeyboardFragment::class.java,
            "pref_dictionary" to SettingsDictionaryFragment::class.java,
            "pref_input_support" to SettingsInputSupportFragment::class.java)) {
            click(key)
            assertEquals(type, page.javaClass)
            // Back goes from every sub-page to the main page.
            settings.onBackPressed()
            idle()
            assertTrue(page is SettingsMainFragment)
        }
        assertTrue(events.containsAll(listOf("main_setting_dictionary", "main_setting_input_support")))
    }

    @Test
    fun listChoiceIsStoredShownAndLogged() {
        open("pref_keyboard")
        click("pref_portrait_input_style_key")
        // Item 1 of the input-style list is FLICK. The choice is stored, shown as the summary, and
        // logged as key, two underscores, value.
        dialog("androidx.preference.PreferenceFragment.DIALOG").listView.clickItem(1)
        assertEquals("FLICK", prefs.getString("pref_portrait_input_style_key", null))
        assertEquals(settings.getString(R.string.pref_input_style_setting_entry_flick),
            page.findPreference<ListPreference>("pref_portrait_input_style_key")!!.summary)
        assertTrue("pref_portrait_input_style__FLICK" in events)
    }

    @Test
    fun seekBarStoresTheDraggedValueUnlessRefused() {
        open("pref_keyboard")
        // Looked up again on every use, because the list may rebind the row and replace the
        // SeekBar.
        val bar = { page.listView.findViewById<SeekBar>(R.id.pref_seekbar_seekbar) }
        fun drag(progress: Int) {
            bar().progress = progress
            shadowOf(bar()).onSeekBarChangeListener.onStopTrackingTouch(bar())
            idle()
        }
        // The stored value differs from the bar's progress: progress 15 is stored as 5.
        drag(15)
        assertEquals(5, prefs.getInt("pref_portrait_flick_sensitivity_key", 0))
        // A listener that refuses every change. Afterwards, the stored value stays and the bar
        // returns to the progress of the stored value.
        page.findPreference<Preference>("pref_portrait_flick_sensitivity_key")!!.setOnPreferenceChangeListener { _, _ -> false }
        drag(3)
        assertEquals(5, prefs.getInt("pref_portrait_flick_sensitivity_key", 0))
        assertEquals(15, bar().progress)
    }

    @Test
    fun landscapePreferencesHideWhilePortraitSettingsAreUsed() {
        val page = open("pref_keyboard")
        val landscape = page.findPreference<Preference>("pref_landscape_input_style_key")!!
        // The landscape settings are hidden while the portrait-settings-for-landscape switch is
        // on, and clicking the switch shows them.
        assertFalse(landscape.isVisible)
        click("pref_use_portrait_keyboard_settings_for_landscape_key")
        assertTrue(landscape.isVisible)
    }

    @Test
    fun clearHistoryDialogsClearOnlyOnOk() {
        open("pref_dictionary")
        // Typing あい and submitting it puts it in conversion history, so typing あ later offers あい
        // as a prediction.
        val executor = SessionExecutor.getInstanceInitializedIfNecessary(SessionHandlerFactory(settings), settings)
        "あい".forEach { executor.sendKey(ProtoCommands.KeyEvent(it.code), null, null, null) }
        executor.submit(null)
        fun predicts(): Boolean {
            var words = emptyList<String>()
            // Types あ and collects the candidate words. resetContext then drops the input, so each
            // check starts empty.
            executor.sendKey(ProtoCommands.KeyEvent('あ'.code), null, null, object : SessionExecutor.EvaluationCallback {
                override fun onCompleted(commandOptional: Optional<ProtoCommands.Command>?, keyEventOptional: Optional<KeycodeConverter.KeyEventInterface>?) {
                    val list = commandOptional!!.get().output!!.allCandidateWords
                    words = (0 until list.candidatesCount).map { list.getCandidates(it).value }
                }
            })
            executor.resetContext()
            return "あい" in words
        }
        val tag = ClearConversionHistoryDialog::class.java.name
        click("pref_clear_conversion_history")
        // Cancel leaves the history, so the prediction is still offered; OK clears it.
        dialog(tag).press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(predicts())
        click("pref_clear_conversion_history")
        dialog(tag).press(DialogInterface.BUTTON_POSITIVE)
        assertFalse(predicts())

        val storage = settings.getSharedPreferences("mozc_session", 0)
        // commit writes at once, so the clear below is checked against a value that is really
        // stored.
        storage.edit().putStringSet("EMOJI_HISTORY", setOf("😀")).commit()
        click("pref_clear_symbol_history")
        dialog(ClearSymbolHistoryDialog::class.java.name).press(DialogInterface.BUTTON_POSITIVE)
        assertFalse(storage.contains("EMOJI_HISTORY"))
        assertTrue(events.containsAll(listOf("main_setting_history_clear_conversion", "main_setting_history_clear_symbol")))
    }

    @Test
    fun multiSelectStoresTickedBooleans() {
        open("pref_input_support")
        click("pref_conversion_options")
        val dialog = dialog(AnytypeMultiSelectListDialog::class.java.name)
        // Ticking item 1 stores the typing-correction flag as true, while the item left alone is
        // not written at all.
        dialog.listView.clickItem(1)
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(prefs.getBoolean("pref_other_typing_correction_key", false))
        assertFalse(prefs.contains("pref_other_kana_modifier_insensitive_conversion_key"))
    }

    @Test
    fun animationSwitchReachesAdManager() {
        val page = open("pref_input_support")
        click("pref_use_animation_key")
        // Whatever state the click leaves the switch in is passed to AdManager and logged with the
        // value in the event name.
        val checked = page.findPreference<TwoStatePreference>("pref_use_animation_key")!!.isChecked
        assertEquals(checked, AdManager.getAnimationEnable())
        assertTrue("pref_use_animation_key__$checked" in events)
    }

    @Test
    fun userDictionaryToolOpensAndUpClosesIt() {
        open("pref_dictionary")
        click("pref_dictionary_user_dictionary_tool_key")
        // The tool is started by intent from the settings, and the up button (android.R.id.home)
        // finishes it.
        val intent = shadowOf(settings).nextStartedActivity
        val tool = Robolectric.buildActivity(UserDictionaryToolActivity::class.java, intent).setup().get()
        tool.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(tool.isFinishing)
    }
}
