package com.norbemex.sdk.model

import android.text.TextUtils
import com.norbemex.sdk.util.Logger
import hf.b_2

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
     * Valid only when both symbol and token are non-empty.
     */
    val isValid: Boolean
        get() = !TextUtils.isEmpty(symbol) && !TextUtils.isEmpty(token)

    /**
     * The ad ids have private setters, so each pair is set together through setAdMob or setMoPub.
     */
    fun setAdMob(adMobId: String, adMobUnitId: String) {
        this.adMobId = adMobId
        this.adMobUnitId = adMobUnitId
    }

    fun setMoPub(moPubId: String, moPubUnitId: String) {
        this.moPubId = moPubId
        this.moPubUnitId = moPubUnitId
    }

    /**
     * keywordDictionaryUrl and keywordDictionaryEpoch are not written, so after a round trip
     * through fromJson they read "" and 0. Any exception is logged and gives null.
     */
    fun toJson(): String? {
        try {
            b_2().apply {
                P("symbol", symbol)
                P("token", token)
                N("ad_retention_day", adRetentionDay)
                N("count_per_retarget_ad", countPerRetargetAd)
                N("count_per_startup_ad", countPerStartupAd)
                P("ad_mob_id", adMobId)
                P("ad_mob_unit_id", adMobUnitId)
                P("mo_pub_id", moPubId)
                P("mo_pub_unit_id", moPubUnitId)
                Q("is_debug", isDebug)
                return this.toString()
            }
        } catch (e: Exception) {
            Logger.error("AdUserInfo toJson: $e", e)
            return null
        }
    }

    companion object {
        /**
         * Each field keeps its default unless the check on its key holds, so a missing key yields
         * "", 0 or false. Any exception gives null and logs the raw json.
         */
        fun fromJson(json: String?): AdUserInfo? {
            try {
                b_2(json).apply {
                    return AdUserInfo().apply {
                        symbol = if (m("symbol")) l("symbol") else symbol
                        token = if (m("token")) l("token") else token
                        adRetentionDay = if (m("ad_retention_day")) g("ad_retention_day") else adRetentionDay
                        countPerRetargetAd = if (m("count_per_retarget_ad")) g("count_per_retarget_ad") else countPerRetargetAd
                        countPerStartupAd = if (m("count_per_startup_ad")) g("count_per_startup_ad") else countPerStartupAd
                        adMobId = if (m("ad_mob_id")) l("ad_mob_id") else adMobId
                        adMobUnitId = if (m("ad_mob_unit_id")) l("ad_mob_unit_id") else adMobUnitId
                        moPubId = if (m("mo_pub_id")) l("mo_pub_id") else moPubId
                        moPubUnitId = if (m("mo_pub_unit_id")) l("mo_pub_unit_id") else moPubUnitId
                        isDebug = if (m("is_debug")) e("is_debug") else isDebug
                    }
                }
            } catch (e: Exception) {
                Logger.error("AdUserInfo fromJson: $e\n$json", e)
                return null
            }
        }
    }
}
