// Stand-in for Mozc's PrimaryKeyCodeConverter: turns the primary code of a software key into the
// engine's key event (a character, or backspace or enter) and, for keys that have one, the Android
// key event an editor understands.
package com.zenvovan.keyboard.sdk.mozc

import android.content.Context
import android.view.KeyEvent
import com.google.common.base.Optional
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.mozc.protobuf.ProtoCommands

class PrimaryKeyCodeConverter(context: Context) {
    private val keyBackspace = context.resources.getInteger(R.integer.key_backspace)
    private val keyEnter = context.resources.getInteger(R.integer.key_enter)

    fun createMozcKeyEvent(primaryCode: Int, touchEventList: List<ProtoCommands.Input.TouchEvent>?): Optional<ProtoCommands.KeyEvent> =
        when {
            primaryCode == keyBackspace -> Optional.of(ProtoCommands.KeyEvent(ProtoCommands.KeyEvent.SpecialKey.BACKSPACE))
            primaryCode == keyEnter -> Optional.of(ProtoCommands.KeyEvent(ProtoCommands.KeyEvent.SpecialKey.ENTER))
            primaryCode >= ' '.code && Character.isValidCodePoint(primaryCode) -> Optional.of(ProtoCommands.KeyEvent(primaryCode))
            else -> Optional.absent()
        }

    fun getPrimaryCodeKeyEvent(primaryCode: Int): KeycodeConverter.KeyEventInterface? {
        val androidKeyCode = when (primaryCode) {
            keyBackspace -> KeyEvent.KEYCODE_DEL
            keyEnter -> KeyEvent.KEYCODE_ENTER
            else -> return null
        }
        return object : KeycodeConverter.KeyEventInterface {
            override val nativeEvent = KeyEvent(KeyEvent.ACTION_DOWN, androidKeyCode)
        }
    }
}
