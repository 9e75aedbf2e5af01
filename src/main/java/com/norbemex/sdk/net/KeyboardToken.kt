package com.norbemex.sdk.net

import com.norbemex.sdk.DataManager

/**
 * The bearer token of the points server: the key stored by AdManager.initPoikey.
 */
class KeyboardToken(private val dataManager: DataManager?) {
    fun getKeyboardToken(): String? = dataManager?.poikeyInfo?.load()?.key?.takeIf { it.isNotEmpty() }
}
