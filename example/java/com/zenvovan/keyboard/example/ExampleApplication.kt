package com.zenvovan.keyboard.example

import com.zenvovan.keyboard.sdk.ApiClient
import com.zenvovan.keyboard.sdk.InitializeParameter
import com.zenvovan.keyboard.sdk.KeyboardApplication
import com.zenvovan.keyboard.sdk.KeyboardSDK
import stub.server.StubServer

/**
 * The host app: starts the stand-in server once, points the SDK's servers at it and initializes the
 * SDK for its launcher and its keyboard.
 */
open class ExampleApplication : KeyboardApplication() {

    override fun onCreate() {
        super.onCreate()
        if (server == null) server = StubServer(KEY, IV).start()
        ApiClient.baseURL = baseUrl
        com.zenvovan.keyboard.sdk.keyboard.stamp.ApiClient.adBaseURL = "$baseUrl/stamp-ads"
        com.norbemex.sdk.net.API.baseURL = baseUrl
        com.norbemex.sdk.net.PoikeyHTTPClient.baseURL = "$baseUrl/poikey/api"
        val pages = "$baseUrl/sdk/pages/"
        KeyboardSDK.sharedInstance(this)!!.initialize(InitializeParameter(
            SYMBOL, TOKEN, listOf(KEY, IV), HASH,
            termOfUseURL = pages + "terms.html", privacyPolicyURL = pages + "privacy.html",
            isStampSendEnabled = true, isStampSaveEnabled = true
        )) { it.actionLog("example_first_launch") }
    }

    companion object {
        const val SYMBOL = "example_symbol"
        const val TOKEN = "example_token"
        /** The AES key and iv (16 bytes each) the SDK and the stand-in server share. */
        const val KEY = "0123456789abcdef"
        const val IV = "fedcba9876543210"
        const val HASH = "example_hash"

        var server: StubServer? = null

        val baseUrl: String get() = server!!.baseUrl
    }
}
