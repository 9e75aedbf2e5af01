/*
 * Reports the outcome of an image load together with the bitmap, which is nullable.
 */
package com.zenvovan.keyboard.sdk.callback

import android.graphics.Bitmap

interface LoadImageCallback {
    fun onLoadImage(success: Boolean, image: Bitmap?)
}
