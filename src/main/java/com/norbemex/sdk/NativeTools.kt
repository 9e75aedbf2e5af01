package com.norbemex.sdk

import java.security.SecureRandom

object NativeTools {
    private val random = SecureRandom()

    /**
     * A fresh random number for each keyboard-shown log, so the server can drop repeated ones.
     */
    @JvmStatic
    fun getUniqueNumber(): Long = random.nextLong() and Long.MAX_VALUE
}
