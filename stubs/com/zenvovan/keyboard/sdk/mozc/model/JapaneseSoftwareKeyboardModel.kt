// Stand-in for Mozc's model.JapaneseSoftwareKeyboardModel: picks the keyboard specification from
// the mode (kana or alphabet) and the user's layout, input style and alphabet preferences.
package com.zenvovan.keyboard.sdk.mozc.model

import com.zenvovan.keyboard.sdk.mozc.keyboard.Keyboard.KeyboardSpecification
import com.zenvovan.keyboard.sdk.mozc.preference.ClientSidePreference.InputStyle
import com.zenvovan.keyboard.sdk.mozc.preference.ClientSidePreference.KeyboardLayout

class JapaneseSoftwareKeyboardModel {
    /**
     * Only kana and alphabet here; the real model also has number modes.
     */
    enum class KeyboardMode { KANA, ALPHABET }

    var keyboardMode = KeyboardMode.KANA
        private set
    private var layout = KeyboardLayout.TWELVE_KEYS
    private var style = InputStyle.TOGGLE_FLICK
    private var qwertyForAlphabet = false

    fun setKeyboardMode(mode: KeyboardMode) {
        keyboardMode = mode
    }

    fun setKeyboardLayout(layout: KeyboardLayout) {
        this.layout = layout
    }

    fun setInputStyle(style: InputStyle) {
        this.style = style
    }

    fun setQwertyLayoutForAlphabet(qwerty: Boolean) {
        qwertyForAlphabet = qwerty
    }

    val keyboardSpecification: KeyboardSpecification
        get() = when {
            layout == KeyboardLayout.QWERTY ->
                if (keyboardMode == KeyboardMode.KANA) KeyboardSpecification.QWERTY_KANA else KeyboardSpecification.QWERTY_ALPHABET
            layout == KeyboardLayout.GODAN ->
                if (keyboardMode == KeyboardMode.KANA) KeyboardSpecification.GODAN_KANA else KeyboardSpecification.QWERTY_ALPHABET
            keyboardMode == KeyboardMode.KANA -> when (style) {
                InputStyle.TOGGLE -> KeyboardSpecification.TWELVE_KEY_TOGGLE_KANA
                InputStyle.FLICK -> KeyboardSpecification.TWELVE_KEY_FLICK_KANA
                InputStyle.TOGGLE_FLICK -> KeyboardSpecification.TWELVE_KEY_TOGGLE_FLICK_KANA
            }
            qwertyForAlphabet -> KeyboardSpecification.TWELVE_KEY_TOGGLE_QWERTY_ALPHABET
            else -> when (style) {
                InputStyle.TOGGLE -> KeyboardSpecification.TWELVE_KEY_TOGGLE_ALPHABET
                InputStyle.FLICK -> KeyboardSpecification.TWELVE_KEY_FLICK_ALPHABET
                InputStyle.TOGGLE_FLICK -> KeyboardSpecification.TWELVE_KEY_TOGGLE_FLICK_ALPHABET
            }
        }
}
