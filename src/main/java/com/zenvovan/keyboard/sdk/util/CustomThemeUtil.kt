/*
 * Locates, creates and reads the image files of custom keyboard themes, all under
 * filesDir/custom_theme/<themeId>, and turns preset theme descriptions into CustomTheme objects.
 * Every path helper builds on customThemeDirPath, and createThemeDir makes the two folder levels
 * those paths point into. The load methods only build a path and hand it to BitmapUtil's
 * asynchronous bitmap loader, which reports back through a callback. One lazily created instance,
 * bound to the application context, is shared through sharedInstance.
 */
package com.zenvovan.keyboard.sdk.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.zenvovan.keyboard.sdk.callback.LoadImageCallback
import com.zenvovan.keyboard.sdk.model.CustomTheme
import com.zenvovan.keyboard.sdk.model.PresetCustomTheme
import java.io.File
import java.util.UUID

class CustomThemeUtil private constructor(
    private val context: Context
) {
    /**
     * Receives the outcome of createThemeDir: onSuccess of the task passes true, onFailure passes
     * false.
     */
    interface CreateThemeDirCallback {
        fun onCreateThemeDir(success: Boolean)
    }

    fun customThemeDirPath(): String = "${context.filesDir.absolutePath}/custom_theme"

    fun getCustomThemeDirPath(themeId: String): String = "${customThemeDirPath()}/${themeId}"

    /**
     * The id is string-interpolated, so a null id yields a folder named null rather than an error.
     */
    fun getThumbnailFilePath(themeId: String?) = "${customThemeDirPath()}/${themeId}/thumbnail"
    fun getImageFilePath(themeId: String?) = "${customThemeDirPath()}/${themeId}/image"
    fun getImageBaseFilePath(themeId: String) = "${customThemeDirPath()}/${themeId}/base"

    fun loadImage(customTheme: CustomTheme, callback: LoadImageCallback?) {
        this.loadImage(customTheme.id, callback)
    }

    /**
     * Prefers the base image file and falls back to the regular image file only when no base file
     * exists; the existence check runs on the calling thread.
     */
    fun loadImageBase(themeId: String, callback: (success: Boolean, image: Bitmap?) -> Unit) {
        // If BitmapUtil.sharedInstance gives null, the safe call skips loading and the callback is
        // never invoked; the same holds for the other load methods.
        val bitmapUtil = BitmapUtil.sharedInstance(context)
        val path = this.getImageBaseFilePath(themeId)
        if (File(path).exists()) {
            bitmapUtil?.loadBitmapAsync(path) { success, image ->
                callback.invoke(success, image)
            }

        } else {
            val path = this.getImageFilePath(themeId)
            bitmapUtil?.loadBitmapAsync(path) { success, image ->
                callback.invoke(success, image)
            }
        }


    }

    fun loadThumbnail(customTheme: CustomTheme, callback: LoadImageCallback?) {
        this.loadThumbnail(customTheme.id, callback)
    }

    /**
     * Same pattern as loadImageBase but with no fallback, and a null callback is allowed; success
     * and bitmap are forwarded unchanged from BitmapUtil.
     */
    fun loadImage(themeId: String?, callback: LoadImageCallback?) {
        val bitmapUtil = BitmapUtil.sharedInstance(context)
        val path = this.getImageFilePath(themeId)
        bitmapUtil?.loadBitmapAsync(path) { success, image ->
            callback?.onLoadImage(success, image)
        }
    }

    fun loadThumbnail(themeId: String?, callback: LoadImageCallback?) {
        val bitmapUtil = BitmapUtil.sharedInstance(context)
        val path = this.getThumbnailFilePath(themeId)
        bitmapUtil?.loadBitmapAsync(path) { success, image ->
            callback?.onLoadImage(success, image)
        }
    }

    fun createThemeDir(themeId: String?, callback: CreateThemeDirCallback?) {
        // Folders are made one level at a time with mkdir, so the custom_theme parent has to exist
        // before the theme folder inside it is created; this directory matches customThemeDirPath.
        ThreadUtil.callInBackground(object : ThreadUtil.Task<Void?> {
            override fun call(): Void? {
                val fileDir = File(context.filesDir, "custom_theme")
                // Existing folders are left as they are, so repeating the call for the same id
                // only re-checks them.
                if (!fileDir.exists()) {
                    fileDir.mkdir()
                    fileDir.setWritable(true)
                    fileDir.setReadable(true)
                }

                val themeDirectory = File(fileDir, themeId)
                if (!themeDirectory.exists()) {
                    themeDirectory.mkdir()
                    themeDirectory.setWritable(true)
                    themeDirectory.setReadable(true)
                }
                return null
            }

            override fun onSuccess(result: Void?) {
                callback?.onCreateThemeDir(true)
            }

            override fun onFailure(e: Exception?) {
                callback?.onCreateThemeDir(false)
            }
        })
    }

    companion object {
        @JvmStatic
        fun convertFromPreset(presetCustomTheme: PresetCustomTheme): CustomTheme {
            // Color.parseColor throws IllegalArgumentException for an unrecognised colour string,
            // so a bad preset makes this method throw instead of returning.
            val textColor = Color.parseColor(presetCustomTheme.textColor)
            val lineColor = Color.parseColor(presetCustomTheme.lineColor)
            val customTheme = CustomTheme(presetCustomTheme.key, textColor, lineColor, null, 0, 0, 0, 100, false, 0, 255)
            // The preset key serves both as the constructor's first argument and as the id, so
            // image paths for a converted preset sit under a folder named by that key.
            customTheme.id = presetCustomTheme.key
            customTheme.name = presetCustomTheme.name
            customTheme.backgroundImageUrl = presetCustomTheme.backgroundImage
            customTheme.thumbnailImageUrl = presetCustomTheme.thumbnailImage
            customTheme.typeface = presetCustomTheme.typefaceName
            customTheme.type = CustomTheme.Type.PRESET_IMAGE
            return customTheme
        }

        @JvmStatic
        fun generateId(): String {
            // A random 36-character UUID string gives a new theme a folder name that is unlikely
            // to clash with existing ones.
            return UUID.randomUUID().toString()
        }

        private var instance: CustomThemeUtil? = null

        @JvmStatic
        fun sharedInstance(context: Context?): CustomThemeUtil? {
            // Built once from the application context so a shorter-lived caller context is not
            // kept; checkNotNull throws IllegalStateException when no instance exists yet and the
            // context is null, and later calls ignore their context argument.
            if (instance == null) {
                instance = CustomThemeUtil(checkNotNull(context?.applicationContext))
            }

            return instance
        }
    }
}
