package com.zenvovan.keyboard.sdk

import android.app.Application

/**
 * The host app's Application extends this. A PoiKey build is one whose resources hold
 * `<bool name="keyboard_sdk_is_poikey">true</bool>`, or whose Application overrides [isPoiKeyBuild].
 */
open class KeyboardApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    protected open val isPoiKeyBuild: Boolean
        get() {
            val id = resources.getIdentifier("keyboard_sdk_is_poikey", "bool", packageName)
            return id != 0 && resources.getBoolean(id)
        }

    companion object {
        private var instance: KeyboardApplication? = null

        @JvmStatic
        fun isPoiKey(): Boolean {
            return instance?.isPoiKeyBuild ?: false
        }
    }
}
