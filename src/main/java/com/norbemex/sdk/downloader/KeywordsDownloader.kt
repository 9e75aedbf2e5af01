/*
 * Skips the request when the stored epoch equals the one asked for; otherwise it reads the largest
 * keyword id, posts it with the epoch and inserts the decoded list. The insert also records the
 * epoch, so a repeat call answers true at once, while a failed request leaves the old epoch for a
 * retry.
 */
package com.norbemex.sdk.downloader

import android.content.Context
import com.norbemex.sdk.DataManager
import com.norbemex.sdk.db.ByteArrayConverter
import com.norbemex.sdk.db.Keyword
import com.norbemex.sdk.manipulator.GetMaxIdAsyncCallback
import com.norbemex.sdk.manipulator.WriteCallback
import com.norbemex.sdk.net.API

class KeywordsDownloader(context: Context, dataManager: DataManager?) : BaseDownloader(context, dataManager) {

    /**
     * Fetches the keywords after the largest stored id from the dictionary url of the config (the
     * API path when it gives none). A dictionary epoch already fetched is not asked again.
     */
    fun download(url: String?, epoch: Long, callback: CompleteCallback) {
        val keywords = dataManager?.keywords
        if (keywords == null) {
            callback.onComplete(false)
            return
        }
        // The stored epoch is null when the keyword file is missing or does not hold a number, so
        // in that case the download always runs.
        if (keywords.epoch == epoch) {
            callback.onComplete(true)
            return
        }
        keywords.getMaxIdAsync(object : GetMaxIdAsyncCallback {
            override fun onComplete(maxId: Long) {
                val dictionaryURL = if (url.isNullOrEmpty()) API.DOWNLOAD_DICTIONARY.getURL(context) else url
                val converter = ByteArrayConverter()
                post(dictionaryURL, mapOf("e" to epoch, "i" to maxId), { value ->
                    items(value).map {
                        // A missing "k" or "v" key or a wrong value type throws here, and post
                        // turns that into null, failing the whole download.
                        Keyword(it.getValue("k").asIntegerValue().toLong(), converter.fromHex(it.getValue("v").asStringValue().asString()))
                    }
                }) { list ->
                    if (list == null) {
                        callback.onComplete(false)
                        return@post
                    }
                    keywords.insertAsync(list, epoch, object : WriteCallback {
                        override fun onComplete() {
                            callback.onComplete(true)
                        }
                    })
                }
            }
        })
    }
}
