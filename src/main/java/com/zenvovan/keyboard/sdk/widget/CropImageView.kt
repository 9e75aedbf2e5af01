/*
 * Keeps the crop frame in bitmap pixels and converts it to view pixels through the FIT_CENTER
 * scale on each draw and touch. setImageBitmap and setCustomRatio recentre the frame, drags only
 * shift it without resizing, and startCrop copies it before cutting on a worker thread.
 */
package com.zenvovan.keyboard.sdk.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView
import com.zenvovan.keyboard.sdk.util.ThreadUtil
import kotlin.math.min

/**
 * Shows a bitmap fitted to the view with a crop frame of a fixed ratio that the user drags;
 * startCrop cuts the framed part and scales it to the output size.
 */
class CropImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatImageView(context, attrs, defStyleAttr) {
    /**
     * Gets success false and a null bitmap when no image is set or the crop throws; results of a
     * started crop are handed over through ThreadUtil.callInMainThread.
     */
    interface CropCallback {
        fun onCropped(success: Boolean, bitmap: Bitmap?)
    }

    private var bitmap: Bitmap? = null
    /**
     * Zero or negative in either dimension returns the crop at its own pixel size.
     */
    private var outputWidth = 0
    private var outputHeight = 0
    /**
     * ratioX to ratioY is the frame's width to height; 1 to 1 gives a square frame until
     * setCustomRatio changes it.
     */
    private var ratioX = 1f
    private var ratioY = 1f
    // crop frame in bitmap pixels
    private val frame = RectF()
    /**
     * Last touch position in view pixels, updated on every event so each move applies only its own
     * delta.
     */
    private var lastX = 0f
    private var lastY = 0f
    private val dimPaint = Paint().apply { color = 0x99000000.toInt() }
    private val framePaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 2 * resources.displayMetrics.density
    }

    init {
        scaleType = ScaleType.FIT_CENTER
    }

    override fun setImageBitmap(bm: Bitmap?) {
        bitmap = bm
        super.setImageBitmap(bm)
        // Recentres only after the base class holds the new bitmap; a null bitmap makes resetFrame
        // return early.
        resetFrame()
    }

    fun setOutputSize(width: Int, height: Int) {
        outputWidth = width
        outputHeight = height
    }

    fun setCustomRatio(x: Float, y: Float) {
        ratioX = x
        ratioY = y
        resetFrame()
    }

    fun startCrop(callback: CropCallback) {
        val bm = bitmap
        if (bm == null) {
            callback.onCropped(false, null)
            return
        }
        // Copied so the worker cuts the frame as it was when the crop began, while touches keep
        // moving frame.
        val rect = RectF(frame)
        Thread {
            val result = try {
                // Edges are truncated to ints, and a minimum size of 1 keeps createBitmap from
                // being given a zero-size crop; any exception becomes a failed callback.
                val cropped = Bitmap.createBitmap(bm, rect.left.toInt(), rect.top.toInt(), rect.width().toInt().coerceAtLeast(1), rect.height().toInt().coerceAtLeast(1))
                if (outputWidth > 0 && outputHeight > 0) Bitmap.createScaledBitmap(cropped, outputWidth, outputHeight, true) else cropped
            } catch (e: Exception) {
                null
            }
            ThreadUtil.callInMainThread(Runnable { callback.onCropped(result != null, result) })
        }.start()
    }

    // Largest frame of the ratio that fits the bitmap, centred.
    private fun resetFrame() {
        val bm = bitmap ?: return
        var w = bm.width.toFloat()
        // Tries full width first: a 4000x3000 bitmap at 1 to 1 gives h 4000, too tall, so h
        // becomes 3000 and w 3000, centred at left 500, top 0.
        var h = w * ratioY / ratioX
        if (h > bm.height) {
            h = bm.height.toFloat()
            w = h * ratioX / ratioY
        }
        frame.set((bm.width - w) / 2, (bm.height - h) / 2, (bm.width + w) / 2, (bm.height + h) / 2)
        invalidate()
    }

    /**
     * View pixels per bitmap pixel under FIT_CENTER, the smaller padded-size ratio: a 1000x500
     * content area and a 2000x2000 bitmap give 0.25.
     */
    private fun scale(bm: Bitmap) = min((width - paddingLeft - paddingRight).toFloat() / bm.width, (height - paddingTop - paddingBottom).toFloat() / bm.height)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bm = bitmap ?: return
        val s = scale(bm)
        // Offsets of the centred image inside the padding, so the frame lines up with the drawn
        // bitmap.
        val left = paddingLeft + ((width - paddingLeft - paddingRight) - bm.width * s) / 2
        val top = paddingTop + ((height - paddingTop - paddingBottom) - bm.height * s) / 2
        val r = RectF(left + frame.left * s, top + frame.top * s, left + frame.right * s, top + frame.bottom * s)
        // Four bands around the frame are dimmed, above, below, left and right, leaving the frame
        // itself clear.
        canvas.drawRect(0f, 0f, width.toFloat(), r.top, dimPaint)
        canvas.drawRect(0f, r.bottom, width.toFloat(), height.toFloat(), dimPaint)
        canvas.drawRect(0f, r.top, r.left, r.bottom, dimPaint)
        canvas.drawRect(r.right, r.top, width.toFloat(), r.bottom, dimPaint)
        canvas.drawRect(r, framePaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val bm = bitmap ?: return super.onTouchEvent(event)
        // Only moves drag; a down just records the start point below, so the first move measures
        // from where the finger landed.
        if (event.action == MotionEvent.ACTION_MOVE) {
            val s = scale(bm)
            // The view delta becomes bitmap pixels and is clamped so the frame never leaves the
            // bitmap: with frame.left 500, a drag of -800 bitmap pixels gives dx -500.
            val dx = ((event.x - lastX) / s).coerceIn(-frame.left, bm.width - frame.right)
            val dy = ((event.y - lastY) / s).coerceIn(-frame.top, bm.height - frame.bottom)
            frame.offset(dx, dy)
            invalidate()
        }
        lastX = event.x
        lastY = event.y
        // Consumes every event while a bitmap is set, so the gesture's move events keep arriving.
        return true
    }
}
