package com.zenvovan.keyboard.example

import android.util.Log
import android.view.View
import com.norbemex.sdk.AdViewListener
import com.zenvovan.keyboard.sdk.KeyboardBaseService
import com.zenvovan.keyboard.sdk.KeyboardSDK
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.mozc.AdView

/** The host app's keyboard: the SDK's input method service, logging what its ad view reports. */
class ExampleKeyboardService : KeyboardBaseService() {

    override fun onCreate() {
        super.onCreate()
        KeyboardSDK.sharedInstance(this)!!.setupInService()
    }

    override fun onCreateInputView(): View = super.onCreateInputView().apply {
        findViewById<AdView>(R.id.ad_view).setAdViewListener(object : AdViewListener {
            override fun onAdLoaded(adNetworkName: String?, adUnitId: String?) = log("onAdLoaded $adNetworkName / $adUnitId")
            override fun onAdFailedToLoad(errorCode: Int) = log("onAdFailedToLoad $errorCode")
            override fun onAdLeftApplication() = log("onAdLeftApplication")
            override fun onAdViewHeightChanged(height: Int) = log("onAdViewHeightChanged $height")
            override fun showPoikeyErrorModal(error_message: String) = log("showPoikeyErrorModal $error_message")
            override fun showPoikeyGachaAnimation(modal_image_url: String, gacha_anim_image_url: String, eventId: String) =
                log("showPoikeyGachaAnimation $modal_image_url $gacha_anim_image_url $eventId")
            override fun showPoikeyModal(modal_image_url: String, event_id: String?) = log("showPoikeyModal $modal_image_url $event_id")
            override fun onClickSuggestWord(inputId: String?) = log("onClickSuggestWord $inputId")
        })
    }

    private fun log(message: String) {
        Log.i(TAG, message)
    }

    companion object {
        const val TAG = "ExampleKeyboard"
    }
}
