/*
 * Requests the preset theme genres with only the user and version fields and passes the reply on
 * as JSON text.
 */
package com.norbemex.sdk.downloader

import android.content.Context
import com.norbemex.sdk.DataManager
import com.norbemex.sdk.net.API

class PresetCustomThemesDownloader(context: Context, dataManager: DataManager?) : BaseDownloader(context, dataManager) {

    interface GetPresetCustomThemeCallback {
        fun onComplete(success: Boolean, result: String?)
    }

    /**
     * Hands over the preset theme genres as JSON text.
     */
    fun download(callback: GetPresetCustomThemeCallback) {
        // success only mirrors whether post produced text; the text's content is not checked.
        post(API.PRESET_CUSTOM_THEME.getURL(context), emptyMap(), { it.toJson() }) { json ->
            callback.onComplete(json != null, json)
        }
    }
}
