// Stand-in for Mozc's model.BubbleSparkleEjector: throws count copies of a drawable out from a
// point (in screen coordinates) over a parent view; each flies off in a random direction, fades and
// is removed.
package com.zenvovan.keyboard.sdk.mozc.model

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

class BubbleSparkleEjector(private val context: Context?, private val drawableResId: Int, private val count: Int) {

    fun animateBubblesAndSparklesEjection(x: Float, y: Float, parent: ViewGroup) {
        val origin = IntArray(2).also { parent.getLocationOnScreen(it) }
        val size = (parent.resources.displayMetrics.density * 16).toInt()
        repeat(count) {
            val view = ImageView(context ?: parent.context)
            view.setImageResource(drawableResId)
            parent.addView(view, size, size)
            view.translationX = x - origin[0] - size / 2
            view.translationY = y - origin[1] - size / 2
            val angle = Random.nextDouble(0.0, 2 * Math.PI)
            val distance = size * Random.nextDouble(2.0, 8.0)
            view.animate().translationXBy((cos(angle) * distance).toFloat()).translationYBy((sin(angle) * distance).toFloat())
                .alpha(0f).setDuration(800).withEndAction { parent.removeView(view) }
        }
    }
}
