package com.norbemex.sdk.manipulator

import android.content.Context
import com.norbemex.sdk.model.AdUserInfo

class AdUserInfoManipulator(context: Context) : DataManipulator(context) {

    fun load(): AdUserInfo? = load(DataInfo.AD_USER_INFO)?.let { AdUserInfo.fromJson(it) }

    /**
     * The callback runs on the worker thread after the file is written.
     */
    fun writeAsync(info: AdUserInfo, callback: WriteCallback?) {
        Thread {
            write(info.toJson(), DataInfo.AD_USER_INFO)
            callback?.onComplete()
        }.start()
    }
}
