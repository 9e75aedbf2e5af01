/*
 * Holds account and ad-network settings and converts them to and from a JSON object with
 * snake_case keys. toJson writes ten fields, and keywordDictionaryUrl and keywordDictionaryEpoch
 * are not among them. A toJson/fromJson round trip therefore resets those two to their defaults.
 * Both conversions log failures and return null.
 */
package com.norbemex.sdk.model

import android.text.TextUtils
import com.norbemex.sdk.util.Logger
import org.json.JSONObject

class AdUserInfo {
    var symbol = ""
    var token = ""
    var adRetentionDay = 0
    var countPerRetargetAd = 0
    var countPerStartupAd = 0
    var adMobId = ""
        private set
    var adMobUnitId = ""
        private set
    var moPubId = ""
    private set
    var moPubUnitId = ""
        private set
    var isDebug = false
    var keywordDictionaryUrl = ""
    var keywordDictionaryEpoch: Long = 0

    /**
     * Valid only when both symbol and token are non-empty; the numeric and ad-network fields play
     * no part.
     */
    val isValid: Boolean
        get() = !TextUtils.isEmpty(symbol) && !TextUtils.isEmpty(token)

    /**
     * The AdMob and MoPub fields have private setters, so code outside the class sets each pair
     * together through these methods.
     */
    fun setAdMob(adMobId: String, adMobUnitId: String) {
        this.adMobId = adMobId
        this.adMobUnitId = adMobUnitId
    }

    fun setMoPub(moPubId: String, moPubUnitId: String) {
        this.moPubId = moPubId
        this.moPubUnitId = moPubUnitId
    }

    fun toJson(): String? {
        try {
            JSONObject().apply {
                put("symbol", symbol)
                put("token", token)
                put("ad_retention_day", adRetentionDay)
                put("count_per_retarget_ad", countPerRetargetAd)
                put("count_per_startup_ad", countPerStartupAd)
                put("ad_mob_id", adMobId)
                put("ad_mob_unit_id", adMobUnitId)
                put("mo_pub_id", moPubId)
                put("mo_pub_unit_id", moPubUnitId)
                put("is_debug", isDebug)
                // Returns from toJson itself, not only from the apply block.
                return this.toString()
            }
        } catch (e: Exception) {
            Logger.error("AdUserInfo toJson: $e", e)
            return null
        }
    }

    companion object {
        fun fromJson(json: String?): AdUserInfo? {
            try {
                JSONObject(json).apply {
                    return AdUserInfo().apply {
                        // Each key is optional, and an absent key leaves the field at its default.
                        // For example, {"token":"t"} gives an instance with an empty symbol, so
                        // isValid is false. A present key with the wrong type throws, and the
                        // whole parse returns null.
                        symbol = if (has("symbol")) getString("symbol") else symbol
                        token = if (has("token")) getString("token") else token
                        adRetentionDay = if (has("ad_retention_day")) getInt("ad_retention_day") else adRetentionDay
                        countPerRetargetAd = if (has("count_per_retarget_ad")) getInt("count_per_retarget_ad") else countPerRetargetAd
                        countPerStartupAd = if (has("count_per_startup_ad")) getInt("count_per_startup_ad") else countPerStartupAd
                        adMobId = if (has("ad_mob_id")) getString("ad_mob_id") else adMobId
                        adMobUnitId = if (has("ad_mob_unit_id")) getString("ad_mob_unit_id") else adMobUnitId
                        moPubId = if (has("mo_pub_id")) getString("mo_pub_id") else moPubId
                        moPubUnitId = if (has("mo_pub_unit_id")) getString("mo_pub_unit_id") else moPubUnitId
                        isDebug = if (has("is_debug")) getBoolean("is_debug") else isDebug
                    }
                }
            } catch (e: Exception) {
                Logger.error("AdUserInfo fromJson: $e\n$json", e)
                return null
            }
        }
    }
}
