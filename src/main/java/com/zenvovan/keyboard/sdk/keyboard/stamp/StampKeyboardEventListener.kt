/*
 * Events the stamp keyboard reports: text to output, a hide click and a change in the keyboard
 * frame height.
 */
package com.zenvovan.keyboard.sdk.keyboard.stamp

interface StampKeyboardEventListener {
    fun onOutput(text: String?)
    fun onClickHide()
    fun onKeyboardFrameHeightChanged()
}
