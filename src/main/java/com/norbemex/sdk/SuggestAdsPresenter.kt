/*
 * Passes the suggest ads to the view as an array, and skips the call when the list is empty.
 */
package com.norbemex.sdk

import com.norbemex.sdk.model.SuggestAd

class SuggestAdsPresenter(private val listOfSuggestAd: List<SuggestAd>, private val view: AdView) {
    fun present() {
        // present suggest ads
        if (listOfSuggestAd.size > 0) {
            view.showSuggestAds(listOfSuggestAd.toTypedArray<SuggestAd>())
        }
    }
}
