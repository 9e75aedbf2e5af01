/*
 * Provides byte-level file copying, quiet closing of streams, and writing a bitmap to a temporary
 * file with the result reported by callback. saveToTempFile hands its work to
 * ThreadUtil.callDelayed and closes its stream through closeQuietly whatever the outcome.
 */
package com.zenvovan.keyboard.sdk.util

import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat
import android.os.Build
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

object FileUtil {
    @JvmStatic
    @Throws(IOException::class)
    fun copy(src: File?, dst: File?) {
        // use closes both streams even if read or write throws, the output first and then the
        // input.
        FileInputStream(src).use { inFile ->
            FileOutputStream(dst).use { outFile ->
                // Transfer bytes from in to out
                val buf = ByteArray(1024)
                var len: Int
                // read returns -1 at end of file, which ends the loop; each pass writes only the
                // len bytes actually read, at most 1024.
                while ((inFile.read(buf).also { len = it }) > 0) {
                    outFile.write(buf, 0, len)
                }
            }
        }
    }

    /**
     * Any Throwable from close is swallowed, so a close failure in a finally block cannot hide the
     * earlier outcome.
     */
    fun closeQuietly(closeable: Closeable?) {
        if (closeable != null) {
            try {
                closeable.close()
            } catch (ignored: Throwable) {
            }
        }
    }

    @JvmOverloads
    fun saveToTempFile(bitmap: Bitmap?, dir: File?, callback: SaveToTempFileCallback, format: CompressFormat? = CompressFormat.JPEG, quality: Int = 90) {
        // A null bitmap returns at once, and the callback is never called.
        if (bitmap == null) return
        
        ThreadUtil.callDelayed({
            var out: FileOutputStream? = null
            try {
                // The file always gets a .jpg suffix whatever format is, and only its name reaches
                // the callback, so callers must join it with dir themselves.
                val outFile = File.createTempFile("bitmap", ".jpg", dir)
                val fileName = outFile.getName()
                out = FileOutputStream(outFile)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    bitmap.compress(format, quality, out)
                } else {
                    // Before Android N the bitmap is shrunk by a factor of 1.1 before compressing,
                    // with each side kept at 1 pixel or more; for example 1000×500 becomes
                    // 909×454.
                    var width = (bitmap.width / 1.1).toInt()
                    if (width <= 0) width = 1

                    var height = (bitmap.height / 1.1).toInt()
                    if (height <= 0) height = 1

                    val scaled = Bitmap.createScaledBitmap(bitmap, width, height, false)
                    scaled.compress(format, quality, out)
                }

                callback.onTempFileSaved(fileName)
            } catch (ex: IOException) {
                callback.onTempFileSaved(null)
            } finally {
                closeQuietly(out)
            }
        }, 100)
    }

    interface SaveToTempFileCallback {
        fun onTempFileSaved(fileName: String?)
    }
}
