/*
 * Produces bitmaps sized for the keyboard background or for a square thumbnail, either from an
 * existing bitmap or from a drawable resource. Most work runs on a background thread through
 * ThreadUtil, and results come back through callbacks. Target sizes come from the display: the
 * background is as wide as the shorter screen side and as tall as a dimension resource, and the
 * thumbnail is a square one third of the shorter side. Resource loads first read only the bounds,
 * pick a power-of-two sample size, decode the resource and then center-crop it to the target. A
 * single shared instance holds the application context.
 */
package com.zenvovan.keyboard.sdk.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.text.TextUtils
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.model.Size
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class BitmapUtil private constructor(private val context: Context?) {

    companion object {

        /**
         * Process-wide singleton. The first call's context is kept and later contexts are ignored,
         * so a null first context leaves all target sizes at 0x0.
         */
        private var instance: BitmapUtil? = null

        @JvmStatic
        fun sharedInstance(context: Context?): BitmapUtil? {
            if (instance == null) {
                // Keeps the application context rather than the one passed in, so the singleton
                // holds no short-lived context such as an activity.
                instance = BitmapUtil(context?.applicationContext)
            }
            return instance
        }
    }

    /**
     * On failure, success is false and the bitmap is null.
     */
    interface GetBitmapCallback {
        fun onGetBitmap(success: Boolean, bitmap: Bitmap?)
    }

    fun adjustKeyboardBackgroundBitmapSize(src: Bitmap, callback: GetBitmapCallback?) {
        adjustBitmapSizeAsync(src, getKeyboardBackgroundSize(), callback)
    }

    fun adjustKeyboardBackgroundThumbnailBitmapSize(src: Bitmap, callback: GetBitmapCallback?) {
        adjustBitmapSizeAsync(src, getThumbnailSize(), callback)
    }

    fun getKeyboardBackgroundBitmap(resId: Int, callback: GetBitmapCallback?) {
        loadResourceBitmapAsync(resId, getKeyboardBackgroundSize(), callback)
    }

    fun getKeyboardBackgroundThumbnailBitmap(resId: Int, callback: GetBitmapCallback?) {
        loadResourceBitmapAsync(resId, getThumbnailSize(), callback)
    }

    /**
     * Null or empty paths return null without touching the file system; BitmapFactory.decodeFile
     * also returns null when the file cannot be decoded.
     */
    fun loadBitmap(path: String?): Bitmap? {
        return if (TextUtils.isEmpty(path)) {
            null
        } else {
            BitmapFactory.decodeFile(path)
        }
    }

    /**
     * Reports success as true even when loadBitmap returned null, so callers must check the bitmap
     * as well as the flag.
     */
    fun loadBitmapAsync(path: String?, callback: (Boolean, Bitmap?) -> Unit) {
        ThreadUtil.callInBackground(object : ThreadUtil.Task<Bitmap> {
            override fun call(): Bitmap? {
                return loadBitmap(path)
            }

            override fun onSuccess(result: Bitmap?) {
                callback(true, result)
            }

            override fun onFailure(e: Exception?) {
                callback(false, null)
            }
        })
    }

    private fun adjustBitmapSizeAsync(bitmap: Bitmap, targetSize: Size, callback: GetBitmapCallback?) {
        // A bitmap that already matches the target is handed back as the same instance,
        // synchronously on the caller's thread.
        if (targetSize.isEqualToSize(bitmap.width, bitmap.height)) {
            callback?.onGetBitmap(true, bitmap)
            return
        }
        ThreadUtil.callInBackground(object : ThreadUtil.Task<Bitmap> {
            override fun call(): Bitmap {
                return cropBitmapToSize(bitmap, targetSize)
            }

            override fun onSuccess(result: Bitmap?) {
                callback?.onGetBitmap(true, result)
            }

            override fun onFailure(e: Exception?) {
                callback?.onGetBitmap(false, null)
            }
        })
    }

    private fun loadResourceBitmapAsync(resId: Int, targetSize: Size, callback: GetBitmapCallback?) {
        ThreadUtil.callInBackground(object : ThreadUtil.Task<Bitmap> {
            override fun call(): Bitmap {
                val resourceSize = getResourceBitmapSize(resId)
                val sampleSize = calculateSampleSize(resourceSize, targetSize)
                val options = BitmapFactory.Options()
                options.inSampleSize = sampleSize
                // Subsampling lowers decode memory; the crop afterwards gives the exact target
                // size, and the larger intermediate bitmap is then recycled.
                val bitmap = BitmapFactory.decodeResource(context?.resources, resId, options)
                return if (targetSize.isEqualToSize(bitmap.width, bitmap.height)) {
                    bitmap
                } else {
                    val adjustedBitmap = cropBitmapToSize(bitmap, targetSize)
                    bitmap.recycle()
                    return adjustedBitmap
                }
            }

            override fun onSuccess(result: Bitmap?) {
                callback?.onGetBitmap(true, result)
            }

            override fun onFailure(e: Exception?) {
                callback?.onGetBitmap(false, null)
            }
        })
    }

    /**
     * Scale-to-fill crop: scale is the larger ratio, so the scaled image covers the target on both
     * axes, and the source region of size target/scale is centered. For example, 2000x1000 to
     * 1000x400 gives scale max(0.5, 0.4) = 0.5 and a 2000x800 region at x=0, y=100, scaled to
     * 1000x400.
     */
    private fun cropBitmapToSize(bitmap: Bitmap, size: Size): Bitmap {
        if (size.isEqualToSize(bitmap.width, bitmap.height)) {
            return bitmap
        }
        val matrix = Matrix()
        val scale = max(
            size.width.toFloat() / bitmap.width,
            size.height.toFloat() / bitmap.height
        )
        matrix.postScale(scale, scale)
        val targetWidth = (size.width / scale).roundToInt()
        val targetHeight = (size.height / scale).roundToInt()
        val x = ((bitmap.width - targetWidth) / 2.0f).roundToInt()
        val y = ((bitmap.height - targetHeight) / 2.0f).roundToInt()
        return Bitmap.createBitmap(bitmap, x, y, targetWidth, targetHeight, matrix, true)
    }

    private fun getResourceBitmapSize(resId: Int): Size {
        val options = BitmapFactory.Options()
        // Reads only the dimensions into options; no pixel memory is allocated.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeResource(context?.resources, resId, options)
        return Size(options.outWidth, options.outHeight)
    }

    // Largest power of two not exceeding the downscale ratio
    private fun calculateSampleSize(resourceSize: Size, targetSize: Size): Int {
        // Uses the smaller ratio so the decoded image stays at least as large as the target on
        // both axes. For example, 3000x2000 to 1000x400 gives min(3, 5) = 3; the loop doubles
        // 1→2→4, stops at 4 > 3 and halves back to 2. Ratios below 2 keep 1.
        val scale = min(
            resourceSize.width.toFloat() / targetSize.width,
            resourceSize.height.toFloat() / targetSize.height
        )
        var sampleSize = 1
        if (scale >= 2.0f) {
            while (sampleSize <= scale) {
                sampleSize *= 2
            }
            sampleSize /= 2
        }
        return sampleSize
    }

    private fun getKeyboardBackgroundSize(): Size {
        val ctx = context
        if (ctx == null) {
            return Size(0, 0)
        } else {
            val res = ctx.resources
            val metrics = res.displayMetrics
            // Using the smaller side makes the width independent of orientation.
            return Size(
                min(metrics.widthPixels, metrics.heightPixels),
                res.getDimensionPixelSize(R.dimen.background_image_height)
            )
        }
    }

    private fun getThumbnailSize(): Size {
        val ctx = context
        if (ctx == null) {
            return Size(0, 0)
        } else {
            val metrics = ctx.resources.displayMetrics
            // For example, a shorter side of 1080 px gives a 360x360 thumbnail.
            val size = (min(metrics.widthPixels, metrics.heightPixels) / 3.0f).roundToInt()
            return Size(size, size)
        }
    }

}
