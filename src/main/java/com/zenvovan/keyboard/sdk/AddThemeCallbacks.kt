/*
 * Stages whose code checks the success flag answer (false, null) as soon as a bitmap step fails,
 * while the margin stage hands the flag on to a PresetThemeBitmapCallback. The preset variants
 * differ from their custom parents only in fixing the type to PRESET_IMAGE. Colour and base-image
 * stages make the thumbnail through withThumbnail. The stage without a thumbnail goes straight to
 * addCustomThemeInternalWithoutThumbNail.
 */
package com.zenvovan.keyboard.sdk

import android.graphics.Bitmap
import android.graphics.Color
import com.zenvovan.keyboard.sdk.callback.CreateThemeCallback
import com.zenvovan.keyboard.sdk.model.CustomTheme
import com.zenvovan.keyboard.sdk.util.BitmapUtil
import com.zenvovan.keyboard.sdk.util.CustomThemeUtil

// The bitmap stages of KeyboardSDK's add* calls: each gets the sized keyboard background, makes the
// thumbnail and hands both on to KeyboardSDK.addCustomThemeInternal*. A failed stage answers false.

/** Given margins: the background is also the thumbnail's source. */
internal open class AddCustomThemeWithMarginsCallback(
    private val callback: CreateThemeCallback?,
    private val sdk: KeyboardSDK,
    private val leftMargin: Int,
    private val rightMargin: Int,
    private val name: String?,
    private val type: CustomTheme.Type = CustomTheme.Type.CUSTOM
) : BitmapUtil.GetBitmapCallback {
    override fun onGetBitmap(success: Boolean, bitmap: Bitmap?) {
        // The received background goes in twice, as the new callback's stored source and as the
        // bitmap handed to it, together with the same success flag.
        PresetThemeBitmapCallback(callback, sdk, bitmap, leftMargin, rightMargin, name, type).onGetBitmap(success, bitmap)
    }
}

/**
 * Same as its parent, with type PRESET_IMAGE.
 */
internal class AddPresetThemeWithMarginsCallback(callback: CreateThemeCallback?, sdk: KeyboardSDK, leftMargin: Int, rightMargin: Int, name: String?) :
    AddCustomThemeWithMarginsCallback(callback, sdk, leftMargin, rightMargin, name, CustomTheme.Type.PRESET_IMAGE)

/** Given margins and the thumbnail's source. */
internal class AddCustomThemeWithThumbnailSourceCallback(callback: CreateThemeCallback?, sdk: KeyboardSDK, thumbnail: Bitmap?, leftMargin: Int, rightMargin: Int, name: String?) :
    PresetThemeBitmapCallback(callback, sdk, thumbnail, leftMargin, rightMargin, name, CustomTheme.Type.CUSTOM)

/** Thumbnail stage of the calls given margins: a new theme whose base image is the background. */
internal class PresetThemeThumbnailCallback(
    private val callback: CreateThemeCallback?,
    private val sdk: KeyboardSDK,
    private val background: Bitmap?,
    private val leftMargin: Int,
    private val rightMargin: Int,
    private val name: String?,
    private val type: CustomTheme.Type
) : BitmapUtil.GetBitmapCallback {
    override fun onGetBitmap(success: Boolean, bitmap: Bitmap?) {
        if (!success) {
            callback?.onComplete(false, null)
            return
        }
        // The id comes from CustomThemeUtil.generateId. By the argument order of
        // AddCustomThemeInternalWithColorsCallback, the key text is black and the lines are gray.
        val theme = CustomTheme(CustomThemeUtil.generateId(), Color.BLACK, Color.GRAY, null, 0, 0, 0, 100, false, 0, 255)
        theme.name = name
        theme.type = type
        theme.leftMargin = leftMargin
        theme.rightMargin = rightMargin
        // The background serves as both the keyboard image and the base image, and the new bitmap
        // serves as the thumbnail; a null background or thumbnail after success throws.
        sdk.addCustomThemeInternal(background!!, bitmap!!, background, theme, callback)
    }
}

/** Given colours; a theme has no colour of its own for the system keys' text. */
internal open class AddCustomThemeWithColorsCallback(
    private val callback: CreateThemeCallback?,
    private val sdk: KeyboardSDK,
    private val lineColor: Int,
    private val keyTextColor: Int,
    systemKeyTextColor: Int,
    private val name: String?,
    private val type: CustomTheme.Type = CustomTheme.Type.CUSTOM
) : BitmapUtil.GetBitmapCallback {
    override fun onGetBitmap(success: Boolean, bitmap: Bitmap?) {
        // The theme is not built here; only the colours, name and type travel on.
        withThumbnail(callback, sdk, success, bitmap) { thumbnail ->
            sdk.addCustomThemeInternal(bitmap!!, thumbnail, lineColor, keyTextColor, name, type, callback)
        }
    }
}

internal class AddPresetThemeWithColorsCallback(callback: CreateThemeCallback?, sdk: KeyboardSDK, lineColor: Int, keyTextColor: Int, systemKeyTextColor: Int, name: String?) :
    AddCustomThemeWithColorsCallback(callback, sdk, lineColor, keyTextColor, systemKeyTextColor, name, CustomTheme.Type.PRESET_IMAGE)

/** Given the theme: [baseImage], the unedited background, is kept to edit the theme again. */
internal class AddCustomThemeWithBaseImageCallback(
    private val callback: CreateThemeCallback?,
    private val sdk: KeyboardSDK,
    private val baseImage: Bitmap?,
    private val theme: CustomTheme
) : BitmapUtil.GetBitmapCallback {
    override fun onGetBitmap(success: Boolean, bitmap: Bitmap?) {
        // baseImage must be non-null once the bitmap step succeeds, or this throws.
        withThumbnail(callback, sdk, success, bitmap) { thumbnail ->
            sdk.addCustomThemeInternal(bitmap!!, thumbnail, baseImage!!, theme, callback)
        }
    }
}

internal class AddCustomThemeWithoutThumbNailCallback(
    private val callback: CreateThemeCallback?,
    private val sdk: KeyboardSDK,
    private val theme: CustomTheme
) : BitmapUtil.GetBitmapCallback {
    override fun onGetBitmap(success: Boolean, bitmap: Bitmap?) {
        if (!success) {
            callback?.onComplete(false, null)
            return
        }
        // No thumbnail is made; only the background goes on with the given theme.
        sdk.addCustomThemeInternalWithoutThumbNail(bitmap!!, theme, callback)
    }
}

/**
 * Answers false on a failed step; otherwise it sizes the background into a thumbnail and calls
 * next only if that also succeeds, else it answers false.
 */
private fun withThumbnail(callback: CreateThemeCallback?, sdk: KeyboardSDK, success: Boolean, background: Bitmap?, next: (Bitmap) -> Unit) {
    if (!success) {
        callback?.onComplete(false, null)
        return
    }
    sdk.bitmapUtil?.adjustKeyboardBackgroundThumbnailBitmapSize(background!!, object : BitmapUtil.GetBitmapCallback {
        override fun onGetBitmap(success: Boolean, bitmap: Bitmap?) {
            if (success) next(bitmap!!) else callback?.onComplete(false, null)
        }
    })
}
