/*
 * Names the format of raw image bytes by matching fixed signature prefixes, giving UNKNOWN with an
 * empty extension when none match.
 */
package com.zenvovan.keyboard.sdk.util

/**
 * Image format told from the leading bytes of the image data.
 */
enum class ImageFormat(val mimeType: String, val extension: String) {
    GIF("image/gif", ".gif"),
    PNG("image/png", ".png"),
    JPEG("image/jpeg", ".jpg"),
    UNKNOWN("application/octet-stream", "");

    companion object {
        /**
         * Each prefix value goes through toByte so values above 0x7F match signed bytes; data
         * shorter than the prefix never matches.
         */
        private fun ByteArray.startsWith(vararg prefix: Int) =
            size >= prefix.size && prefix.indices.all { this[it] == prefix[it].toByte() }

        @JvmStatic
        fun getFormat(data: ByteArray?): ImageFormat = when {
            data == null -> UNKNOWN
            data.startsWith(0x47, 0x49, 0x46, 0x38) -> GIF
            data.startsWith(0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) -> PNG
            data.startsWith(0xFF, 0xD8, 0xFF) -> JPEG
            else -> UNKNOWN
        }
    }
}
