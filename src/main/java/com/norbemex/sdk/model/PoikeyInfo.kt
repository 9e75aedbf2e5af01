/*
 * Holds a key and a device id and converts them to and from a two-field JSON object, logging any
 * failure and returning null. isPoikeyDebug is neither written by toJson nor read by fromJson, so
 * it is false after parsing.
 */
package com.norbemex.sdk.model

import com.norbemex.sdk.util.Logger
import org.json.JSONObject

class PoikeyInfo {

    var key = ""
    var deviceId = ""

    fun setPoikeyInfo(key: String, deviceId: String) {
        this.key = key
        this.deviceId = deviceId
    }

    fun toJson(): String? {
        try {
            JSONObject().apply {
                put("key", key)
                put("deviceId", deviceId)
                return this.toString()
            }
        } catch (e: Exception) {
            Logger.error("PoikeyInfo toJson: $e", e)
            return null
        }
    }

    var isPoikeyDebug: Boolean = false

    companion object {
        fun fromJson(json: String?): PoikeyInfo? {
            try {
                JSONObject(json).apply{
                    return PoikeyInfo().apply {
                        // An absent key leaves that field empty instead of failing the parse.
                        key = if (has("key")) getString("key") else  key
                        deviceId = if (has("deviceId")) getString("deviceId") else deviceId
                    }
                }
            } catch (e: Exception) {
                Logger.error("PoikeyInfo fromJson: $e\n$json", e)
                return null
            }
        }
    }
}
