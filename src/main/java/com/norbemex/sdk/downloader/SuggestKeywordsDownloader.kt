/*
 * Reads the largest stored suggest keyword id on a worker thread, posts it and inserts the
 * returned entries; false comes when no suggest store exists or the request yields null, and true
 * only once the insert has finished.
 */
package com.norbemex.sdk.downloader

import android.content.Context
import com.norbemex.sdk.DataManager
import com.norbemex.sdk.db.SuggestKeyword
import com.norbemex.sdk.manipulator.GetMaxIdAsyncCallback
import com.norbemex.sdk.manipulator.WriteCallback
import com.norbemex.sdk.net.API
import com.norbemex.sdk.util.StringUtils

class SuggestKeywordsDownloader(context: Context, dataManager: DataManager?) : BaseDownloader(context, dataManager) {

    /**
     * Fetches the suggest keywords after the largest stored id into the keyword database.
     */
    fun download(callback: CompleteCallback) {
        val suggestKeywords = dataManager?.suggestKeywords
        if (suggestKeywords == null) {
            callback.onComplete(false)
            return
        }
        suggestKeywords.getMaxIdAsync(object : GetMaxIdAsyncCallback {
            override fun onComplete(maxId: Long) {
                post(API.SUGGEST_DICTIONARY.getURL(context), mapOf("i" to maxId), { value ->
                    items(value).map {
                        val keyword = it.getValue("v").asStringValue().asString()
                        // Each entry keeps the raw text and a matching form: for "Ａ Bカ", NFKC
                        // gives "A Bカ", lower case gives "a bカ", and dropping spaces and shifting
                        // katakana down by 0x60 gives "abか".
                        SuggestKeyword(it.getValue("k").asIntegerValue().toLong(), keyword, StringUtils.normalizeSuggestForMatching(keyword))
                    }
                }) { list ->
                    if (list == null) {
                        callback.onComplete(false)
                        return@post
                    }
                    // The store takes an array, hence the conversion.
                    suggestKeywords.insertAsync(list.toTypedArray(), object : WriteCallback {
                        override fun onComplete() {
                            callback.onComplete(true)
                        }
                    })
                }
            }
        })
    }
}
