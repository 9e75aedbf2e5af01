package com.norbemex.sdk.manipulator

import android.content.Context
import com.norbemex.sdk.db.AppDatabaseSingleton
import com.norbemex.sdk.db.Keyword

/**
 * The keyword table of the norbemex_keyword database, and the keyword file: the dictionary epoch
 * already downloaded. Callbacks run on the worker thread.
 */
class KeywordManipulator(context: Context) : DataManipulator(context) {

    val epoch: Long?
        get() = load(DataInfo.KEYWORDS)?.toLongOrNull()

    fun deleteFile() {
        delete(DataInfo.KEYWORDS)
    }

    fun getMaxIdAsync(callback: GetMaxIdAsyncCallback) {
        Thread {
            callback.onComplete(AppDatabaseSingleton.getKeywordInstance(context)?.keywordDao()?.getMaxId() ?: 0)
        }.start()
    }

    /**
     * Creates the keyword database file when it does not exist yet, which also opens the way for
     * the suggest keywords stored beside the keywords.
     */
    fun insertAsync(keywords: List<Keyword>, epoch: Long, callback: WriteCallback?) {
        Thread {
            if (!context.getDatabasePath(KEYWORD_DATABASE).exists()) {
                context.openOrCreateDatabase(KEYWORD_DATABASE, Context.MODE_PRIVATE, null).close()
            }
            AppDatabaseSingleton.getKeywordInstance(context)!!.keywordDao().bulkInsert(keywords)
            write(epoch.toString(), DataInfo.KEYWORDS)
            callback?.onComplete()
        }.start()
    }

    companion object {
        private const val KEYWORD_DATABASE = "norbemex_keyword"
    }
}
