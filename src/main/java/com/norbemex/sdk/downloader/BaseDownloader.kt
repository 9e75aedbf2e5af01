package com.norbemex.sdk.downloader

import android.content.Context
import com.norbemex.sdk.DataManager
import com.norbemex.sdk.net.HTTPClient
import com.norbemex.sdk.util.Logger
import org.msgpack.core.MessagePack
import org.msgpack.value.Value

abstract class BaseDownloader(protected val context: Context, protected val dataManager: DataManager?) {

    interface CompleteCallback {
        fun onComplete(success: Boolean)
    }

    private var versionName: String? = null
    private var key: String? = null
    private var iv: String? = null

    fun setVersionName(versionName: String) {
        this.versionName = versionName
    }

    fun setKeys(key: String?, iv: String?) {
        this.key = key
        this.iv = iv
    }

    /**
     * POSTs the stored user's symbol and token, the version and params to url, and hands over the
     * reply's MessagePack value made into T by parse; null without valid user info, on an error, or
     * for an empty or unreadable reply.
     */
    protected fun <T> post(url: String, params: Map<String, Any?>, parse: (Value) -> T, callback: (T?) -> Unit) {
        val userInfo = dataManager?.adUserInfo?.load()
        if (userInfo == null || !userInfo.isValid) {
            callback(null)
            return
        }
        val data = HashMap(params)
        data["s"] = userInfo.symbol
        data["t"] = userInfo.token
        data["v"] = versionName
        HTTPClient.postAsBytes(url, key, iv, data, object : HTTPClient.AsBytesCallback {
            override fun onComplete(bytes: ByteArray?, error: Exception?, code: Int) {
                val result = try {
                    if (error != null || bytes == null || bytes.isEmpty()) null
                    else MessagePack.newDefaultUnpacker(bytes).use { parse(it.unpackValue()) }
                } catch (e: Exception) {
                    Logger.warn("Unreadable reply: $url", e)
                    null
                }
                callback(result)
            }
        })
    }

    /**
     * The reply's array of maps, each with its keys as strings (e.g. "k" the id, "v" the value).
     */
    protected fun items(value: Value): List<Map<String, Value>> =
        value.asArrayValue().map { item ->
            item.asMapValue().map().entries.associate { it.key.asStringValue().asString() to it.value }
        }
}
