/*
 * The base class runs once the theme directory exists. It answers false at once when the directory
 * step fails; otherwise it writes the images and stores the theme in the background, then answers
 * true with the theme, or false. The two subclasses only fix what the base receives: one passes no
 * thumbnail or base image, and the other builds the theme from its colours and passes a thumbnail
 * but no base image.
 */
package com.zenvovan.keyboard.sdk

import android.graphics.Bitmap
import com.zenvovan.keyboard.sdk.callback.CreateThemeCallback
import com.zenvovan.keyboard.sdk.model.CustomTheme
import com.zenvovan.keyboard.sdk.util.CustomThemeUtil
import com.zenvovan.keyboard.sdk.util.ThreadUtil
import java.io.FileOutputStream

/**
 * Directory stage of KeyboardSDK.addCustomThemeInternal*: off the main thread, writes the images
 * given into the theme's directory (image, thumbnail, base) and stores the theme; then answers.
 */
internal open class AddCustomThemeInternalCallback(
    private val callback: CreateThemeCallback?,
    private val sdk: KeyboardSDK,
    private val theme: CustomTheme,
    private val keyboardBackgroundImage: Bitmap,
    private val thumbnailImage: Bitmap?,
    private val baseImage: Bitmap?
) : CustomThemeUtil.CreateThemeDirCallback {
    override fun onCreateThemeDir(success: Boolean) {
        if (!success) {
            callback?.onComplete(false, null)
            return
        }
        ThreadUtil.callInBackground(object : ThreadUtil.Task<Void> {
            override fun call(): Void? {
                // customThemeUtil must be set, or this throws inside the background task.
                val customThemeUtil = sdk.customThemeUtil!!
                // The background image is always written; the thumbnail and base image are written
                // only when given.
                writePng(keyboardBackgroundImage, customThemeUtil.getImageFilePath(theme.id))
                thumbnailImage?.let { writePng(it, customThemeUtil.getThumbnailFilePath(theme.id)) }
                // The base image path needs a non-null theme id, and a null id throws.
                baseImage?.let { writePng(it, customThemeUtil.getImageBaseFilePath(theme.id!!)) }
                // Without a databaseManager the files are written but the theme is not stored.
                sdk.databaseManager?.addCustomTheme(theme)
                return null
            }

            override fun onSuccess(result: Void?) {
                callback?.onComplete(true, theme)
            }

            override fun onFailure(e: Exception?) {
                callback?.onComplete(false, null)
            }
        })
    }

    private fun writePng(bitmap: Bitmap, path: String) {
        FileOutputStream(path).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

internal class AddCustomThemeInternalWithoutThumbNailCallback(callback: CreateThemeCallback?, sdk: KeyboardSDK, theme: CustomTheme, keyboardBackgroundImage: Bitmap) :
    AddCustomThemeInternalCallback(callback, sdk, theme, keyboardBackgroundImage, null, null)

internal class AddCustomThemeInternalWithColorsCallback(
    callback: CreateThemeCallback?,
    sdk: KeyboardSDK,
    id: String,
    keyboardBackgroundImage: Bitmap,
    thumbnailImage: Bitmap,
    lineColor: Int,
    keyTextColor: Int,
    name: String?,
    type: CustomTheme.Type
) : AddCustomThemeInternalCallback(
    callback,
    sdk,
    CustomTheme(id, keyTextColor, lineColor, null, 0, 0, 0, 100, false, 0, 255).also {
        /**
         * Name and type are set on the new theme before it reaches the base class.
         */
        it.name = name
        it.type = type
    },
    keyboardBackgroundImage,
    thumbnailImage,
    null
)
