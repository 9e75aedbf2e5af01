package com.norbemex.sdk.net

import android.content.Context
import com.norbemex.sdk.DataManager

/**
 * Each path begins with "/" because getURL appends it directly to a host with no trailing slash.
 * Without the slash, the path would run into the host name.
 */
enum class API(private val path: String) {
    GET_AD("/api/v3/ads"),
    DOWNLOAD_DICTIONARY("/api/v2/keywords"),
    SETTING("/api/v2/config"),
    SUGGEST("/api/v3/suggest_ad"),
    SUGGEST_DICTIONARY("/api/suggest_keywords"),
    LOG_SHOW_KEYBOARD("/api/v2/idfv_log"),
    ANIMATION("/api/animation"),
    PRESET_CUSTOM_THEME("/api/custom_theme"),
    ACTION("/api/v3/action_log");

    companion object {
        private const val PRODUCTION_URL = "https://api.sdk-service.example"
        private const val STAGING_URL = "https://staging.sdk-service.example"

        /** When set, used instead of both hosts above (e.g. a local test server). */
        @JvmStatic
        var baseURL: String? = null
    }

    fun getURL(context: Context): String {
        val manager = DataManager.getInstance(context)
        val user = manager.adUserInfo.load()

        // Only a stored, non-debug user goes to production; everything else uses staging
        val prefix = baseURL ?: if (user?.isDebug == false) {
            PRODUCTION_URL
        } else {
            STAGING_URL
        }
        return prefix + path
    }
}
