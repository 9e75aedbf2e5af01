/*
 * Draws a colour swatch as a bordered circle, with a grey checkerboard behind it when the colour
 * is not fully opaque and a red ring when the view is selected. onMeasure fixes the centre and
 * both radii. Draw then paints mask, circle and ring in that order. setColor and setSelected only
 * store state and invalidate.
 */
package com.zenvovan.keyboard.sdk.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class SelectColorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    private val fillPaint: Paint
    private val strokePaint: Paint
    private val maskPaint: Paint

    private val center = PointF()
    private var ringRadius: Float = 0.toFloat()
    private var fillRadius: Float = 0.toFloat()
    private val innerPadding: Float
    private val strokeWidth: Float
    private val tileSize: Float

    /**
     * @return The current selected color
     */
    var color: Int = 0
        private set

    init {
        setLayerType(View.LAYER_TYPE_SOFTWARE, Paint(Paint.ANTI_ALIAS_FLAG))

        // Sizes are in dp scaled by density: at density 2, innerPadding is 8px, the border 2px and
        // each checker tile 10px.
        val density = resources.displayMetrics.density
        innerPadding = 4 * density
        strokeWidth = 1 * density
        tileSize = 5 * density

        fillPaint = Paint()
        fillPaint.isAntiAlias = true
        fillPaint.strokeWidth = strokeWidth

        strokePaint = Paint()
        strokePaint.isAntiAlias = true
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = 2 * density
        strokePaint.color = Color.RED

        maskPaint = Paint()
        maskPaint.isAntiAlias = true
        maskPaint.style = Paint.Style.FILL

        setColor(Color.TRANSPARENT)
    }

    private fun drawSelectionRing(canvas: Canvas) {
        canvas.drawCircle(center.x, center.y, ringRadius, strokePaint)
    }

    private fun drawColorCircle(canvas: Canvas) {
        fillPaint.color = color
        fillPaint.style = Paint.Style.FILL
        canvas.drawCircle(center.x, center.y, fillRadius, fillPaint)
        // The same paint is switched to the translucent border colour and stroke style to outline
        // the circle. The next call sets the fill colour and style back before drawing.
        fillPaint.color = BORDER_COLOR
        fillPaint.style = Paint.Style.STROKE
        canvas.drawCircle(center.x, center.y, fillRadius, fillPaint)
    }

    private fun drawTransparencyMask(canvas: Canvas) {
        // In a separate layer a white disc is drawn first. SRC_IN then keeps tile pixels only
        // where the disc is, so the checkerboard is clipped to the circle before the layer merges
        // back.
        val saveCount = canvas.saveLayer(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), maskPaint, Canvas.ALL_SAVE_FLAG)
        maskPaint.color = Color.WHITE
        canvas.drawCircle(center.x, center.y, fillRadius, maskPaint)

        maskPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        maskPaint.color = TRANSPARENT_MASK_COLOR
        val rect = RectF(0F, 0F, tileSize, tileSize)
        // Tiles step by two tile widths, and each row starts at the opposite offset from the one
        // before. With 10px tiles, row 0 starts at x=0 and row 1 at x=10, so tiles fill the
        // previous row's gaps.
        var swapped = true
        while (rect.top <= canvas.height) {
            while (rect.left <= canvas.width) {
                canvas.drawRect(rect, maskPaint)
                rect.offset(tileSize * 2, 0F)
            }
            if (swapped) {
                swapped = false
                rect.offsetTo(tileSize, rect.top + tileSize)
            } else {
                swapped = true
                rect.offsetTo(0F, rect.top + tileSize)
            }
        }
        // maskPaint is reused for the white disc on the next call, so the xfermode must not stay
        // set.
        maskPaint.xfermode = null
        canvas.restoreToCount(saveCount)
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        if (Color.alpha(color) < 255) {
            drawTransparencyMask(canvas)
        }
        drawColorCircle(canvas)
        if (isSelected) {
            drawSelectionRing(canvas)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        center.set(width / 2f, height / 2f)
        // The radius comes from the smaller padded side. A 100x80 view with 10px padding gives
        // radius 30, so at density 2 the fill radius is 22 and the ring radius 28.
        val radius = Math.min(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom) / 2f
        fillRadius = radius - innerPadding
        ringRadius = radius - strokeWidth
    }

    fun setColor(color: Int) {
        this.color = color
        invalidate()
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        invalidate()
    }

    companion object {
        private val BORDER_COLOR = Color.parseColor("#88DDDDDD")
        private val TRANSPARENT_MASK_COLOR = Color.parseColor("#CCCCCC")
    }
}
