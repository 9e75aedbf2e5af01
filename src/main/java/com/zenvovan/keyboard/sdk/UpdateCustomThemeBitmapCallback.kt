/*
 * Receives the fetched bitmap for a theme update. On failure it reports onComplete(false, null).
 * On success it has the bitmap resized as a keyboard background thumbnail and passes it, with the
 * theme, to UpdateCustomThemeThumbnailCallback.
 */
package com.zenvovan.keyboard.sdk

import android.graphics.Bitmap
import com.zenvovan.keyboard.sdk.callback.UpdateThemeCallback
import com.zenvovan.keyboard.sdk.model.CustomTheme
import com.zenvovan.keyboard.sdk.util.BitmapUtil

internal class UpdateCustomThemeBitmapCallback(private val callback: UpdateThemeCallback?,
        private val sdk: KeyboardSDK,
        private val theme: CustomTheme): BitmapUtil.GetBitmapCallback {

    override fun onGetBitmap(success: Boolean, bitmap: Bitmap?) {
        if (!success) {
            callback?.onComplete(false, null)
            return
        }

        // If bitmapUtil is null, nothing runs and the callback is never called.
        sdk.bitmapUtil?.adjustKeyboardBackgroundThumbnailBitmapSize(bitmap!!, UpdateCustomThemeThumbnailCallback(callback, sdk, bitmap, theme))
    }

}
