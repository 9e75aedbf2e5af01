package com.norbemex.sdk

import android.view.ViewGroup
import android.net.Uri
import com.norbemex.sdk.net.HTTPClient

/**
 * Loads the click URL, with the advertising id as "u", in a WebView under the parent.
 */
class TrackClickCallback(private val parent: ViewGroup, private val clickUrl: String?) : AdManager.GetAdvertisingIdCallback {
    override fun onComplete(isLimitEnabled: Boolean, advertisingId: String?) {
        HTTPClient.trackInWebView(parent, Uri.parse(clickUrl).buildUpon().appendQueryParameter("u", advertisingId).toString())
    }
}
