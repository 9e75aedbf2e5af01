/*
 * Builds camera2 capture pieces: a camera id chosen by lens facing, an ImageReader at the largest
 * output size of a format, and a preview size matched to that reader's shape.
 */
package com.zenvovan.keyboard.sdk.util

import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.ImageReader
import android.util.Size

object Camera2Util {
    /**
     * facing is a Camera.CameraInfo.CAMERA_FACING_* value; the id of the first camera with that
     * lens facing, or null.
     */
    fun getCameraId(cameraManager: CameraManager?, facing: Int): String? {
        // Any facing value other than front maps to the back lens.
        val lensFacing = if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
        return cameraManager?.cameraIdList?.firstOrNull { cameraManager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == lensFacing }
    }

    fun getMaxSizeImageReader(map: StreamConfigurationMap, format: Int): ImageReader? {
        // Area is taken as Long to stay clear of Int overflow; a format with no output sizes gives
        // null.
        val size = map.getOutputSizes(format)?.maxByOrNull { it.width.toLong() * it.height } ?: return null
        return ImageReader.newInstance(size.width, size.height, format, 2)
    }

    /**
     * Largest preview size with the reader's aspect ratio, else the largest preview size.
     */
    fun getBestPreviewSize(map: StreamConfigurationMap, imageReader: ImageReader?): Size {
        val sizes = map.getOutputSizes(SurfaceTexture::class.java).toList()
        // Ratios are compared by cross-multiplying, without float rounding: 1920x1080 matches a
        // 4000x2250 reader since 1920*2250 and 1080*4000 are both 4320000. A null reader matches
        // nothing.
        val same = sizes.filter { imageReader != null && it.width.toLong() * imageReader.height == it.height.toLong() * imageReader.width }
        // If no preview sizes are listed at all, maxBy throws.
        return same.ifEmpty { sizes }.maxBy { it.width.toLong() * it.height }
    }
}
