// Stand-in for Mozc's keyboard.KeyEventHandler: passes the key events of a keyboard view to its
// listener on the given looper, and repeats a repeatable key (backspace) while it is held: first
// after repeatKeyDelay ms, then every repeatKeyInterval ms. The plain keyboards have no long-press
// popups, so longPressTimeout is not used.
package com.zenvovan.keyboard.sdk.mozc.keyboard

import android.os.Handler
import android.os.Looper
import com.zenvovan.keyboard.sdk.mozc.protobuf.ProtoCommands

open class KeyEventHandler(
    looper: Looper, private val listener: KeyboardActionListener, private val repeatKeyDelay: Int,
    private val repeatKeyInterval: Int, longPressTimeout: Int
) {
    private val handler = Handler(looper)
    private var repeat: Runnable? = null
    private var repeated = false

    fun sendPress(keyCode: Int, repeatable: Boolean) {
        cancelRepeat()
        repeated = false
        listener.onPress(keyCode)
        if (!repeatable) return
        repeat = object : Runnable {
            override fun run() {
                repeated = true
                listener.onKey(keyCode, null)
                handler.postDelayed(this, repeatKeyInterval.toLong())
            }
        }.also { handler.postDelayed(it, repeatKeyDelay.toLong()) }
    }

    /** Sends the key unless holding it has already repeated it. */
    fun sendRelease(keyCode: Int, touchEventList: List<ProtoCommands.Input.TouchEvent>?) {
        cancelRepeat()
        if (!repeated) listener.onKey(keyCode, touchEventList)
        listener.onRelease(keyCode)
    }

    fun sendCancel() {
        cancelRepeat()
        listener.onCancel()
    }

    private fun cancelRepeat() {
        repeat?.let { handler.removeCallbacks(it) }
        repeat = null
    }
}
