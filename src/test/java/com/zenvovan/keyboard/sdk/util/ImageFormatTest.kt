/*
 * Checks that ImageFormat.getFormat tells GIF, PNG and JPEG apart by their leading bytes, and that
 * it gives UNKNOWN for bytes too short to match and for null.
 */
package com.zenvovan.keyboard.sdk.util

import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

class ImageFormatTest {
    private fun bytes(name: String) = File("stubs/data/stamp/$name").readBytes()

    @Test
    fun formatFromTheLeadingBytes() {
        assertEquals(ImageFormat.GIF, ImageFormat.getFormat(bytes("stamp_move.gif")))
        assertEquals(ImageFormat.PNG, ImageFormat.getFormat(bytes("stamp_circle.png")))
        // Kotlin bytes are signed: -1 is 0xFF and -40 is 0xD8, the JPEG start marker.
        assertEquals(ImageFormat.JPEG, ImageFormat.getFormat(byteArrayOf(-1, -40, -1, -32)))
        // The three letters alone do not count as a GIF.
        assertEquals(ImageFormat.UNKNOWN, ImageFormat.getFormat("GIF".toByteArray()))
        assertEquals(ImageFormat.UNKNOWN, ImageFormat.getFormat(null))
    }
}
