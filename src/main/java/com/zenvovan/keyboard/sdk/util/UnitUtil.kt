/*
 * Converts dp to pixels by multiplying by the display density; for example, 8 dp at density 2.0
 * gives 16 px. The context must not be null.
 */
package com.zenvovan.keyboard.sdk.util

import android.content.Context

object UnitUtil {
    fun convertDp2Px(dp: Float, context: Context?): Float {
        val scale = context!!.resources.displayMetrics.density
        return dp * scale
    }
}
