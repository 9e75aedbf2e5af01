/*
 * Chains three asynchronous steps: the largest stored animation id is read on a worker thread,
 * sent as "i", and the parsed reply is bulk-inserted. True is answered only after the insert, on
 * its worker thread; false may arrive on another thread, such as the main thread after a failed
 * request.
 */
package com.norbemex.sdk.downloader

import android.content.Context
import com.fasterxml.jackson.databind.ObjectMapper
import com.norbemex.sdk.DataManager
import com.norbemex.sdk.db.Animation
import com.norbemex.sdk.manipulator.GetMaxIdAsyncCallback
import com.norbemex.sdk.manipulator.WriteCallback
import com.norbemex.sdk.net.API

class AnimationsDownloader(context: Context, dataManager: DataManager?) : BaseDownloader(context, dataManager) {

    /**
     * Fetches the animations after the largest stored (non-preset) id into the norbemex database.
     */
    fun download(callback: CompleteCallback) {
        val animations = dataManager?.animations
        if (animations == null) {
            callback.onComplete(false)
            return
        }
        animations.getMaxIdAsync(object : GetMaxIdAsyncCallback {
            override fun onComplete(maxId: Long) {
                // Parsing goes through JSON text so that Jackson can bind Animation objects; a
                // bind error becomes null in post.
                post(API.ANIMATION.getURL(context), mapOf("i" to maxId), { value ->
                    ObjectMapper().readValue(value.toJson(), Array<Animation>::class.java).toList()
                }) { list ->
                    if (list == null) {
                        callback.onComplete(false)
                        return@post
                    }
                    animations.insertAsync(list, object : WriteCallback {
                        override fun onComplete() {
                            callback.onComplete(true)
                        }
                    })
                }
            }
        })
    }
}
