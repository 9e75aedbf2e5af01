// Stand-in for Mozc's keyboard.KeyboardViewBackgroundSurface: draws a keyboard with a skin: the
// window background, then each key as a plain face (the skin's key background drawable, or a
// rounded rectangle), its outline in the line colour and its label in the text colour and the
// skin's typeface (an asset path).
package com.zenvovan.keyboard.sdk.mozc.keyboard

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import androidx.core.content.res.ResourcesCompat
import com.google.common.base.Optional
import com.zenvovan.keyboard.sdk.mozc.view.Skin

class KeyboardViewBackgroundSurface(private val resources: Resources) {
    private var keyboard: Keyboard? = null
    private var skin = Skin.getFallbackInstance()
    private var regularKeyFace: Drawable? = null
    private var functionKeyFace: Drawable? = null
    private val facePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 2f }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    /** The plain keyboards have no shift or caps lock, so [metaStates] changes no key. */
    fun reset(keyboard: Optional<Keyboard>, metaStates: Set<Any>, skin: Skin) {
        this.keyboard = keyboard.orNull()
        this.skin = skin
        regularKeyFace = skin.keyBackgroundSet?.regularKeyResId?.let(::face)
        functionKeyFace = skin.keyBackgroundSet?.functionKeyResId?.let(::face)
        textPaint.typeface = skin.typefaceName?.let { Typeface.createFromAsset(resources.assets, it) } ?: Typeface.DEFAULT
    }

    private fun face(resId: Int): Drawable? = if (resId == -1) null else ResourcesCompat.getDrawable(resources, resId, null)

    fun draw(canvas: Canvas) {
        val keyboard = keyboard ?: return
        skin.windowBackgroundDrawable.setBounds(0, 0, keyboard.width, keyboard.height)
        skin.windowBackgroundDrawable.draw(canvas)
        linePaint.color = skin.customThemeLineColor
        textPaint.color = skin.keyIconMainColor
        for (key in keyboard.keys) {
            val rect = RectF(key.bounds).apply { inset(3f, 3f) }
            val round = rect.height() / 8
            val face = if (key.isFunction) functionKeyFace else regularKeyFace
            if (face != null) {
                face.setBounds(rect.left.toInt(), rect.top.toInt(), rect.right.toInt(), rect.bottom.toInt())
                face.alpha = skin.transparency
                face.draw(canvas)
            } else {
                facePaint.color = if (key.isFunction) Color.LTGRAY else Color.WHITE
                facePaint.alpha = skin.transparency
                canvas.drawRoundRect(rect, round, round, facePaint)
            }
            canvas.drawRoundRect(rect, round, round, linePaint)
            textPaint.textSize = rect.height() * 0.4f * skin.fontSize / 100
            canvas.drawText(key.label, rect.centerX(), rect.centerY() - (textPaint.ascent() + textPaint.descent()) / 2, textPaint)
        }
    }
}
