/*
 * First-run settings screen at the end of the tutorial. The user pages through keyboard layouts in
 * a ViewPager and toggles an English QWERTY option. The next button then writes the chosen layout
 * and options to the default shared preferences, sets RESULT_OK and finishes the activity.
 * onCreate and onDestroy advance the stored tutorial step and log each milestone once. The click
 * handlers set up in onViewCreated rely on the preferences and SDK instance created in onCreate.
 */
package com.zenvovan.keyboard.sdk.fragment.settings

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.zenvovan.keyboard.sdk.KeyboardApplication
import com.zenvovan.keyboard.sdk.KeyboardSDK
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.app.Fragment
import com.zenvovan.keyboard.sdk.fragment.tutorial.TutorialActivateKeyboardFragment
import com.zenvovan.keyboard.sdk.mozc.preference.ClientSidePreference
import com.zenvovan.keyboard.sdk.pref.KeyboardPreferences_
import com.zenvovan.keyboard.sdk.util.ColorUtil

class FirstSettingsFragment : Fragment() {

    companion object {

        @JvmStatic
        fun newInstance(): FirstSettingsFragment {
            return FirstSettingsFragment().apply {
                arguments = Bundle()
            }
        }
    }

    /**
     * Both fields are created in onCreate and stay null before it, and every use of them goes
     * through safe calls.
     */
    private var preferences: KeyboardPreferences_? = null

    private var keyboardSdk: KeyboardSDK? = null

    private var logTag: String = "FirstSettingsFragment"

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setTitle("初期設定")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.preferences = KeyboardPreferences_(activity)

        this.keyboardSdk = KeyboardSDK.sharedInstance(context)

        // Missing preferences count as step 0. If FIRST_SETTING has ordinal n, a stored step of n
        // or less is raised to n+1 and logged. Reopening the screen later therefore does not log
        // this milestone again.
        if ((this.preferences?.tutorialStep()?.get() ?: 0) <= TutorialActivateKeyboardFragment.State.FIRST_SETTING.ordinal) {
            KeyboardSDK.sharedInstance(context)?.actionLog("open_tutorial_30_first_setting")
            preferences?.edit()?.tutorialStep()?.put(TutorialActivateKeyboardFragment.State.FIRST_SETTING.ordinal + 1)?.apply()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The base fragment returns a view only when a layout id was passed to its constructor.
        // This class uses the default constructor, so the tutorial layout is inflated here.
        return super.onCreateView(inflater, container, savedInstanceState)
                ?: inflater.inflate(R.layout.fragment_tutorial_page_keyboard_setting, container, false)
    }

    override fun onDestroy() {
        // Pairs with onCreate: a step of n+1 or less becomes n+2 here. After one full pass, both
        // checks fail on later visits and nothing is logged again.
        if ((this.preferences?.tutorialStep()?.get() ?: 0) <= TutorialActivateKeyboardFragment.State.FIRST_SETTING.ordinal + 1) {
            KeyboardSDK.sharedInstance(context)?.actionLog("open_tutorial_40_end_tutorial")
            preferences?.edit()?.tutorialStep()?.put(TutorialActivateKeyboardFragment.State.FIRST_SETTING.ordinal + 2)?.apply()
        }

        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val pager = this.findViewById<ViewPager>(R.id.input_style_view_pager)
        pager?.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            private fun showPageDescription(page: Int) {
                val description: String
                when (page) {
                    0 -> description = getString(R.string.pref_keyboard_layout_description_12keys)
                    1 -> description = getString(R.string.pref_keyboard_layout_description_qwerty)
                    else -> return
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY)
                } else {
                    @Suppress("DEPRECATION")
                    Html.fromHtml(description)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
                // Descriptions are only considered once scrolling settles, for the page the user
                // stopped on. Pages other than 0 and 1 have none.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    showPageDescription(pager.currentItem)
                }
            }
        })

        val adapter = InputStyleAdapter(context!!)
        pager?.setAdapter(adapter)

        // Go to the previous page
        this.findViewById<View>(R.id.input_style_left_side_view)?.setOnClickListener {
            // Moves back only from page 1 or later, animating the change.
            if (pager != null && pager.currentItem > 0) {
                pager.setCurrentItem(pager.currentItem - 1, true)
            }
        }

        // Go to the next page
        this.findViewById<View>(R.id.input_style_right_side_view)?.setOnClickListener {
            // Moves forward only while the current index is below 2, so these taps can reach index
            // 2 at most.
            if (pager != null && pager.currentItem < 2) {
                pager.setCurrentItem(pager.currentItem + 1, true)
            }
        }

        val isEnglishQwertyCheckbox = this.findViewById<AppCompatCheckBox>(R.id.is_english_qwerty_checkbox)

        // Tapping the whole row flips the checkbox, so the row acts as a larger touch target.
        this.findViewById<View>(R.id.english_qwerty_layout)?.setOnClickListener {
            isEnglishQwertyCheckbox?.let { checkbox ->
                checkbox.isChecked = !checkbox.isChecked
            }
        }

        val nextButton = this.findViewById<AppCompatButton>(R.id.next_button)

        val buttonTextResId = this.getStringId("keyboard_sdk_first_keyboard_setting_button_text")
        // A string resource with this name is optional. getIdentifier gives 0 when it is missing,
        // and the button keeps the text from its layout.
        if (buttonTextResId != 0) {
            nextButton?.setText(buttonTextResId)
        }

        ColorUtil.setupButton(nextButton, this)

        nextButton?.setOnClickListener {
            // The tracking event and action log are sent only when isPoiKey() returns false. The
            // saving below happens either way.
            if (!KeyboardApplication.isPoiKey()) {
                Adjust.trackEvent(AdjustEvent("YOUR_ADJUST_EVENT_TOKEN"))
                Log.i(logTag, "Adjust sent event  チュートリアル突破")
                keyboardSdk?.actionLog("チュートリアル突破")
            }
            // Save all settings
            val layout: (ClientSidePreference.KeyboardLayout)
            // Only pages 0 and 1 map to a layout. On any other page the click returns early,
            // saving nothing and leaving the activity open.
            when (pager?.currentItem) {
                0 -> layout = ClientSidePreference.KeyboardLayout.TWELVE_KEYS
                1 -> layout = ClientSidePreference.KeyboardLayout.QWERTY
                else -> return@setOnClickListener
            }
            keyboardSdk?.actionLog("tutorial_keyboard_layout:" + layout.name)
            keyboardSdk?.actionLog("tutorial_keyboard_english:" + isEnglishQwertyCheckbox?.isChecked)
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // The layout is stored by its enum name, and the input style is always TOGGLE_FLICK.
            // The isChecked == true test stores false when the checkbox view is missing.
            preferences.edit()
                .putString("pref_portrait_keyboard_layout_key", layout.name)
                .putString("pref_portrait_input_style_key", "TOGGLE_FLICK")
                .putBoolean("pref_portrait_qwerty_layout_for_alphabet_key", isEnglishQwertyCheckbox?.isChecked == true)
                .apply()

            // Activity here is android.app.Activity. The caller sees RESULT_OK, and finishing then
            // destroys this fragment, which runs the tutorial-step update in onDestroy.
            activity?.setResult(Activity.RESULT_OK)
            activity?.finish()
        }
    }
}
