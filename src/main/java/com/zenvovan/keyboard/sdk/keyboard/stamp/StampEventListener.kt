package com.zenvovan.keyboard.sdk.keyboard.stamp

interface StampEventListener {
    fun onClickStamp(stamp: Stamp?)
    fun onClickAd(ad: StampAd?)
    fun onClickLaunch()

    /** The package of the editor the keyboard is typing into. */
    val packageName: String?
}
