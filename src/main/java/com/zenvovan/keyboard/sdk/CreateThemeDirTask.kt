/*
 * Continues theme creation once the theme's directory exists. It downloads the theme's background
 * image through Glide on a background thread and copies the file to both the theme's image path
 * and its image base path. Then it asks the database manager to make the theme current, handing on
 * the callback. A failed directory step or an exception in the background work reports
 * onComplete(false, null).
 */
package com.zenvovan.keyboard.sdk

import android.content.Context
import com.bumptech.glide.Glide
import com.zenvovan.keyboard.sdk.callback.CreateThemeCallback
import com.zenvovan.keyboard.sdk.model.CustomTheme
import com.zenvovan.keyboard.sdk.util.CustomThemeUtil
import com.zenvovan.keyboard.sdk.util.FileUtil
import com.zenvovan.keyboard.sdk.util.ThreadUtil
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutionException

internal class CreateThemeDirTask(private val context: Context?, private val theme: CustomTheme, private val sdk: KeyboardSDK, private val callback: CreateThemeCallback?): ThreadUtil.Task<Void>, CustomThemeUtil.CreateThemeDirCallback {

    // The stage after the theme's directory is made: the download runs in the background.
    override fun onCreateThemeDir(success: Boolean) {
        if (success) ThreadUtil.callInBackground(this) else callback?.onComplete(false, null)
    }

    override fun onFailure(e: Exception?) {
        callback?.onComplete(false, null)
    }

    @Throws(IOException::class, InterruptedException::class, ExecutionException::class)
    override fun call(): Void? {
        // get() blocks until the download ends. That is why this runs only through
        // ThreadUtil.callInBackground.
        val backgroundImageFile = Glide.with(context!!)
                .downloadOnly()
                .load(theme.backgroundImageUrl)
                .submit()
                .get() as File

        val imageFilePath = sdk.customThemeUtil!!.getImageFilePath(theme.id)
        // The same downloaded file is the source of both copies.
        FileUtil.copy(backgroundImageFile, File(imageFilePath))
        val imageBaseFilePath = sdk.customThemeUtil.getImageBaseFilePath(theme.id!!)
        FileUtil.copy(backgroundImageFile, File(imageBaseFilePath))

        return null
    }

    override fun onSuccess(result: Void?) {
        // Success is not reported here. The callback is passed on, and the database manager
        // reports the result.
        sdk.databaseManager!!.setCurrentCustomThemeUsingPreset(theme, callback)
    }
}
