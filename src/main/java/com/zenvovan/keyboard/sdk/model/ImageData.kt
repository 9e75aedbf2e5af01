/*
 * Holds encoded image bytes and turns them into a Bitmap or a Gif the first time each is read.
 * Those results are cached, and the setters can replace them. A null data array makes bitmap and
 * gif return null.
 */
package com.zenvovan.keyboard.sdk.model

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.zenvovan.keyboard.sdk.util.ImageFormat

class ImageData (val data: ByteArray?) {

    /**
     * Worked out again on each read and never cached.
     */
    val format get() = ImageFormat.getFormat(data)

    /**
     * decodeByteArray returns null for bytes it cannot decode, which leaves the cache empty, so
     * the next read tries to decode again.
     */
    val bitmap: Bitmap? get() {
        data?.let { data ->
            if (cachedBitmap == null) {
                cachedBitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
            }

            return cachedBitmap
        }

        return null
    }
    fun setBitmap(bitmap: Bitmap?) { cachedBitmap = bitmap }
    private var cachedBitmap: Bitmap? = null

    /**
     * Only the Gif wrapper is created here; it holds no frames until its load finishes.
     */
    val gif: Gif? get() {
        data?.let { data ->
            if (cachedGif == null) {
                cachedGif = Gif(data)
            }

            return cachedGif
        }

        return null
    }
    fun setGif(gif: Gif?) { cachedGif = gif }
    private var cachedGif: Gif? = null

    /**
     * return total size of encoded data, decoded bitmap and gif frames in bytes
     */
    fun getSize() = (if (data != null) data.size else 0) + (if (bitmap != null) bitmap!!.byteCount else 0) +
                (if (gif != null) gif!!.getSize() else 0)

    /**
     * Decodes again on every read and caches nothing. With a sample size of 2, a 400x300 image
     * comes back as 200x150 in the 4444 config. Throws when data is null.
     */
    val smallSizeBitmap: Bitmap get() {
        // do a resample parsing
        val bmpFactoryOptions = BitmapFactory.Options()
        bmpFactoryOptions.inPreferredConfig = Bitmap.Config.ARGB_4444
        bmpFactoryOptions.inSampleSize = 2
        return BitmapFactory.decodeByteArray(data, 0, data!!.size, bmpFactoryOptions)
    }

}
