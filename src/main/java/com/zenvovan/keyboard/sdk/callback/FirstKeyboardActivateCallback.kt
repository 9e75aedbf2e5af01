package com.zenvovan.keyboard.sdk.callback

interface FirstKeyboardActivateCallback {
    /** The server gave [point] points for the first activation. */
    fun onSuccess(point: Int)

    fun onNotActivated()

    fun onNotLogin()

    fun onAlreadyDone()

    fun onFailure()
}
