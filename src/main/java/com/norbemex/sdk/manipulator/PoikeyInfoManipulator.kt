/*
 * Stores a PoikeyInfo as JSON in the POIKEY_INFO file; load is null without the file, and
 * writeAsync answers on its worker thread after the write.
 */
package com.norbemex.sdk.manipulator

import android.content.Context
import com.norbemex.sdk.model.PoikeyInfo

class PoikeyInfoManipulator(context: Context) : DataManipulator(context) {

    fun load(): PoikeyInfo? = load(DataInfo.POIKEY_INFO)?.let { PoikeyInfo.fromJson(it) }

    fun writeAsync(info: PoikeyInfo, callback: WriteCallback?) {
        Thread {
            write(info.toJson(), DataInfo.POIKEY_INFO)
            callback?.onComplete()
        }.start()
    }
}
