/*
 * Checks that ImageData.getSize adds the raw byte count to the pixel memory of its first bitmap
 * and of every frame of its GIF, using the animated fixture.
 */
package com.zenvovan.keyboard.sdk.model

import com.zenvovan.keyboard.example.ExampleStart.Companion.waitFor
import com.zenvovan.keyboard.sdk.util.GifDecoder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageDataTest {
    @Test
    fun sizeCountsTheWholeBitmapAndEveryGifFrame() {
        val bytes = File("stubs/data/stamp/stamp_move.gif").readBytes()
        val image = ImageData(bytes)
        var loaded = false
        // Frames load asynchronously, so the test waits for the callback.
        image.gif!!.load { loaded = true }
        waitFor { loaded }
        val decoder = GifDecoder().apply { read(bytes) }
        val bitmaps = listOf(image.bitmap!!) + (0 until decoder.frameCount).map { decoder.getFrame(it)!!.bitmap }
        // rowBytes × height is a bitmap's pixel memory; a separate GifDecoder supplies the frames
        // needed for the expected sum.
        assertEquals(bytes.size + bitmaps.sumOf { it.rowBytes * it.height }, image.getSize())
    }
}
