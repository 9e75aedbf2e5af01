package com.norbemex.sdk

import com.norbemex.sdk.downloader.PresetCustomThemesDownloader

class PresetCustomThemeCallbackAdapter(private val callback: AdManager.GetPresetCustomThemeCallback) :
    PresetCustomThemesDownloader.GetPresetCustomThemeCallback {
    override fun onComplete(success: Boolean, result: String?) {
        callback.onComplete(success, result)
    }
}
