// Stand-in for Mozc's CandidateView: shows the candidate words of the last command's output in a
// row, in the skin's text colour.
package com.zenvovan.keyboard.sdk.mozc

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.zenvovan.keyboard.sdk.mozc.protobuf.ProtoCommands
import com.zenvovan.keyboard.sdk.mozc.view.Skin

class CandidateView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var words: List<String> = emptyList()

    fun update(command: ProtoCommands.Command?) {
        val list = command?.getOutput()?.getAllCandidateWords()
        words = if (list == null) emptyList() else (0 until list.candidatesCount).map { list.getCandidates(it).value }
        invalidate()
    }

    /**
     * This stub ignores descriptionTextSize and sizes only the candidate words, whereas Mozc's
     * CandidateView also sizes the description text with it.
     */
    fun setCandidateTextDimension(textSize: Float, descriptionTextSize: Float) {
        paint.textSize = textSize
    }

    fun setSkin(skin: Skin?) {
        paint.color = (skin ?: Skin.getFallbackInstance()).keyIconMainColor
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        var x = paint.textSize / 2
        val y = height / 2 - (paint.ascent() + paint.descent()) / 2
        for (word in words) {
            canvas.drawText(word, x, y, paint)
            x += paint.measureText(word) + paint.textSize
        }
    }
}
