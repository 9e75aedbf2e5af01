/*
 * Holds a key, a device id and a poikey debug flag, assembled through a Builder whose single
 * setParams call sets all three before build.
 */
package com.norbemex.sdk

class InitializePoikeyParameter(val key: String, val deviceId: String, val isPoikeyDebug: Boolean) {

    companion object {
        @JvmStatic
        fun newBuilder(): InitializePoikeyParameter.Builder {
            return InitializePoikeyParameter.Builder()
        }
    }

    class Builder {
        /**
         * These fields stay as empty strings and false if setParams is never called.
         */
        private var key: String = ""
        private var deviceId: String = ""
        private var isPoikeyDebug: Boolean = false

        fun setParams(key: String, deviceId: String, isPoikeyDebug: Boolean): InitializePoikeyParameter.Builder {
            this.key = key
            this.deviceId = deviceId
            this.isPoikeyDebug = isPoikeyDebug

            return this
        }

        fun build(): InitializePoikeyParameter {
            return InitializePoikeyParameter(
                key,
                deviceId,
                isPoikeyDebug
            )
        }
    }

    /**
     * Returns key first and deviceId second, as a two-element list.
     */
    fun getKeys(): List<String> {
        return listOf(key, deviceId)
    }
}
