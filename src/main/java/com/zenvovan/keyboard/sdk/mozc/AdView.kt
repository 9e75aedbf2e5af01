/*
 * Wraps the base ad view so that two listeners, an internal one and an external one, both receive
 * its callbacks. Each constructor ends at the three-argument super constructor, then the init
 * block registers one forwarding listener directly with the superclass. The overridden
 * setAdViewListener stores the caller's listener instead of replacing that forwarder, so the
 * forwarder stays the only listener the superclass holds. The forwarder notifies the internal
 * listener first and then the external one, except for suggest-word clicks, which go external
 * first.
 */
package com.zenvovan.keyboard.sdk.mozc

import android.content.Context
import android.util.AttributeSet
import com.norbemex.sdk.AdViewListener

class AdView : com.norbemex.sdk.AdView {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Listener set through the public setAdViewListener override; null means no external
     * notification.
     */
    private var externalListener: AdViewListener? = null
    /**
     * Listener set through setInternalAdViewListener; it is kept apart so that an external caller
     * cannot overwrite it.
     */
    private var internalListener: AdViewListener? = null

    init {
        // Calls the superclass method directly, because the override in this class would only
        // store the forwarder in externalListener.
        super.setAdViewListener(object : AdViewListener {
            override fun onAdLoaded(adNetworkName: String?, adUnitId: String?) {
                internalListener?.onAdLoaded(adNetworkName, adUnitId)
                externalListener?.onAdLoaded(adNetworkName, adUnitId)
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                internalListener?.onAdFailedToLoad(errorCode)
                externalListener?.onAdFailedToLoad(errorCode)
            }

            override fun onAdLeftApplication() {
                internalListener?.onAdLeftApplication()
                externalListener?.onAdLeftApplication()
            }
            override fun onAdViewHeightChanged(height: Int){
                internalListener?.onAdViewHeightChanged(height)
                externalListener?.onAdViewHeightChanged(height)
            }
            override fun showPoikeyErrorModal(error_message: String) {
                internalListener?.showPoikeyErrorModal(error_message)
                externalListener?.showPoikeyErrorModal(error_message)
            }
            override fun showPoikeyGachaAnimation(modal_image_url: String, gacha_anim_image_url: String, eventId: String) {
                internalListener?.showPoikeyGachaAnimation(modal_image_url, gacha_anim_image_url, eventId)
                externalListener?.showPoikeyGachaAnimation(modal_image_url, gacha_anim_image_url, eventId)
            }
            override fun showPoikeyModal(modal_image_url: String, event_id: String?) {
                internalListener?.showPoikeyModal(modal_image_url, event_id)
                externalListener?.showPoikeyModal(modal_image_url, event_id)
            }
            // The order is reversed here: the external listener is notified before the internal
            // one.
            override fun onClickSuggestWord(inputId: String?) {
                externalListener?.onClickSuggestWord(inputId)
                internalListener?.onClickSuggestWord(inputId)
            }
        })
    }

    /**
     * Does not reach the superclass, so the forwarder registered in init stays in place and this
     * listener receives calls through it.
     */
    override fun setAdViewListener(listener: AdViewListener?) {
        externalListener = listener
    }

    fun setInternalAdViewListener(listener: AdViewListener?) {
        internalListener = listener
    }
}
