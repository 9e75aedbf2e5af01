// Stand-in for Mozc's KeyboardLayoutPreference (a gallery of keyboard layouts): shows the stored
// layout and offers the next one on each click; its change listener stores the choice.
package com.zenvovan.keyboard.sdk.mozc.preference

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.mozc.preference.ClientSidePreference.KeyboardLayout

class KeyboardLayoutPreference(context: Context, attrs: AttributeSet?) : Preference(context, attrs) {
    private val layout: KeyboardLayout
        get() = PreferenceUtil.getEnum(sharedPreferences, key, KeyboardLayout::class.java, KeyboardLayout.TWELVE_KEYS, KeyboardLayout.GODAN)

    override fun onClick() {
        val layouts = KeyboardLayout.values()
        if (callChangeListener(layouts[(layout.ordinal + 1) % layouts.size])) notifyChanged()
    }

    override fun getSummary(): CharSequence = context.getString(
        when (layout) {
            KeyboardLayout.TWELVE_KEYS -> R.string.pref_keyboard_layout_title_12keys
            KeyboardLayout.QWERTY -> R.string.pref_keyboard_layout_title_qwerty
            KeyboardLayout.GODAN -> R.string.pref_keyboard_layout_title_godan
        }
    )
}
