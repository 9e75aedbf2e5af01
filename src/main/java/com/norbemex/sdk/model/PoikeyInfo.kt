package com.norbemex.sdk.model

import com.norbemex.sdk.util.Logger
import hf.b_2

class PoikeyInfo {

    var key = ""
    var deviceId = ""

    fun setPoikeyInfo(key: String, deviceId: String) {
        this.key = key
        this.deviceId = deviceId
    }

    /**
     * isPoikeyDebug is not written, so it always reads false after fromJson. Any exception is
     * logged and gives null.
     */
    fun toJson(): String? {
        try {
            b_2().apply {
                P("key", key)
                P("deviceId", deviceId)
                return this.toString()
            }
        } catch (e: Exception) {
            Logger.error("PoikeyInfo toJson: $e", e)
            return null
        }
    }

    var isPoikeyDebug: Boolean = false

    companion object {
        /**
         * A missing key leaves key or deviceId as "".
         */
        fun fromJson(json: String?): PoikeyInfo? {
            try {
                b_2(json).apply{
                    return PoikeyInfo().apply {
                        key = if (m("key")) l("key") else  key
                        deviceId = if (m("deviceId")) l("deviceId") else deviceId
                    }
                }
            } catch (e: Exception) {
                Logger.error("PoikeyInfo fromJson: $e\n$json", e)
                return null
            }
        }
    }
}
