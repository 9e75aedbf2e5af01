/*
 * Carries the settings an SDK initialization needs: a symbol and token, an optional adjust token,
 * two debug flags, and a key, iv and hash. Callers get a Builder from newBuilder, chain setters,
 * then call build, which copies the builder's current fields into a new parameter. Key and iv are
 * private and are exposed only together through getKeys.
 */
package com.norbemex.sdk

class InitializeParameter(val symbol: String, val isPoikeyDebug: Boolean, val adjustToken: String?, val token: String, val isDebug: Boolean, private val key: String, private val iv: String, val hash: String) {

    companion object {
        @JvmStatic
        fun newBuilder(): InitializeParameter.Builder {
            return InitializeParameter.Builder()
        }
    }

    class Builder {
        /**
         * Strings default to empty and flags to false, so build succeeds even if a setter is never
         * called.
         */
        private var symbol = ""
        private var adjustToken: String? = null
        private var token: String = ""
        private var isDebug = false
        private var key = ""
        private var iv = ""
        private var hash = ""
        private var isPoikeyDebug = false

        /**
         * Symbol and token are always set together; a later call overwrites both.
         */
        fun setSymbolAndToken(symbol: String, token: String): InitializeParameter.Builder {
            this.symbol = symbol
            this.token = token

            return this
        }

        fun setAdjustToken(adjustToken: String?): InitializeParameter.Builder {
            this.adjustToken = adjustToken

            return this
        }

        fun setDebug(isDebug: Boolean): InitializeParameter.Builder {
            this.isDebug = isDebug

            return this
        }

        fun setKeys(key: String, iv: String, hash: String): InitializeParameter.Builder {
            this.key = key
            this.iv = iv
            this.hash = hash

            return this
        }

        fun setPoikeyDebug(isPoikeyDebug: Boolean): InitializeParameter.Builder {
            this.isPoikeyDebug = isPoikeyDebug

            return this
        }

        fun build(): InitializeParameter {
            return InitializeParameter(
                symbol,
                isPoikeyDebug,
                adjustToken,
                token,
                isDebug,
                key,
                iv,
                hash
            )
        }
    }

    /**
     * Returns key first and iv second; hash is not included.
     */
    fun getKeys(): List<String> {
        return listOf(key, iv)
    }
}
