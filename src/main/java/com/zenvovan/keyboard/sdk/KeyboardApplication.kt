package com.zenvovan.keyboard.sdk

import android.app.Application

/**
 * The host app's Application extends this. A PoiKey build is one whose resources hold
 * `<bool name="keyboard_sdk_is_poikey">true</bool>`.
 */
open class KeyboardApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        private var instance: KeyboardApplication? = null

        @JvmStatic
        fun isPoiKey(): Boolean {
            val application = instance ?: return false
            val id = application.resources.getIdentifier("keyboard_sdk_is_poikey", "bool", application.packageName)
            return id != 0 && application.resources.getBoolean(id)
        }
    }
}
