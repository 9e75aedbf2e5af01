package com.zenvovan.keyboard.sdk.widget

import android.content.Context
import android.hardware.Camera
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.io.IOException

/**
 * Surface-backed view that drives the camera preview from its own holder callbacks. With a null
 * camera, every camera call becomes a no-op.
 */
class CameraPreview(context: Context?, private val camera: Camera?) : SurfaceView(context), SurfaceHolder.Callback {
    private val surfaceHolder: SurfaceHolder = holder

    init {
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        surfaceHolder.addCallback(this)
    }

    /**
     * The Surface has been created, now tell the camera where to draw the preview.
     *
     * @param holder The SurfaceHolder
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        try {
            // Orientation and JPEG quality are applied before startPreview. Only IOException is
            // caught here, so other errors from these calls propagate.
            camera?.setDisplayOrientation(90)
            camera?.setPreviewDisplay(holder)
            val parameters = camera?.parameters
            parameters?.jpegQuality = 90
            camera?.setParameters(parameters)
            camera?.startPreview()
        } catch (e: IOException) {
            Log.d(TAG, "Error setting camera preview: " + e.message)
        }

    }

    /**
     * When the surface changes, the preview is stopped and started again on it.
     *
     * @param holder The SurfaceHolder
     * @param format The new pixel format
     * @param width  The new width
     * @param height The new height
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

        if (surfaceHolder.surface == null) {
            // preview surface does not exist
            return
        }

        // stop preview before making changes
        try {
            camera?.stopPreview()
        } catch (e: Exception) {
            // ignore: tried to stop a non-existent preview
        }

        // start preview again
        try {
            // A failure here is only logged, which leaves the preview stopped.
            camera?.setPreviewDisplay(surfaceHolder)
            camera?.startPreview()
        } catch (e: Exception) {
            Log.d(TAG, "Error starting camera preview: " + e.message)
        }
    }

    /**
     * This is called immediately before a surface is being destroyed.
     *
     * @param holder The SurfaceHolder
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
    }

    companion object {

        val TAG: String = CameraPreview::class.java.simpleName
    }
}
