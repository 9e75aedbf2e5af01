/*
 * Tests the first-settings screen, which is started through the SDK from the example's
 * MainActivity using the intent that activity recorded. `choose` picks a layout page, can tick
 * English QWERTY, and presses Next. It then checks that the activity finished with RESULT_OK and
 * reads back the three stored layout preferences.
 */
package com.zenvovan.keyboard.sdk.fragment.settings

import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import com.zenvovan.keyboard.example.MainActivity
import com.zenvovan.keyboard.sdk.KeyboardSDK
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.activity.FirstSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirstSettingsFragmentTest {
    private lateinit var settings: FirstSettingsActivity

    @Before
    fun openFirstSettings() {
        val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        KeyboardSDK.sharedInstance(host)!!.startFirstSettingsActivityForResult(host, 1)
        // The SDK only starts an activity, so the recorded intent is used to build the real
        // FirstSettingsActivity.
        settings = Robolectric.buildActivity(FirstSettingsActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    /** Shows layout page [page], ticks English QWERTY if [english], taps Next; returns the stored layout values. */
    private fun choose(page: Int, english: Boolean): List<Any?> {
        // Page 0 of the pager is the twelve-key layout and page 1 is QWERTY, as the two tests
        // show.
        settings.findViewById<ViewPager>(R.id.input_style_view_pager).currentItem = page
        if (english) settings.findViewById<View>(R.id.english_qwerty_layout).performClick()
        settings.findViewById<View>(R.id.next_button).performClick()
        // Runs the queued main-thread work so that the result and the preference writes are done
        // before they are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
        assertTrue(settings.isFinishing)
        val prefs = PreferenceManager.getDefaultSharedPreferences(settings)
        // Layout, input style and the alphabet QWERTY flag. Null and false are the values read
        // when nothing was written.
        return listOf(prefs.getString("pref_portrait_keyboard_layout_key", null),
            prefs.getString("pref_portrait_input_style_key", null),
            prefs.getBoolean("pref_portrait_qwerty_layout_for_alphabet_key", false))
    }

    @Test
    fun qwertyPageStoresQwerty() {
        // Without the tick, the flag is stored as false.
        assertEquals(listOf("QWERTY", "TOGGLE_FLICK", false), choose(1, english = false))
    }

    @Test
    fun twelveKeysWithEnglishQwertyTicked() {
        assertEquals(listOf("TWELVE_KEYS", "TOGGLE_FLICK", true), choose(0, english = true))
    }
}
