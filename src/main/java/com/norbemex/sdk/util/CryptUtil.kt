/*
 * Encrypts and decrypts with AES in CBC mode with PKCS5 padding, using the UTF-8 bytes of the key
 * and IV strings directly as key and IV. Both methods catch every exception, log it and return
 * null instead of throwing, so callers must check the result.
 */
package com.norbemex.sdk.util

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object CryptUtil {

    fun decrypt(data: ByteArray?, key: String?, iv: String?): ByteArray? {
        try {
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            // The key's UTF-8 length must be an AES key size (16, 24 or 32 bytes) and the IV's 16
            // bytes; otherwise the constructor or init throws and null is returned.
            val secretKeySpec = SecretKeySpec(key?.toByteArray(Charsets.UTF_8), "AES")
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, IvParameterSpec(iv?.toByteArray(Charsets.UTF_8)))
            return cipher.doFinal(data)
        } catch (e: Exception) {
            Logger.error("CryptUtil encrypt: $e", e)
            return null
        }
    }

    fun encrypt(text: String?, key: String?, iv: String?): ByteArray? {
        try {
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            val secretKeySpec = SecretKeySpec(key?.toByteArray(Charsets.UTF_8), "AES")
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, IvParameterSpec(iv?.toByteArray(Charsets.UTF_8)))
            return cipher.doFinal(text?.toByteArray(Charsets.UTF_8))
        } catch (e: Exception) {
            Logger.error("CryptUtil encrypt: $e", e)
            return null
        }
    }
}
