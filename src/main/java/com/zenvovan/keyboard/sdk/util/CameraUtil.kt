/*
 * Manages one legacy android.hardware.Camera at a time, along with its CameraPreview view placed
 * in a container, and cycles through the device's camera ids. The context must be set before
 * opening, because the preview is built with it. openCurrentCamera remembers the container, so
 * openNextCamera and reopenCamera can reuse it after releaseCamera.
 */
package com.zenvovan.keyboard.sdk.util

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Camera
import android.view.ViewGroup
import com.zenvovan.keyboard.sdk.widget.CameraPreview

class CameraUtil {

    companion object {

        @JvmStatic
        fun hasCamera(context: Context): Boolean {
            return context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
        }
    }

    var context: Context? = null
    /**
     * Queried once, on first read; -1 means the count has not been fetched yet.
     */
    var numberOfCameras: Int = -1
        get() {
            if (field < 0) {
                field = Camera.getNumberOfCameras()
            }
            return field
        }
        private set

    private var cameraId: Int = 0
    private var camera: Camera? = null
    private var cameraPreview: CameraPreview? = null
    private var previewContainer: ViewGroup? = null

    fun openCurrentCamera(previewContainer: ViewGroup?) {
        if (numberOfCameras <= 0) {
            return
        }
        this.previewContainer = previewContainer
        // Cleared first, so a failed open leaves camera null and reopenCamera can retry later.
        // Exceptions are swallowed, so a failure only shows as a missing preview.
        camera = null
        try {
            camera = Camera.open(cameraId)
            cameraPreview = CameraPreview(context, camera)
            this.previewContainer?.addView(cameraPreview)
        } catch (e: Exception) {
            // NOP
        }
    }

    fun openNextCamera() {
        if (numberOfCameras <= 0) {
            return
        }
        // Wraps around the camera ids; with two cameras the id goes 0→1→0.
        cameraId++
        if (cameraId >= numberOfCameras) {
            cameraId = 0
        }
        openCurrentCamera(previewContainer)
    }

    /**
     * Keeps previewContainer, so reopenCamera can restore the preview into the same view after a
     * release.
     */
    fun releaseCamera() {
        if (camera != null) {
            previewContainer?.removeView(cameraPreview)
            cameraPreview = null
            camera?.release()
            camera = null
        }
    }

    fun reopenCamera() {
        if (camera == null && previewContainer != null) {
            openCurrentCamera(previewContainer)
        }
    }

    fun takePicture(callback: Camera.PictureCallback?) {
        // Does nothing when no camera is open.
        camera?.takePicture(null, null, callback)
    }
}
