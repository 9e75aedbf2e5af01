package com.norbemex.sdk

import com.norbemex.sdk.manipulator.WriteCallback

/**
 * Runs the setup's next step once the user info is written.
 */
class RegisterUserInfoCallback(private val onComplete: Runnable?) : WriteCallback {
    override fun onComplete() {
        onComplete?.run()
    }
}
