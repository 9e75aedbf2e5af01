/*
 * Completion callbacks for the manipulators' asynchronous writes, deletes and max-id reads.
 */
package com.norbemex.sdk.manipulator

interface WriteCallback {
    fun onComplete()
}

interface DeleteCallback {
    fun onComplete()
}

interface GetMaxIdAsyncCallback {
    fun onComplete(maxId: Long)
}
