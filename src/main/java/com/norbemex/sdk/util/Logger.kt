/*
 * Sends every message to Android's log under one tag; @JvmStatic lets Java call Logger.warn
 * directly, and @JvmOverloads adds a Java warn without a throwable.
 */
package com.norbemex.sdk.util

import android.util.Log

object Logger {
    private const val TAG = "norbemex"

    @JvmStatic
    fun debug(message: String) {
        Log.d(TAG, message)
    }

    @JvmStatic
    @JvmOverloads
    fun warn(message: String, e: Throwable? = null) {
        Log.w(TAG, message, e)
    }

    @JvmStatic
    fun error(message: String, e: Throwable?) {
        Log.e(TAG, message, e)
    }

    @JvmStatic
    fun applicationError(message: String) {
        Log.e(TAG, message)
    }
}
