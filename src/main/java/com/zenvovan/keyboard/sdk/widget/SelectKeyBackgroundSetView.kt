/*
 * Shows a KeyBackgroundSet's preview as the view background and a sibling indicator while
 * selected. setKeyBackgroundSet only stores the set and invalidates; the following draw applies
 * the background and indicator state.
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
import com.zenvovan.keyboard.sdk.model.KeyBackgroundSet

class SelectKeyBackgroundSetView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatImageView(context, attrs, defStyleAttr) {
    private val center = PointF()
    var keyBackgroundSet: KeyBackgroundSet? = null
        private set

    init {
        setLayerType(View.LAYER_TYPE_SOFTWARE, Paint(Paint.ANTI_ALIAS_FLAG))
        setKeyBackgroundSet(null)
    }

    private fun updatePreviewBackground() {
        // A missing set or a preview id of zero or less removes the background instead of keeping
        // the previous one.
        if (keyBackgroundSet != null && (keyBackgroundSet as KeyBackgroundSet).previewResId > 0) {
            setBackgroundResource((keyBackgroundSet as KeyBackgroundSet).previewResId)
        } else {
            background = null
        }
    }

    private fun setIndicator(visible: Boolean) {
        // Requires the parent to be a View that contains a child with id indicator. The sibling's
        // visibility follows isSelected on each draw.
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

    fun setKeyBackgroundSet(keyBackgroundSet: KeyBackgroundSet?) {
        this.keyBackgroundSet = keyBackgroundSet
        invalidate()
    }


    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        invalidate()
    }
}
