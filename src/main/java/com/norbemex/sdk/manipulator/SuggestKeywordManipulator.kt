/*
 * Wraps the keyword database's suggest-keyword DAO in thread-based async calls for delete, find,
 * insert and max-id lookup. Each call starts a new thread. findAsync posts its result to the main
 * looper, while the delete, insert and max-id callbacks run on the worker thread. Delete, insert
 * and max-id threads run at minimum priority. If AppDatabaseSingleton gives no keyword database,
 * delete and insert do nothing and the reported max id is 0.
 */
package com.norbemex.sdk.manipulator

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.common.base.Strings
import com.norbemex.sdk.db.AppDatabaseSingleton
import com.norbemex.sdk.db.SuggestKeyword
import com.norbemex.sdk.util.StringUtils

class SuggestKeywordManipulator internal constructor(context: Context) : DataManipulator(context) {
    interface FindCallback {
        fun onComplete(suggestKeywordIds: List<Long>)
    }

    private fun delete(suggestKeywordIds: List<Long>) {
        AppDatabaseSingleton.getKeywordInstance(context)?.run {
            suggestKeywordDao().bulkDelete(suggestKeywordIds)
        }
    }

    /**
     * Up to four lookups run in order, each given the ids found so far. The search stops once 40
     * or more ids are collected, and a single stage can push the total past 40. Returns an empty
     * list when keyword is null or empty or no keyword database is available.
     */
    private fun find(keyword: String?): List<Long> {
        AppDatabaseSingleton.getKeywordInstance(context)?.run {
            if (!Strings.isNullOrEmpty(keyword)) {
                // The non-null assertion holds because the empty check above rejects null. The
                // first stage is a forward match on the raw keyword.
                val keywordIds = ArrayList(suggestKeywordDao().findIdsByKeywordForward(keyword!!))
                if (keywordIds.size >= 40) {
                    return keywordIds
                }

                // The keyword is normalized once and used by the second and fourth stages; the
                // third stage goes back to the raw keyword.
                val normalizedKeyword = StringUtils.normalizeSuggestForMatching(keyword)
                keywordIds.addAll(ArrayList(suggestKeywordDao().findIdsByNormalizedKeywordForward(normalizedKeyword, keywordIds)))
                if (keywordIds.size >= 40) {
                    return keywordIds
                }

                keywordIds.addAll(ArrayList(suggestKeywordDao().findIdsByKeyword(keyword, keywordIds)))
                if (keywordIds.size >= 40) {
                    return keywordIds
                }

                // No size check follows, so this last stage may add any number of ids.
                keywordIds.addAll(ArrayList(suggestKeywordDao().findIdsByNormalizedKeyword(normalizedKeyword, keywordIds)))

                return keywordIds
            }
        }
        return listOf()
    }

    private fun insert(suggestKeywords: Array<SuggestKeyword>) {
        AppDatabaseSingleton.getKeywordInstance(context)?.run {
            suggestKeywordDao().bulkInsert(suggestKeywords)
        }
    }

    fun deleteAsync(ids: List<Long>, callback: DeleteCallback?) {
        val thread = Thread {
            delete(ids)
            callback?.onComplete()
        }
        thread.priority = Thread.MIN_PRIORITY
        thread.start()
    }

    fun findAsync(keyword: String, callback: FindCallback) {
        val thread = Thread {
            val suggestKeywordIds = find(keyword)
            Handler(Looper.getMainLooper()).post { callback.onComplete(suggestKeywordIds) }
        }
        thread.start()
    }

    fun getMaxIdAsync(callback: GetMaxIdAsyncCallback?) {
        // Without a callback, no thread is started.
        if (callback == null) return
        val thread = Thread {
            AppDatabaseSingleton.getKeywordInstance(context)?.run {
                callback.onComplete(suggestKeywordDao().getMaxId())
                // Leaves the thread body, so the fallback 0 below is reported only when no
                // database is available.
                return@Thread
            }
            callback.onComplete(0)
        }
        thread.priority = Thread.MIN_PRIORITY
        thread.start()
    }

    fun insertAsync(suggestKeywords: Array<SuggestKeyword>, callback: WriteCallback?) {
        val thread = Thread {
            insert(suggestKeywords)
            callback?.onComplete()
        }
        thread.priority = Thread.MIN_PRIORITY
        thread.start()
    }
}
