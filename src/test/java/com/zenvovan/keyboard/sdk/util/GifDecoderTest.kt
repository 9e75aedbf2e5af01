/*
 * Decodes the animated fixture with GifDecoder and checks the frame count, the first frame's
 * delay, the frame width and sample pixels of each frame. It also checks that frame indexes wrap
 * around, that recycle clears the frames, and that PNG bytes make read throw IOException.
 */
package com.zenvovan.keyboard.sdk.util

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GifDecoderTest {
    private fun bytes(name: String) = File("stubs/data/stamp/$name").readBytes()

    @Test
    fun decodesEveryFrameAndLoops() {
        val decoder = GifDecoder()
        decoder.read(bytes("stamp_move.gif"))
        assertEquals(3, decoder.frameCount)
        val frames = (0 until 3).map { decoder.getFrame(it)!! }
        assertEquals(300, frames[0].delay)
        assertEquals(48, frames[1].bitmap.width)
        assertEquals(Color.BLACK, frames[0].bitmap.getPixel(10, 10))
        assertEquals(Color.WHITE, frames[0].bitmap.getPixel(40, 40))
        assertEquals(Color.BLACK, frames[1].bitmap.getPixel(40, 40))
        assertEquals(Color.WHITE, frames[1].bitmap.getPixel(10, 10))
        assertEquals(Color.rgb(40, 170, 60), frames[2].bitmap.getPixel(10, 10))
        // Indexes wrap around: 4 mod 3 = 1, so the same frame object comes back.
        assertSame(frames[1], decoder.getFrame(4))
        decoder.recycle()
        // After recycle, no frames are left and getFrame gives null.
        assertNull(decoder.getFrame(0))
    }

    @Test(expected = IOException::class)
    fun rejectsBytesThatAreNoGif() {
        GifDecoder().read(bytes("stamp_circle.png"))
    }
}
