// Stand-in for Mozc's preference.KeyboardPreviewDrawable: a preview of a keyboard specification
// drawn with a skin, rendered once into a bitmap (prview) until resetBitmapCache().
package com.zenvovan.keyboard.sdk.mozc.preference

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import com.google.common.base.Optional
import com.zenvovan.keyboard.sdk.mozc.keyboard.Keyboard
import com.zenvovan.keyboard.sdk.mozc.keyboard.KeyboardFactory
import com.zenvovan.keyboard.sdk.mozc.keyboard.KeyboardViewBackgroundSurface
import com.zenvovan.keyboard.sdk.mozc.view.Skin

open class KeyboardPreviewDrawable(
    protected val resources: Resources?, keyboardLayout: ClientSidePreference.KeyboardLayout,
    private val specification: Keyboard.KeyboardSpecification
) : Drawable() {
    protected var skin: Skin = Skin.getFallbackInstance()
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private var bitmap: Bitmap? = null

    /** The rendered preview, or null while the drawing size is unknown. */
    val prview: Bitmap?
        get() {
            bitmap?.let { return it }
            val width = getDrawWidth()
            val height = intrinsicHeight
            if (resources == null || width <= 0 || height <= 0) return null
            val keyboard = KeyboardFactory().get(resources, specification, width, height)
            val surface = KeyboardViewBackgroundSurface(resources)
            resetBackgroundSurface(surface, keyboard)
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                .also { surface.draw(Canvas(it)); bitmap = it }
        }

    open fun getDrawWidth(): Int = bounds.width()

    open fun resetBackgroundSurface(backgroundSurface: KeyboardViewBackgroundSurface, keyboard: Keyboard) {
        backgroundSurface.reset(Optional.of(keyboard), emptySet<Any>(), skin)
    }

    fun resetBitmapCache() {
        bitmap = null
    }

    override fun draw(canvas: Canvas) {
        prview?.let { canvas.drawBitmap(it, null, bounds, paint) }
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
