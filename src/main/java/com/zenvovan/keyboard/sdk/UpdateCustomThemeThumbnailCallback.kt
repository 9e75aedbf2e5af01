/*
 * Receives the thumbnail made for a custom theme. On failure it reports onComplete(false, null) at
 * once; otherwise it passes the full image, the bitmap and the theme to
 * KeyboardSDK.updateCustomThemeImages together with the caller's callback.
 */
package com.zenvovan.keyboard.sdk

import android.graphics.Bitmap
import com.zenvovan.keyboard.sdk.callback.UpdateThemeCallback
import com.zenvovan.keyboard.sdk.model.CustomTheme
import com.zenvovan.keyboard.sdk.util.BitmapUtil

internal class UpdateCustomThemeThumbnailCallback(
    private val callback: UpdateThemeCallback?,
    private val sdk: KeyboardSDK,
    private val image: Bitmap,
    private val theme: CustomTheme
) : BitmapUtil.GetBitmapCallback {
    override fun onGetBitmap(success: Boolean, bitmap: Bitmap?) {
        if (!success) {
            callback?.onComplete(false, null)
            return
        }
        sdk.updateCustomThemeImages(image, bitmap, theme, callback)
    }
}
