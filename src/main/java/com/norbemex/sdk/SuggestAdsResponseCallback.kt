/*
 * Turns the byte body of a suggest-ads response into a call on GetAdsCallback. A passed-in
 * exception goes straight to onFailure, and a null or zero-length body goes to onEmpty. Any other
 * body is read as one MessagePack value, rewritten as JSON, and bound by Jackson to an array of
 * SuggestAd for onSuccess.
 */
package com.norbemex.sdk

import com.fasterxml.jackson.databind.ObjectMapper
import com.norbemex.sdk.model.SuggestAd
import com.norbemex.sdk.net.HTTPClient
import java.io.IOException
import org.msgpack.core.MessagePack
import org.msgpack.core.MessagePackException

class SuggestAdsResponseCallback(private val callback: SuggestManager.GetAdsCallback?) : HTTPClient.AsBytesCallback {
    override fun onComplete(data: ByteArray?, exception: java.lang.Exception?, statusCode: Int) {
        if (exception != null) {
            callback?.onFailure(statusCode, exception)
            return
        }
        // An empty body is not treated as a parse error: it reaches onEmpty and not onFailure,
        // whatever the status.
        if (data == null || data.isEmpty()) {
            callback?.onEmpty()
            return
        }
        // If unpacking or JSON decoding throws, onFailure gets the status and the error.
        var suggestAds = arrayOf<SuggestAd>()
        try {
            val unpacker = MessagePack.newDefaultUnpacker(data)
            val json = unpacker.unpackValue().toJson()
            val mapper = ObjectMapper()
            suggestAds = mapper.readValue(json, Array<SuggestAd>::class.java)
            unpacker.close()
        } catch (ex: IOException) {
            ex.printStackTrace()
            callback?.onFailure(statusCode, ex)
            return
        } catch (ex: MessagePackException) {
            ex.printStackTrace()
            callback?.onFailure(statusCode, ex)
            return
        }
        callback?.onSuccess(suggestAds)
    }
}
