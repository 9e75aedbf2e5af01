/*
 * Both public posts share the private post, which encrypts, sends, checks the status and decrypts
 * on a worker thread. postAsBytes passes the decrypted reply on, while postAsJson drops it and
 * reports only the error and status. trackInWebView stands apart: it creates and adds views, so it
 * belongs on the main thread.
 */
package com.norbemex.sdk.net

import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.norbemex.sdk.util.CryptUtil
import com.norbemex.sdk.util.Logger
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * POSTs the data as JSON, AES-encrypted with the given key and iv; a non-empty reply is decrypted
 * with them. Requests run on a new thread and callbacks on the main thread. code is the HTTP status,
 * or -1 when none was received.
 */
object HTTPClient {

    interface AsBytesCallback {
        fun onComplete(bytes: ByteArray?, error: Exception?, code: Int)
    }

    interface AsJsonCallback {
        fun onComplete(error: Exception?, code: Int)
    }

    fun postAsBytes(url: String, key: String?, iv: String?, data: Map<String, Any?>, callback: AsBytesCallback) {
        post(url, key, iv, data) { bytes, error, code -> callback.onComplete(bytes, error, code) }
    }

    fun postAsJson(url: String, key: String?, iv: String?, data: Map<String, Any?>, callback: AsJsonCallback) {
        post(url, key, iv, data) { _, error, code -> callback.onComplete(error, code) }
    }

    private fun post(url: String, key: String?, iv: String?, data: Map<String, Any?>,
                     callback: (ByteArray?, Exception?, Int) -> Unit) {
        Thread {
            // code stays -1 when the failure comes before a status arrives, for instance when
            // encryption yields null or the connection cannot open.
            var code = -1
            var bytes: ByteArray? = null
            var error: Exception? = null
            try {
                Logger.debug("HTTP POST: $url")
                val body = CryptUtil.encrypt(JSONObject(data).toString(), key, iv)
                    ?: throw IOException("cannot encrypt the request")
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/octet-stream")
                connection.outputStream.use { it.write(body) }
                code = connection.responseCode
                // A status of 400 or more becomes an error that still carries the status: a 500
                // reaches the callback as null bytes, an IOException and 500.
                if (code >= 400) throw IOException("HTTP $code: $url")
                val reply = connection.inputStream.use { it.readBytes() }
                connection.disconnect()
                // An empty reply is passed on undecrypted as an empty array; a non-empty reply
                // that cannot be decrypted becomes an error.
                bytes = if (reply.isEmpty()) reply else CryptUtil.decrypt(reply, key, iv)
                    ?: throw IOException("cannot decrypt the reply")
            } catch (e: Exception) {
                Logger.warn("HTTP POST failed: $url", e)
                bytes = null
                error = e
            }
            // Every outcome, success or error, is posted to the main thread, so callbacks must not
            // block it.
            Handler(Looper.getMainLooper()).post { callback(bytes, error, code) }
        }.start()
    }

    /**
     * Loads the url in an invisible WebView under root, removed again once the page has loaded.
     */
    fun trackInWebView(root: ViewGroup, url: String?) {
        if (url == null) return
        val webView = WebView(root.context)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                root.removeView(view)
            }
        }
        root.addView(webView, 0, 0)
        webView.loadUrl(url)
    }
}
