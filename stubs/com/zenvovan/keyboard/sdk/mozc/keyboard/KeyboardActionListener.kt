// Stand-in for Mozc's keyboard.KeyboardActionListener: what a keyboard view reports of its keys.
package com.zenvovan.keyboard.sdk.mozc.keyboard

import com.zenvovan.keyboard.sdk.mozc.protobuf.ProtoCommands

interface KeyboardActionListener {
    fun onPress(keyCode: Int)
    fun onRelease(keyCode: Int)
    fun onKey(keyCode: Int, touchEventList: List<ProtoCommands.Input.TouchEvent>?)
    fun onCancel()
}
