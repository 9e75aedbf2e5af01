/*
 * Jackson binds a suggest ad from snake_case JSON keys into these fields; unknown keys are ignored
 * and missing ones keep 0, null or false.
 */
package com.norbemex.sdk.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.norbemex.sdk.db.SuggestAdInfo

@JsonIgnoreProperties(ignoreUnknown = true)
class SuggestAd {
    @JsonProperty("id") var id: Long = 0
    @JsonProperty("click_url") var clickUrl: String? = null
    @JsonProperty("imp_url") var impUrl: String? = null
    @JsonProperty("icon_url") var iconUrl: String? = null
    @JsonProperty("bundle_id") var bundleId: String? = null
    @JsonProperty("show_keyword") var showKeyword: String? = null
    @JsonProperty("input_keyword") var inputKeyword: String? = null
    @JsonProperty("is_ad") var isAd: Boolean = false

    /**
     * Copies every field, in declaration order, into a SuggestAdInfo from the db package.
     */
    fun toSuggestAdInfo() = SuggestAdInfo(id, clickUrl, impUrl, iconUrl, bundleId, showKeyword, inputKeyword, isAd)
}
