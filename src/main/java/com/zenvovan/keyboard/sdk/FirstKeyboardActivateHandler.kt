/*
 * Handles the server's reply to the first keyboard activation. A missing or failed response, or a
 * body that does not unpack as a msgpack map of string keys, ends in onFailure. Otherwise the
 * awarded points are read, the activation is marked done in the database and onSuccess gets the
 * points.
 */
package com.zenvovan.keyboard.sdk

import com.zenvovan.keyboard.sdk.callback.FirstKeyboardActivateCallback
import com.zenvovan.keyboard.sdk.http.HttpResponse
import org.msgpack.core.MessagePack

/** Reads the msgpack map's "get_point" and records the reward as done. */
internal class FirstKeyboardActivateHandler(
    private val callback: FirstKeyboardActivateCallback?, private val sdk: KeyboardSDK) : (HttpResponse?) -> Unit {

    override fun invoke(response: HttpResponse?) {
        if (response == null || response.isFailure) {
            callback?.onFailure()
            return
        }
        // Stays 0 when the map has no get_point key, and onSuccess then reports 0 points.
        var point = 0
        try {
            MessagePack.newDefaultUnpacker(response.data).use { unpacker ->
                for ((key, value) in unpacker.unpackValue().asMapValue().map()) {
                    if (key.asStringValue().asString() == "get_point") point = value.asIntegerValue().toInt()
                }
            }
        } catch (e: Exception) {
            callback?.onFailure()
            return
        }
        // Runs only after the body parsed; when databaseManager is null nothing is recorded, but
        // onSuccess is still called.
        sdk.databaseManager?.setDoneActivateKeyboard()
        callback?.onSuccess(point)
    }
}
