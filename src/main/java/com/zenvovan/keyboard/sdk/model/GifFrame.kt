/*
 * Pairs one decoded GIF frame bitmap with its delay value.
 */
package com.zenvovan.keyboard.sdk.model

import android.graphics.Bitmap

class GifFrame(val bitmap: Bitmap, val delay: Int) {

    override fun toString(): String {
        return "GifFrame[delay:$delay, size:${bitmap.width}x${bitmap.height}]"
    }

}
