/*
 * Shows an InteractiveImageSet's preview image as the view background and toggles a sibling
 * indicator view with the selection state. setInteractiveImageSet stores the set and invalidates.
 * Each draw then refreshes the background from the set and syncs the indicator.
 */
package com.zenvovan.keyboard.sdk.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.model.InteractiveImageSet

class SelectInteractiveImageSetView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatImageView(context, attrs, defStyleAttr) {

    private val center = PointF()

    var interactiveImageSet: InteractiveImageSet? = null
        private set

    init {
        setLayerType(View.LAYER_TYPE_SOFTWARE, Paint(Paint.ANTI_ALIAS_FLAG))

        setInteractiveImageSet(null)
    }

    private fun updatePreviewBackground() {
        // With no set, or a preview id of zero or less, the background is cleared, so nothing
        // shows behind the image.
        if (interactiveImageSet != null && (interactiveImageSet as InteractiveImageSet).previewResId > 0) {
            setBackgroundResource((interactiveImageSet as InteractiveImageSet).previewResId)
        } else {
            background = null
        }
    }

    private fun setIndicator(visible: Boolean) {
        // Requires a parent View that holds a child with id indicator. The lookup runs through the
        // parent so that a sibling can be reached.
        val indicator = (parent as View).findViewById<View>(R.id.indicator)
        indicator.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        updatePreviewBackground()
        setIndicator(isSelected)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        center.set(width / 2f, height / 2f)

    }

    fun setInteractiveImageSet(interactiveImageSet: InteractiveImageSet?) {
        this.interactiveImageSet = interactiveImageSet
        invalidate()
    }


    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        invalidate()
    }
}
