// Stand-in for Mozc's view.RoundRectKeyDrawable: a key face, a rounded rectangle inset by the
// paddings, filled top-to-bottom with a gradient, a highlight line on top and a shadow line below.
package com.zenvovan.keyboard.sdk.mozc.view

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

class RoundRectKeyDrawable(
    private val leftPadding: Int, private val topPadding: Int, private val rightPadding: Int,
    private val bottomPadding: Int, private val round: Int, private val topColor: Int,
    private val bottomColor: Int, private val highlightColor: Int, shadowColor: Int
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = shadowColor }
    private val highlightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = highlightColor; strokeWidth = 1f }

    override fun draw(canvas: Canvas) {
        val b = bounds
        val rect = RectF((b.left + leftPadding).toFloat(), (b.top + topPadding).toFloat(),
            (b.right - rightPadding).toFloat(), (b.bottom - bottomPadding).toFloat())
        if (rect.isEmpty) return
        canvas.drawRoundRect(RectF(rect.left, rect.top + 1, rect.right, rect.bottom + 1), round.toFloat(), round.toFloat(), shadowPaint)
        paint.shader = LinearGradient(0f, rect.top, 0f, rect.bottom, topColor, bottomColor, Shader.TileMode.CLAMP)
        canvas.drawRoundRect(rect, round.toFloat(), round.toFloat(), paint)
        canvas.drawLine(rect.left + round, rect.top + 1, rect.right - round, rect.top + 1, highlightPaint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
