/*
 * Shows text in a font loaded from an asset path and toggles a sibling indicator view with the
 * selection state. setFont stores the paths. Each draw applies the typeface and syncs the
 * indicator, and setSelected invalidates so that sync runs again.
 */
package com.zenvovan.keyboard.sdk.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.zenvovan.keyboard.sdk.R

class SelectFontView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatTextView(context, attrs, defStyleAttr) {
    private var primaryFont: String? = null
    private var secondaryFont: String? = null

    private val center = PointF()

    val font: List<String?>
        get() = listOf(primaryFont, secondaryFont)

    init {
        setLayerType(View.LAYER_TYPE_SOFTWARE, Paint(Paint.ANTI_ALIAS_FLAG))

        setFont(null)
    }

    private fun applyTypeface() {
        var typeface = Typeface.DEFAULT
        // A null or empty primary path falls back to the default typeface. Otherwise the asset is
        // loaded on every draw.
        if (!TextUtils.isEmpty(primaryFont)) {
            typeface = Typeface.createFromAsset(context.assets, primaryFont)
        }
        setTypeface(typeface)
    }

    private fun setIndicator(visible: Boolean) {
        // Requires a parent View that holds a child with id indicator.
        val indicator = (parent as View).findViewById<View>(R.id.indicator)
        indicator.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        applyTypeface()
        setIndicator(isSelected)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        center.set(width / 2f, height / 2f)
    }

    fun setFont(value: List<String?>?) {
        // The list is read in reverse: index 0 becomes the secondary font and index 1 the primary,
        // drawn one. A null or one-element list clears both.
        if (value != null && value.size >= 2) {
            secondaryFont = value[0]
            primaryFont = value[1]
        } else {
            primaryFont = null
            secondaryFont = null
        }
        invalidate()
    }


    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        invalidate()
    }
}
