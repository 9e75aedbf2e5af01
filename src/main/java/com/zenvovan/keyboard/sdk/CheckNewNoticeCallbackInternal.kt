/*
 * Bridges the config request to a CheckNewNoticeCallback: on success it reads the SDK's notice
 * flag and URL at that moment, and on failure it forwards the failure; a null callback ignores
 * both.
 */
package com.zenvovan.keyboard.sdk

import com.zenvovan.keyboard.sdk.callback.CheckNewNoticeCallback
import com.zenvovan.keyboard.sdk.callback.GetConfigCallback

/** Reports the notice stored by the config request. */
internal class CheckNewNoticeCallbackInternal(
    private val callback: CheckNewNoticeCallback?, private val sdk: KeyboardSDK) : GetConfigCallback {

    override fun onSuccess() {
        callback?.onSuccess(sdk.hasNewNotice(), sdk.getNewNoticeURL())
    }

    override fun onFailure() {
        callback?.onFailure()
    }
}
