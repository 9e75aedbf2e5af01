/*
 * Wraps raw GIF bytes, decodes them in the background into a decoder, then draws frames one at a
 * time scaled to fit a canvas. Callers must call load first; until its callback sees isLoaded() as
 * true, draw returns -1 and getSize returns 0. Each draw call moves frameIndex forward by one, so
 * the returned delay tells the caller when to draw again.
 */
package com.zenvovan.keyboard.sdk.model

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import com.zenvovan.keyboard.sdk.util.GifDecoder
import com.zenvovan.keyboard.sdk.util.ThreadUtil
import kotlin.math.min

/**
 * Equality and hash come from the byte contents, so two Gif objects built from equal arrays
 * compare equal.
 */
class Gif(private val data: ByteArray) {

    /**
     * Set only by a successful load; null means not decoded yet or decoding failed.
     */
    private var decoder: GifDecoder? = null
    /**
     * Incremented after each read and never reset here.
     */
    private var frameIndex = 0
    private val paint = Paint().apply {
        isAntiAlias = true
    }

    fun isLoaded() = decoder != null

    private fun nextFrame(): GifFrame? {
        decoder?.let {
            return it.getFrame(frameIndex++)
        }

        return null
    }

    /**
     * Returns the drawn frame's delay, or -1 when no frame is available. With a 200x100 canvas and
     * a 50x50 frame, scale = min(4, 2) = 2, so the frame is drawn 100x100 from the top-left corner
     * and keeps its aspect ratio.
     */
    fun draw(canvas: Canvas): Int {
        nextFrame()?.let {
            val bitmap = it.bitmap
            val matrix = Matrix()
            val scale = min(canvas.width.toFloat() / bitmap.width, canvas.height.toFloat() / bitmap.height)
            matrix.setScale(scale, scale)
            canvas.drawBitmap(bitmap, matrix, paint)
            return it.delay
        }

        return -1
    }

    /**
     * The callback runs on both success and failure, so callers must check isLoaded() to tell
     * which one happened.
     */
    fun load(callback: (Gif)->Unit) {
        // An already decoded Gif skips the background work and answers at once.
        if (isLoaded()) {
            callback.invoke(this)
            return
        }

        ThreadUtil.callInBackground(object : ThreadUtil.Task<GifDecoder> {
            // The decoder stays null here, so isLoaded() remains false.
            override fun onFailure(e: Exception?) {
                callback.invoke(this@Gif)
            }

            override fun call(): GifDecoder {

                val gifDecoder = GifDecoder()
                gifDecoder.read(data)

                return gifDecoder
            }

            override fun onSuccess(result: GifDecoder?) {
                decoder = result
                callback.invoke(this@Gif)
            }

        })
    }

    fun recycle() {
        decoder?.recycle()
    }

    /**
     * Sums the byteCount of every decoded frame bitmap, and counts 0 for frames that return null.
     */
    fun getSize(): Int {
        var result = 0

        decoder?.let { decoder ->
            (0 until decoder.frameCount).forEach {
                result += decoder.getFrame(it)?.bitmap?.byteCount ?: 0
            }
        }

        return result
    }

    interface LoadCallback {

        fun onComplete(gif: Gif)

    }

    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other !is Gif) {
            return false
        }

        return data.contentEquals(other.data)
    }

    override fun hashCode(): Int = data.contentHashCode()
}
