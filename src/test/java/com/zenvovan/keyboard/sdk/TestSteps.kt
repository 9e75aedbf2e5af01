package com.zenvovan.keyboard.sdk

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.zenvovan.keyboard.example.ExampleStart.Companion.waitFor

/** Runs [block] on a thread of its own and returns its result: Room refuses the main thread. */
fun <T> background(block: () -> T): T {
    var result: T? = null
    Thread { result = block() }.apply { start(); join() }
    @Suppress("UNCHECKED_CAST") return result as T
}

/** Runs the main looper for [millis] ms, for answers on their way. */
fun settle(millis: Long = 500) {
    val end = System.currentTimeMillis() + millis
    waitFor { System.currentTimeMillis() > end }
}

/**
 * Taps keys of the kana keyboard [keyboard], by column and row: 記号 あ か さ ⌫ / あ/A た な は space /
 * ー ま や ら ⏎ / 、 。 わ ん ？
 */
fun tapKeys(keyboard: View, vararg keys: Pair<Int, Int>) {
    for ((column, row) in keys) for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        keyboard.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
            keyboard.resources.displayMetrics.widthPixels * (2 * column + 1) / 10f, keyboard.layoutParams.height * (2 * row + 1) / 8f, 0))
    }
}
