package com.norbemex.sdk

interface AdViewListener {
    fun onAdLoaded(adNetworkName: String?, adUnitId: String?)
    fun onAdFailedToLoad(errorCode: Int)
    fun onAdLeftApplication()
    fun onAdViewHeightChanged(height: Int)
    fun showPoikeyErrorModal(error_message: String)
    fun showPoikeyGachaAnimation(modal_image_url: String, gacha_anim_image_url: String, eventId: String)
    fun showPoikeyModal(modal_image_url: String, event_id: String?)
    fun onClickSuggestWord(inputId: String?)
}
