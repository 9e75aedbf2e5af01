package com.norbemex.sdk.manipulator

import android.content.Context
import com.norbemex.sdk.db.Animation
import com.norbemex.sdk.db.AppDatabaseSingleton

/**
 * The animation table of the norbemex database. Callbacks run on the worker thread.
 */
class AnimationManipulator(context: Context) : DataManipulator(context) {
    interface FindCallback {
        fun onComplete(animations: List<Animation>)
    }

    fun getMaxIdAsync(callback: GetMaxIdAsyncCallback) {
        Thread {
            callback.onComplete(AppDatabaseSingleton.getInstance(context).animationDao().getMaxId())
        }.start()
    }

    /** The animations of the keyword, matched with LIKE. */
    fun findAsync(keyword: String, callback: FindCallback) {
        Thread {
            callback.onComplete(AppDatabaseSingleton.getInstance(context).animationDao().findByKeyword(keyword))
        }.start()
    }

    fun insertAsync(animations: List<Animation>, callback: WriteCallback?) {
        Thread {
            AppDatabaseSingleton.getInstance(context).animationDao().bulkInsert(animations)
            callback?.onComplete()
        }.start()
    }
}
