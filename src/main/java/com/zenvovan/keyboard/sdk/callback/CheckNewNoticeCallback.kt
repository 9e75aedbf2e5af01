package com.zenvovan.keyboard.sdk.callback

interface CheckNewNoticeCallback {
    /** The config was fetched; [newNoticeURL] is the notice to show when [hasNewNotice]. */
    fun onSuccess(hasNewNotice: Boolean, newNoticeURL: String)

    fun onFailure()
}
