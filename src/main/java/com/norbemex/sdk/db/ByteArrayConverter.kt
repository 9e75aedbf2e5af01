package com.norbemex.sdk.db

import androidx.room.TypeConverter

/**
 * Keyword hashes arrive as hex text and are stored as their bytes.
 */
class ByteArrayConverter {
    @TypeConverter
    fun fromHex(hex: String?): ByteArray? =
        hex?.chunked(2)?.map { it.toInt(16).toByte() }?.toByteArray()
}
