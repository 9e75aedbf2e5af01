package com.zenvovan.keyboard.sdk.widget

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView
import android.view.View

/**
 * A [TextureView] that can be adjusted to a specified aspect ratio.
 *
 */
class AutoFitTextureView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : TextureView(context, attrs, defStyle) {
    var previewWidth = 0
        private set
    var previewHeight = 0
        private set

    /**
     * Sets the aspect ratio for this view. The size of the view will be measured based on the ratio
     * calculated from the parameters. Note that the actual sizes of parameters don't matter, that
     * is, calling setAspectRatio(2, 3) and setAspectRatio(4, 6) make the same result.
     *
     * @param width  Relative horizontal size
     * @param height Relative vertical size
     */
    fun setAspectRatio(width: Int, height: Int) {
        require(!(width < 0 || height < 0)) { "Size cannot be negative." }
        previewWidth = width
        previewHeight = height
        requestLayout()
    }

    fun setPreviewSize(width: Int, height: Int) {
        setAspectRatio(width, height)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // A zero in either dimension means no ratio is set, so the view takes the full size the
        // specs offer.
        if (previewWidth == 0 || previewHeight == 0) {
            setMeasuredDimension(width, height)
        } else {
            // Width that fits the full height at the preview ratio. Multiplying before dividing
            // keeps integer precision; height 1600 at 3:4 gives 1600 * 3 / 4 = 1200.
            val fittedWidth = height * previewWidth / previewHeight
            // If that width does not fit, fit the width instead; width 1080 at 3:4 gives height
            // 1080 * 4 / 3 = 1440.
            if (width < fittedWidth) {
                setMeasuredDimension(width, width * previewHeight / previewWidth)
            } else {
                setMeasuredDimension(fittedWidth, height)
            }
        }
    }
}
