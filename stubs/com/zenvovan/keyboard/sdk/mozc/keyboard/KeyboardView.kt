// Stand-in for Mozc's keyboard.KeyboardView: draws its keyboard through a background surface and
// reports touches on its keys to the key event handler (press, then the key on release over the
// same key). The plain keyboards have no globe key, no flick and no popups.
package com.zenvovan.keyboard.sdk.mozc.keyboard

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import com.google.common.base.Optional
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.mozc.view.Skin

class KeyboardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val surface = KeyboardViewBackgroundSurface(resources)
    private val pressedPaint = Paint().apply { color = Color.argb(96, 0, 0, 0) }
    private var keyboard: Keyboard? = null
    private var skin = Skin.getFallbackInstance()
    private var keyEventHandler: KeyEventHandler? = null
    private var pressedKey: Keyboard.Key? = null

    fun setKeyboard(keyboard: Keyboard) {
        this.keyboard = keyboard
        surface.reset(Optional.of(keyboard), emptySet<Any>(), skin)
        invalidate()
    }

    fun setSkin(skin: Skin?) {
        this.skin = skin ?: Skin.getFallbackInstance()
        surface.reset(Optional.fromNullable(keyboard), emptySet<Any>(), this.skin)
        invalidate()
    }

    fun setKeyEventHandler(keyEventHandler: KeyEventHandler) {
        this.keyEventHandler = keyEventHandler
    }

    /** The plain keyboards show the same keys for every editor. */
    fun setEditorInfo(editorInfo: EditorInfo) {}

    fun setGlobeButtonEnabled(enabled: Boolean) {}

    /**
     * The sensitivity is ignored in this stub; the real view uses it to set how far a touch must
     * move before it counts as a flick.
     */
    fun setFlickSensitivity(sensitivity: Int) {}

    /**
     * Ignored in this stub, unlike the real view, which shows a popup preview of the pressed key
     * when this is enabled.
     */
    fun setPopupEnabled(enabled: Boolean) {}

    override fun onDraw(canvas: Canvas) {
        surface.draw(canvas)
        pressedKey?.let { canvas.drawRect(it.bounds, pressedPaint) }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val handler = keyEventHandler ?: return false
        val key = keyboard?.getKey(event.x.toInt(), event.y.toInt())
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                pressedKey = key ?: return true
                handler.sendPress(key.code, key.code == resources.getInteger(R.integer.key_backspace))
            }
            MotionEvent.ACTION_UP -> {
                val pressed = pressedKey ?: return true
                if (key === pressed) handler.sendRelease(pressed.code, null) else handler.sendCancel()
                pressedKey = null
            }
            MotionEvent.ACTION_CANCEL -> {
                if (pressedKey != null) handler.sendCancel()
                pressedKey = null
            }
        }
        invalidate()
        return true
    }
}
