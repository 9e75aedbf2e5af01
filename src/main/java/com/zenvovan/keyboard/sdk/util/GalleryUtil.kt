/*
 * Builds a picker intent for images and decodes a picked content Uri into a bitmap, downsampled to
 * the screen and turned upright by its EXIF orientation. decodeDocumentBitmap runs the steps in
 * order inside a ThreadUtil task: read the EXIF rotation, read the bounds only, pick a
 * power-of-two sample size from them, decode, then rotate. Each read opens its own stream from the
 * content resolver because a stream is used up once read. One shared instance holds the
 * application context.
 */
package com.zenvovan.keyboard.sdk.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.zenvovan.keyboard.sdk.model.Size
import java.io.BufferedInputStream
import kotlin.math.min

class GalleryUtil private constructor(
    private val context: Context?
) {
    // Largest power of two that keeps the decoded width at or above the screen's shorter side
    private fun calculateSampleSize(size: Size, rotation: Float): Int {
        var width = size.width
        // For a 90° or 270° rotation the stored height becomes the on-screen width, so that side
        // is the one measured.
        if (rotation == 90f || rotation == 270f) width = size.height

        val screenMinSize = getScreenMinDimension()

        var sampleSize = 1
        if (screenMinSize < width) {
            var increment = 1
            // Doubles until the width falls below the screen side, then steps back one: width 4000
            // on a 1080 screen stops at increment 4 (1000 < 1080) and yields 2, decoding 2000
            // wide.
            while (width / increment >= screenMinSize) increment *= 2
            sampleSize = increment / 2
        }
        return sampleSize
    }

    private fun resolveUri(uri: Uri): Uri {
        return uri
    }

    private fun readImageSize(uri: Uri): Size {
        val options = BitmapFactory.Options()
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true

        context?.contentResolver?.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, options) }
        return Size(options.outWidth, options.outHeight)
    }

    private fun readRotation(uri: Uri): Float {
        val exif = context?.contentResolver?.openInputStream(uri).use { ExifInterface(BufferedInputStream(it)) }
        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

        var rotation = 0.0f
        // Only plain rotations are mapped; flipped, transposed or missing orientations give 0, so
        // no rotation is applied.
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            rotation = 90.0f
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            rotation = 180.0f
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            rotation = 270.0f
        }
        return rotation
    }

    fun decodeDocumentBitmap(uri: Uri?, callback: (success: Boolean, bitmap: Bitmap?) -> Unit) {
        // A null Uri fails at once on the calling thread, without starting a task.
        if (uri == null) {
            callback.invoke(false, null)
            return
        }

        val finalUri = resolveUri(uri)
        ThreadUtil.callInBackground(object : ThreadUtil.Task<Bitmap?> {
            override fun call(): Bitmap? {
                val rotation = readRotation(finalUri)
                val imageSize = readImageSize(finalUri)
                val sampleSize = calculateSampleSize(imageSize, rotation)

                val options = BitmapFactory.Options()
                options.inSampleSize = sampleSize

                var bitmap = context?.contentResolver?.openInputStream(finalUri)
                    .use { BitmapFactory.decodeStream(BufferedInputStream(it), null, options) } ?: return null

                if (rotation > 0) {
                    val matrix = Matrix()
                    matrix.postRotate(rotation)

                    // The true flag filters while rotating; the source is recycled only after the
                    // rotated copy exists, and the copy then replaces it.
                    val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true)
                    bitmap.recycle()
                    bitmap = rotated
                }

                return bitmap
            }

            override fun onSuccess(bitmap: Bitmap?) {
                callback.invoke(true, bitmap)
            }

            override fun onFailure(e: Exception?) {
                callback.invoke(false, null)
            }
        })
    }

    fun getGalleryIntent(): Intent {
        // Opens the system document picker limited to openable images; the Uri it returns is what
        // decodeDocumentBitmap takes.
        val pickerIntent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        pickerIntent.addCategory(Intent.CATEGORY_OPENABLE)
        pickerIntent.setType("image/*")
        return pickerIntent
    }

    private fun getScreenMinDimension(): Int {
        // Without a context the shorter screen side counts as 0.
        val displayMetrics = context?.getResources()?.getDisplayMetrics() ?: return 0

        return min(displayMetrics.widthPixels, displayMetrics.heightPixels)
    }

    companion object {
        private var instance: GalleryUtil? = null

        fun sharedInstance(context: Context?): GalleryUtil? {
            // The first call fixes the context for good; a null context here leaves an instance
            // without one, and later arguments are ignored.
            if (instance == null) {
                instance = GalleryUtil(context?.applicationContext)
            }

            return instance
        }
    }
}
