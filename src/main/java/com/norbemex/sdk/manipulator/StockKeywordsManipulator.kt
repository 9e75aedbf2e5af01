/*
 * Keeps an in-memory map from insertion time to keyword-id lists, stored as JSON under
 * DataInfo.STOCK_KEYWORDS through DataManipulator's file helpers. loadAsync reads the file on a
 * worker thread, drops entries past the day limit and installs the result on the shared instance.
 * insert and random then work on that map, and writeAsync trims it to the newest 100 entries
 * before saving. insert, random and write are synchronized on the instance.
 */
package com.norbemex.sdk.manipulator

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.norbemex.sdk.util.AdKeywordUtil
import java.util.Calendar
import java.util.Date
import java.util.Random

class StockKeywordsManipulator(context: Context) : DataManipulator(context) {
    interface LoadCallback {
        fun onComplete(stockKeywords: Map<Date, List<Long>>)
    }

    private var stockKeywords: MutableMap<Date, List<Long>>
    private var isWritingStockKeywords = false

    init {
        stockKeywords = mutableMapOf()
    }

    fun deleteAsync(callback: DeleteCallback?) {
        val thread = Thread {
            deleteStockKeywords()
            callback?.onComplete()
        }
        thread.start()
    }

    private fun deleteStockKeywords() {
        delete(DataInfo.STOCK_KEYWORDS)
    }

    /**
     * The cutoff is now minus limitDays, and only keys strictly after it are kept. With limitDays
     * 3, an entry stamped exactly three days ago is dropped. A missing file or a null conversion
     * result gives an empty map.
     */
    private fun load(limitDays: Int): MutableMap<Date, List<Long>> {
        val dataInfo = DataInfo.STOCK_KEYWORDS
        if (!fileExist(dataInfo)) return mutableMapOf()
        val jsonData = load(dataInfo)
        val keywordsMap = mutableMapOf<Date, List<Long>>()

        AdKeywordUtil.convertToMap(jsonData)?.let {
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.DATE, -limitDays)
            val date = calendar.time
            it.forEach { (k, v) -> if (date.before(k)) keywordsMap[k] = v }
        }

        return keywordsMap
    }

    val random: List<Long>?
        @Synchronized get() {
            if (stockKeywords.isEmpty()) return null
            val dates = ArrayList(stockKeywords.keys)
            val random = Random()
            val key = dates[random.nextInt(dates.size)]
            return stockKeywords[key]
        }

    @Synchronized
    fun insert(ids: List<Long>) {
        // find same keywords and remove from map ..
        val keywordsMap = mutableMapOf<Date, List<Long>>()
        // Ids are compared as lists, so an entry with the same ids in the same order is removed,
        // and the ids come back as the newest entry.
        stockKeywords.forEach { (k, v) -> if (ids != v) keywordsMap[k] = v }
        // add new stock keywordIds ..
        keywordsMap[Date()] = ids
        stockKeywords = keywordsMap
    }

    fun loadAsync(limitDays: Int, callback: LoadCallback?) {
        val thread = Thread {
            val keywordsMap = load(limitDays)
            // The loaded map goes to the shared instance before the callback is posted to the main
            // thread.
            getInstance(context)?.stockKeywords = keywordsMap

            Handler(Looper.getMainLooper()).post { callback?.onComplete(keywordsMap) }
        }
        thread.start()
    }

    @Synchronized
    private fun write() {
        val size = stockKeywords.size
        if (size > 100) {
            // drop the oldest entries so that only the newest 100 remain
            for ((index, key) in stockKeywords.keys.toList().withIndex()) {
                stockKeywords.remove(key)
                if (index >= size - 100 - 1) break
            }
        }

        write(AdKeywordUtil.convertToJson(stockKeywords), DataInfo.STOCK_KEYWORDS)
    }

    fun writeAsync() {
        // A call made while an earlier write thread is still running returns without saving.
        if (isWritingStockKeywords) return

        isWritingStockKeywords = true
        val thread = Thread {
            write()
            isWritingStockKeywords = false
        }
        thread.start()
    }

    companion object {
        private var sharedInstance: StockKeywordsManipulator? = null

        fun getInstance(context: Context): StockKeywordsManipulator? {
            if (sharedInstance == null) {
                sharedInstance = StockKeywordsManipulator(context)
            }
            return sharedInstance
        }
    }
}
