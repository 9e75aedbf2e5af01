package com.zenvovan.keyboard.sdk

import android.graphics.Bitmap
import com.zenvovan.keyboard.sdk.callback.CreateThemeCallback
import com.zenvovan.keyboard.sdk.model.CustomTheme
import com.zenvovan.keyboard.sdk.util.BitmapUtil

internal open class PresetThemeBitmapCallback(private val callback: CreateThemeCallback?,
        private val sdk: KeyboardSDK,
        private val thumbnail: Bitmap?,
        private val leftMargin: Int,
        private val rightMargin: Int,
        private val name: String?,
        private val type: CustomTheme.Type = CustomTheme.Type.PRESET_IMAGE): BitmapUtil.GetBitmapCallback {

    /**
     * A failed fetch ends the chain here with false and no theme; later steps never run.
     */
    override fun onGetBitmap(success: Boolean, bitmap: Bitmap?) {
        if (!success) {
            callback?.onComplete(false, null)
            return
        }

        // The thumbnail, not the fetched bitmap, is resized here; the fetched bitmap goes on to
        // PresetThemeThumbnailCallback with the margins and name.
        sdk.bitmapUtil?.adjustKeyboardBackgroundThumbnailBitmapSize(thumbnail!!, PresetThemeThumbnailCallback(callback, sdk, bitmap, leftMargin, rightMargin, name, type))
    }
}
