// Stand-in for Mozc's keyboard.BackgroundDrawableFactory: key backgrounds that change when pressed.
package com.zenvovan.keyboard.sdk.mozc.keyboard

import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import com.google.common.base.Optional

object BackgroundDrawableFactory {
    @JvmStatic
    fun createPressableDrawable(pressed: Drawable, released: Optional<Drawable>): Drawable {
        val drawable = StateListDrawable()
        drawable.addState(intArrayOf(android.R.attr.state_pressed), pressed)
        if (released.isPresent) drawable.addState(intArrayOf(), released.get())
        return drawable
    }
}
