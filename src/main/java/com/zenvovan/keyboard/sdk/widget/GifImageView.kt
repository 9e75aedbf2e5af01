/*
 * Shows either a plain image or an animated Gif. While a Gif is set, onDraw hands it the canvas
 * and schedules the next redraw. Every standard image setter clears the Gif, so the two sources
 * are never active together.
 */
package com.zenvovan.keyboard.sdk.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.zenvovan.keyboard.sdk.model.Gif

class GifImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatImageView(context, attrs, defStyleAttr) {
    private var gif: Gif? = null

    override fun onDraw(canvas: Canvas) {
        val gif = this.gif
        if (gif == null) {
            super.onDraw(canvas)
            return
        }

        // A positive return is used as the delay in milliseconds until the next frame. Zero or
        // less ends the redraw loop.
        val timeToNext = gif.draw(canvas)
        if (timeToNext > 0) {
            postInvalidateDelayed(timeToNext.toLong())
        }
    }

    override fun setImageBitmap(bitmap: Bitmap?) {
        gif = null
        super.setImageBitmap(bitmap)
    }

    override fun setImageDrawable(drawable: Drawable?) {
        gif = null
        super.setImageDrawable(drawable)
    }

    override fun setImageResource(resId: Int) {
        gif = null
        super.setImageResource(resId)
    }

    fun setImageGif(gif: Gif?) {
        // This must come first, because setImageBitmap resets gif to null.
        setImageBitmap(null)

        this.gif = gif
        postInvalidateOnAnimation()
    }
}
