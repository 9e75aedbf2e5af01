// Stand-in for Mozc's KeycodeConverter: the Android key event that stands for a software key.
package com.zenvovan.keyboard.sdk.mozc

import android.view.KeyEvent

object KeycodeConverter {
    interface KeyEventInterface {
        val nativeEvent: KeyEvent
    }
}
