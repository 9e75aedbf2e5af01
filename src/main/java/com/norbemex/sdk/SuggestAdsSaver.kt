/*
 * Syncs stored suggest ad rows to the given list: it first deletes rows whose ids are absent, then
 * inserts or updates each given row. A null database makes save do nothing.
 */
package com.norbemex.sdk

import com.norbemex.sdk.db.AppDatabase
import com.norbemex.sdk.db.SuggestAdInfo

class SuggestAdsSaver(private val listOfSuggestAdInfo: List<SuggestAdInfo>, db: AppDatabase?) {
    private val db: AppDatabase?

    init {
        this.db = db
    }

    suspend fun save() {
        // store ad items
        val listOfId: MutableList<Long> = ArrayList(listOfSuggestAdInfo.size)
        for (info in listOfSuggestAdInfo) {
            listOfId.add(info.id)
        }
        db?.suggestAdInfoDao()?.deleteNotInList(listOfId)

        for (suggestAdInfo in listOfSuggestAdInfo) {
            db?.suggestAdInfoDao()?.insertOrUpdate(suggestAdInfo)
        }
    }
}
