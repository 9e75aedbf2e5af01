/*
 * Handles the result of one ad request for an AdView. Every outcome unlocks the view's request
 * limit. Empty and failure both pass null, and failure also reports the code to the listener.
 * Success unlocks the limit for the ad's type, notifies the listener and hands the ad to the view.
 */
package com.norbemex.sdk

import com.norbemex.sdk.model.AdUserInfo
import com.norbemex.sdk.model.OmegaAd

class OmegaAdCallback(
    private val fromRetargeting: Boolean,
    private val view: AdView,
    private val keywordIds: List<Long>,
    private val adView: AdView,
    private val userInfo: AdUserInfo,
) :
    OmegaAdManager.GetOmegaAdCallback {

    override fun onEmpty() {
        adView.unlockApiLimit(null)
    }

    override fun onFailure(code: Int) {
        adView.unlockApiLimit(null)
        if (adView.adViewListener != null) adView.adViewListener?.onAdFailedToLoad(code)
    }

    override fun onSuccess(omegaAd: OmegaAd) {
        // Checks run in this order, so an ad flagged both JS and banner counts as JAVA_SCRIPT, and
        // one with no flag counts as ICON_TEXT.
        val type = when {
            omegaAd.isJsAd -> AdType.JAVA_SCRIPT
            omegaAd.isSdkAd -> AdType.SDK
            omegaAd.isBannerAd -> AdType.BANNER
            omegaAd.isTextAd -> AdType.TEXT
            else -> AdType.ICON_TEXT
        }

        // Keyword ids are stored only for CPC ads not from retargeting; a null isCpc counts as
        // false.
        if (omegaAd.isCpc() == true && !fromRetargeting) {
            view.dataManager?.stockKeywords?.insert(keywordIds)
            view.dataManager?.stockKeywords?.writeAsync()
        }

        when (type) {
            AdType.TEXT -> adView.unlockApiLimit(AdView.AdRequestLimitType.TEXT)
            AdType.BANNER -> adView.unlockApiLimit(AdView.AdRequestLimitType.BANNER)
            AdType.ICON_TEXT -> adView.unlockApiLimit(AdView.AdRequestLimitType.ICON_TEXT)
            AdType.JAVA_SCRIPT -> adView.unlockApiLimit(AdView.AdRequestLimitType.JAVA_SCRIPT)
            AdType.SDK -> adView.unlockApiLimit(AdView.AdRequestLimitType.SDK)
            else -> {}
        }

        if (adView.adViewListener != null) adView.adViewListener?.onAdLoaded(
            omegaAd.title,
            omegaAd.body
        )
        adView.setOmegaAd(omegaAd, type, userInfo)
    }

}
