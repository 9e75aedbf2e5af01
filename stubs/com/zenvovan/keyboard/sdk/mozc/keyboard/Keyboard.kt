// Stand-in for Mozc's keyboard.Keyboard: the keys of one plain keyboard, laid out in pixels. Each
// specification names its rows of keys: a character commits itself, the upper-case words are the
// function keys (see KeyboardFactory).
package com.zenvovan.keyboard.sdk.mozc.keyboard

import android.graphics.Rect

class Keyboard(val width: Int, val height: Int, val keys: List<Key>) {

    class Key(val code: Int, val label: String, val isFunction: Boolean, val bounds: Rect)

    fun getKey(x: Int, y: Int): Key? = keys.firstOrNull { it.bounds.contains(x, y) }

    enum class KeyboardSpecification(val rows: List<String>) {
        TWELVE_KEY_TOGGLE_KANA(KANA_12),
        TWELVE_KEY_TOGGLE_ALPHABET(ALPHABET_12),
        TWELVE_KEY_TOGGLE_QWERTY_ALPHABET(QWERTY),
        TWELVE_KEY_FLICK_KANA(KANA_12),
        TWELVE_KEY_FLICK_KANA_NO_FLICK_GUIDE(KANA_12),
        TWELVE_KEY_FLICK_ALPHABET(ALPHABET_12),
        TWELVE_KEY_TOGGLE_FLICK_KANA(KANA_12),
        TWELVE_KEY_TOGGLE_FLICK_KANA_NO_FLICK_GUIDE(KANA_12),
        TWELVE_KEY_TOGGLE_FLICK_ALPHABET(ALPHABET_12),
        QWERTY_KANA(QWERTY),
        QWERTY_ALPHABET(QWERTY),
        QWERTY_ALPHABET_NUMBER(listOf("1 2 3 4 5 6 7 8 9 0") + QWERTY),
        GODAN_KANA(listOf("あ い う え お BACKSPACE", "k s t n h SPACE", "m y r w ー ENTER", "SYMBOL CHARTYPE 、 。 ん"))
    }
}

private val KANA_12 = listOf("SYMBOL あ か さ BACKSPACE", "CHARTYPE た な は SPACE", "ー ま や ら ENTER", "、 。 わ ん ？")
private val ALPHABET_12 = listOf("SYMBOL @ a d BACKSPACE", "CHARTYPE g j m SPACE", "- p t w ENTER", ", . ' ! ?")
private val QWERTY = listOf("q w e r t y u i o p", "a s d f g h j k l", "z x c v b n m BACKSPACE", "SYMBOL CHARTYPE SPACE ENTER")
