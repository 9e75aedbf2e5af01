package com.zenvovan.keyboard.sdk

/** Run once, on the first initialize after installation. */
fun interface InitializeTransaction {
    fun init(sdk: KeyboardSDK)
}
