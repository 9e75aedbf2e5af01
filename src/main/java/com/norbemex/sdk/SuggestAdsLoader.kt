package com.norbemex.sdk

import com.norbemex.sdk.model.AdUserInfo
import com.norbemex.sdk.net.API
import com.norbemex.sdk.net.HTTPClient

/**
 * Asks the ad server for the suggest ads of the keyword ids once the advertising id is known.
 */
class SuggestAdsLoader(
    private val manager: SuggestManager,
    private val userInfo: AdUserInfo,
    private val ids: List<Long>,
    private val callback: SuggestManager.GetAdsCallback?
) : AdManager.GetAdvertisingIdCallback {
    override fun onComplete(isLimitEnabled: Boolean, advertisingId: String?) {
        val data = hashMapOf<String, Any?>(
            "s" to userInfo.symbol,
            "t" to userInfo.token,
            "ks" to ids,
            "v" to manager.getVersionName(),
            "u" to advertisingId
        )
        HTTPClient.postAsBytes(API.SUGGEST.getURL(manager.context), manager.key, manager.iv, data,
            SuggestAdsResponseCallback(callback))
    }
}
