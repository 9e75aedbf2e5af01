/*
 * Draws a small stroked chevron centred in the view to show the suggest state: OPEN points down,
 * CLOSE points up, and NONE draws nothing and hides the view. Sizes are converted once in init,
 * and setState stores the state and redraws.
 */
package com.norbemex.sdk.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.norbemex.sdk.SuggestState

internal class SuggestIconView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private var state: SuggestState = SuggestState.NONE
    private val markWidth: Float
    private val markHeight: Float
    private val markPaint: Paint

    companion object {
        private const val MARK_WIDTH_DP = 15
        private const val MARK_HEIGHT_DP = 5
        private const val MARK_STROKE_WIDTH_DP = 2
        private val MARK_COLOR = Color.parseColor("#55000000")
    }

    init {
        // Converts dp to pixels once. At density 3 the mark is 45 by 15 px with a 6 px stroke.
        val density = context.resources.displayMetrics.density
        markWidth = MARK_WIDTH_DP * density
        markHeight = MARK_HEIGHT_DP * density
        markPaint = Paint()
        markPaint.isAntiAlias = true
        markPaint.color = MARK_COLOR
        markPaint.style = Paint.Style.STROKE
        markPaint.strokeWidth = MARK_STROKE_WIDTH_DP * density
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        val centerX = width / 2F
        val centerY = height / 2F
        val halfWidth = markWidth / 2F
        val halfHeight = markHeight / 2F
        // The path is rebuilt from the current size on every draw, so the mark stays centred after
        // a resize.
        val path = Path()

        when (state) {
            SuggestState.OPEN -> {
                path.moveTo(centerX - halfWidth, centerY - halfHeight)
                path.lineTo(centerX, centerY + halfHeight)
                path.lineTo(centerX + halfWidth, centerY - halfHeight)
            }
            SuggestState.CLOSE -> {
                path.moveTo(centerX - halfWidth, centerY + halfHeight)
                path.lineTo(centerX, centerY - halfHeight)
                path.lineTo(centerX + halfWidth, height - centerY + halfHeight)
            }
            else -> {
            }
        }

        // NONE, or any state not handled above, leaves the path empty, and then nothing is drawn.
        if (!path.isEmpty) {
            canvas.drawPath(path, markPaint)
        }
    }

    fun setState(state: SuggestState) {
        this.state = state
        if (SuggestState.NONE == state) {
            // GONE also gives up the view's layout space.
            visibility = View.GONE
        } else {
            visibility = View.VISIBLE
        }
        invalidate()
    }
}
