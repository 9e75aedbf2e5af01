/*
 * Jackson-mapped ad description in which unknown JSON properties are ignored and every absent
 * property stays null. The derived flags classify the ad by which fields are set and by the type
 * string.
 */
package com.norbemex.sdk.model

import android.text.TextUtils
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
class OmegaAd {
    /**
     * isCpc and isNoAd stay private and are read through the same-named functions, which return
     * null when the property was absent.
     */
    @JsonProperty("is_cpc") private val isCpc: Boolean? = null
    @JsonProperty("is_no_ad") private val isNoAd: Boolean? = null
    @JsonProperty("desc") val body: String? = null
    @JsonProperty("icon_url") val iconURL: String? = null
    @JsonProperty("click_url") val clickURL: String? = null
    @JsonProperty("banner_url") val bannerURL: String? = null
    @JsonProperty("imp_urls") val impressionURLs: List<String>? = null
    @JsonProperty("type") private val type: String? = null
    @JsonProperty("title") val title: String? = null
    @JsonProperty("retargeting") val retargeting: Boolean? = null
    @JsonProperty("html") val html: String? = null
    @JsonProperty("value") val value: String? = null


    /**
     * True when iconURL is null or empty, whatever bannerURL or type hold.
     */
    val isTextAd: Boolean
        get() = TextUtils.isEmpty(iconURL)

    val isBannerAd: Boolean
        get() = !TextUtils.isEmpty(bannerURL)

    val isSdkAd: Boolean
        get() = "sdk" == type

    val isJsAd: Boolean
        get() = "html" == type
    fun isCpc(): Boolean? {
        return isCpc
    }
    fun isNoAd(): Boolean? {
        return isNoAd
    }

}
