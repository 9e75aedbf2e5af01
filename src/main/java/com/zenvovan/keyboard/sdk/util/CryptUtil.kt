/*
 * Performs AES in CBC mode with PKCS5 padding, using the UTF-8 bytes of the key and IV strings.
 * The key must encode to 16, 24 or 32 bytes and the IV to 16 bytes, or initialization throws. Both
 * methods catch any failure, log it and return null.
 */
package com.zenvovan.keyboard.sdk.util

import com.norbemex.sdk.util.Logger
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object CryptUtil {

    /**
     * Returns the raw decrypted bytes, or null on a wrong key, IV or padding, or on a null input.
     */
    fun decrypt(data: ByteArray?, key: String, iv: String): ByteArray? {
        try {
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            val secretKeySpec = SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES")
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, IvParameterSpec(iv.toByteArray(Charsets.UTF_8)))
            return cipher.doFinal(data)
        } catch (e: Exception) {
            Logger.error("CryptUtil encrypt: $e", e)
        }
        return null
    }

    /**
     * Encrypts the UTF-8 bytes of the string; with the same key and IV, decrypt reverses it.
     */
    fun encrypt(data: String, key: String, iv: String): ByteArray? {
        try {
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            val secretKeySpec = SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES")
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, IvParameterSpec(iv.toByteArray(Charsets.UTF_8)))
            return cipher.doFinal(data.toByteArray(Charsets.UTF_8))
        } catch (e: Exception) {
            Logger.error("CryptUtil encrypt: $e", e)
        }

        return null
    }
}
