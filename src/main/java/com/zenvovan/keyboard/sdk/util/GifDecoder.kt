/*
 * Decodes a whole GIF up front into frames that each pair a bitmap with its delay, then serves
 * them by index. read fills the list, getFrame reads it, and recycle frees the bitmaps and empties
 * it, after which getFrame returns null until read runs again.
 */
package com.zenvovan.keyboard.sdk.util

import android.graphics.Bitmap
import com.bumptech.glide.gifdecoder.GifDecoder as GlideGifDecoder
import com.bumptech.glide.gifdecoder.StandardGifDecoder
import com.zenvovan.keyboard.sdk.model.GifFrame
import java.io.IOException

/**
 * Decodes every frame of a GIF into full-size bitmaps (through Glide's gifdecoder). getFrame wraps
 * around, so an ever-growing index loops the animation.
 */
class GifDecoder {
    private val frames = ArrayList<GifFrame>()

    val frameCount: Int get() = frames.size

    @Throws(IOException::class)
    fun read(data: ByteArray) {
        // The release methods do nothing, so the bitmaps handed out are left to this class, which
        // frees them in recycle.
        val decoder = StandardGifDecoder(object : GlideGifDecoder.BitmapProvider {
            override fun obtain(width: Int, height: Int, config: Bitmap.Config) = Bitmap.createBitmap(width, height, config)
            override fun release(bitmap: Bitmap) {}
            override fun obtainByteArray(size: Int) = ByteArray(size)
            override fun release(bytes: ByteArray) {}
            override fun obtainIntArray(size: Int) = IntArray(size)
            override fun release(array: IntArray) {}
        })
        val status = decoder.read(data)
        if (status != GlideGifDecoder.STATUS_OK || decoder.frameCount == 0) {
            throw IOException("GIF decode failed: status $status")
        }
        // Frames are appended, so a second read without recycle keeps the earlier GIF's frames in
        // front.
        repeat(decoder.frameCount) {
            decoder.advance()
            val delay = decoder.nextDelay
            // A failing frame aborts with an IOException but leaves this call's earlier frames in
            // the list.
            val bitmap = decoder.nextFrame ?: throw IOException("GIF frame $it decode failed: status ${decoder.status}")
            frames.add(GifFrame(bitmap, delay))
        }
        decoder.clear()
    }

    /**
     * With 10 frames, index 23 gives frame 3; the index must not be negative.
     */
    fun getFrame(index: Int): GifFrame? = if (frames.isEmpty()) null else frames[index % frames.size]

    fun recycle() {
        frames.forEach { it.bitmap.recycle() }
        frames.clear()
    }
}
