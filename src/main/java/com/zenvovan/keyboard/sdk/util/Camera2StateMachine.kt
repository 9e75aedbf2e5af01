/*
 * Drives the front-facing camera through Camera2 as a chain of State objects. The chain waits for
 * the preview texture, opens the device, builds a session and runs a repeating preview; on request
 * it runs focus and exposure precapture steps before one still JPEG capture. Every transition goes
 * through next, which calls finish on the old state and enter on the new one, and the camera
 * callbacks hand events to whatever currentState is at that moment. The states share one preview
 * request builder, the session, the device and the ImageReader held in fields. onResume must come
 * first, since it stores the activity and view and starts the handler thread used by all
 * callbacks; onPause aborts, closes the camera and stops that thread.
 */
package com.zenvovan.keyboard.sdk.util

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.util.SparseIntArray
import android.view.Surface
import android.view.TextureView
import androidx.core.content.ContextCompat
import com.zenvovan.keyboard.sdk.widget.AutoFitTextureView
import java.util.Arrays
import java.util.Collections
import java.util.Comparator
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * Marked for Lollipop because the camera2 classes it uses arrived at that API level.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class Camera2StateMachine {
    companion object {
        internal val TAG = Camera2StateMachine::class.java.simpleName
        /**
         * Maps a display rotation to a degree offset; getOrientation adds the sensor orientation
         * and 270 to it, modulo 360.
         */
        private val ORIENTATIONS = SparseIntArray()

        init {
            ORIENTATIONS.append(Surface.ROTATION_0, 90)
            ORIENTATIONS.append(Surface.ROTATION_90, 0)
            ORIENTATIONS.append(Surface.ROTATION_180, 270)
            ORIENTATIONS.append(Surface.ROTATION_270, 180)
        }

        /**
         * Keeps only choices within maxWidth by maxHeight whose height equals width times the
         * aspect ratio. From those it returns the smallest that is at least width by height, else
         * the largest of the smaller ones, else the first choice. Example: aspect 4000x3000,
         * request 1000x700, max 1920x1080, choices 1920x1440, 1440x1080, 1280x960 and 640x480.
         * 1920x1440 is too tall, 1440x1080 and 1280x960 are big enough and 640x480 is not, so
         * 1280x960 wins.
         */
        private fun chooseOptimalSize(choices: Array<Size>, width: Int, height: Int, maxWidth: Int, maxHeight: Int, aspectRatio: Size): Size {
            val bigEnough = java.util.ArrayList<Size>()
            val notBigEnough = java.util.ArrayList<Size>()
            val w = aspectRatio.width
            val h = aspectRatio.height
            for (option in choices) {
                if (option.width <= maxWidth && option.height <= maxHeight &&
                        option.height == option.width * h / w) {
                    if (option.width >= width && option.height >= height) {
                        bigEnough.add(option)
                    } else {
                        notBigEnough.add(option)
                    }
                }
            }
            return when {
                bigEnough.size > 0 -> Collections.min(bigEnough, CompareSizesByArea())
                notBigEnough.size > 0 -> Collections.max(notBigEnough, CompareSizesByArea())
                else -> {
                    Log.e(TAG, "Couldn't find any suitable preview size")
                    // An empty choices array makes this index throw.
                    choices[0]
                }
            }
        }
    }

    private var cameraManager: CameraManager? = null

    private var cameraDevice: CameraDevice? = null

    private var captureSession: CameraCaptureSession? = null

    private var imageReader: ImageReader? = null

    /**
     * Preview-template builder created in CreateSession and null until then.
     */
    private var captureRequestBuilder: CaptureRequest.Builder? = null

    private var textureView: AutoFitTextureView? = null

    /**
     * Null when idle or after an abort. A finished capture goes back to Preview.
     */
    internal var currentState: State? = null

    private var activity: Activity? = null

    private var backgroundHandler: Handler? = null

    /**
     * Chosen by chooseOptimalSize in OpenCamera; configureTransform does nothing while it is null.
     */
    private var previewSize: Size? = null

    private var flashSupported = false

    /**
     * Degrees read from SENSOR_ORIENTATION in OpenCamera; it stays 0 until then.
     */
    private var sensorOrientation = 0

    /**
     * Set by takePicture, but attached to the ImageReader only when TakePicture enters; it starts
     * as a no-op.
     */
    private var imageListener: (ImageReader) -> (Unit) = {}

    /**
     * One permit, taken before openCamera and given back by whichever device callback arrives, or
     * by the catch when openCamera throws; closeCamera also takes it.
     */
    internal val cameraOpenCloseLock = Semaphore(1)

    // JPEG orientation for the given display rotation and the sensor orientation
    fun getOrientation(rotation: Int)
            = (ORIENTATIONS.get(rotation) + sensorOrientation +270) % 360

    /**
     * Abort runs synchronously here, closing the camera and setting currentState to null before
     * the looper is told to quit. quitSafely still lets messages that are already due run. A later
     * onResume starts a new thread.
     */
    fun onPause() {
        next(abortState)
        backgroundHandler?.looper?.quitSafely()
        backgroundHandler = null
    }

    /**
     * Logs but carries on when a state is already active, so the chain starts again from
     * InitSurface.
     */
    fun onResume(activity: Activity, textureView: AutoFitTextureView?) {
        currentState?.let {
            Log.d(TAG, "Alrady started state=$it")
        }
        this.textureView = textureView
        cameraManager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager?
        this.activity = activity
        // Camera callbacks run on a thread of their own, so that closeCamera on the main thread can
        // wait for an open still in flight.
        backgroundHandler = Handler(HandlerThread(TAG).apply { start() }.looper)
        // Must come after the fields above are set, since InitSurface may move straight on to
        // OpenCamera inside this call, and OpenCamera reads activity, textureView and
        // backgroundHandler.
        next(initSurfaceState)
    }

    /**
     * Ignored unless the machine sits in Preview, so a call during a running capture sequence, or
     * before the session exists, has no effect.
     */
    fun takePicture(listener: (ImageReader) -> Unit) {
        if (currentState != previewState) return
        imageListener = listener
        next(autoFocusState)
    }

    /**
     * currentState is assigned before enter runs, so an enter that calls next itself, as
     * InitSurface and Abort can, finishes the new state rather than the old one. A
     * CameraAccessException from finish or enter closes the camera here without any further
     * transition.
     */
    internal fun next(newState: State?) {
        Log.d(TAG, "state: $currentState->$newState")
        try {
            currentState?.finish()
            currentState = newState
            newState?.enter()
        } catch (e: CameraAccessException) {
            Log.e(TAG, "next($newState)", e)
            closeCamera()
        }
    }

    /**
     * Each event hook defaults to doing nothing, so a callback that reaches a state without that
     * override is dropped. name is used only for logging through toString.
     */
    internal abstract class State(private val name: String) {
        open fun finish() {}

        abstract fun enter()

        open fun onSessionConfigured(session: CameraCaptureSession) {}

        open fun onCaptureResult(result: CaptureResult, isCompleted: Boolean) {}

        open fun onSurfaceTextureAvailable(width: Int, height: Int) {}

        open fun onCameraOpened(cameraDevice: CameraDevice) {}

        override fun toString() = name
    }

    /**
     * Holds back OpenCamera until the TextureView has a surface, because CreateSession needs its
     * SurfaceTexture.
     */
    private val initSurfaceState: State = object : State("InitSurface") {
        private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
                // Forwarded to the current state; only InitSurface acts on it.
                currentState?.onSurfaceTextureAvailable(width, height)
            }

            override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
                // Runs in any state, so a resize recomputes the preview transform.
                configureTransform(width, height)
            }

            // Returning true lets the view release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(texture: SurfaceTexture) = true

            override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {
            }
        }

        override fun enter() {
            // When the surface already exists no availability callback would come, so it advances
            // at once; otherwise it waits on the listener.
            if (textureView?.isAvailable ?: false) {
                next(openCameraState)
            } else {
                textureView?.surfaceTextureListener = surfaceTextureListener
            }
        }

        override fun onSurfaceTextureAvailable(width: Int, height: Int) {
            next(openCameraState)
        }
    }

    private val openCameraState: State = object : State("OpenCamera") {
        private val stateCallback = object : CameraDevice.StateCallback() {
            // Both failure callbacks give back the permit taken in enter, close the device they
            // receive and abort.
            override fun onDisconnected(cameraDevice: CameraDevice) {
                cameraOpenCloseLock.release()
                cameraDevice.close()
                next(abortState)
            }

            override fun onError(cameraDevice: CameraDevice, error: Int) {
                cameraOpenCloseLock.release()
                cameraDevice.close()
                Log.e(TAG, "CameraDevice:onError:$error")
                next(abortState)
            }

            override fun onOpened(cameraDevice: CameraDevice) {
                cameraOpenCloseLock.release()
                // Forwarded through currentState, so only OpenCamera stores the device and moves
                // on.
                currentState?.onCameraOpened(cameraDevice)
            }
        }

        override fun enter() {
            val activity = activity!!
            // Without CAMERA permission it returns and the machine stays in OpenCamera with
            // nothing opened.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PERMISSION_GRANTED) {
                return
            }
            // Each `?: return` here also leaves the machine in OpenCamera without a device.
            val cameraId = Camera2Util.getCameraId(cameraManager, Camera.CameraInfo.CAMERA_FACING_FRONT) ?: return
            val characteristics = cameraManager!!.getCameraCharacteristics(cameraId)
            val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return

            // The largest JPEG size by area sets the aspect ratio that chooseOptimalSize must
            // match.
            val largest = Collections.max(Arrays.asList(*map.getOutputSizes(ImageFormat.JPEG)), CompareSizesByArea())
            imageReader = Camera2Util.getMaxSizeImageReader(map, ImageFormat.JPEG)
            // This local size only feeds setPreviewSize; the previewSize field is chosen further
            // down.
            val previewSize = Camera2Util.getBestPreviewSize(map, imageReader)
            textureView?.setPreviewSize(previewSize.height, previewSize.width)
            val rotation = activity.windowManager.defaultDisplay.rotation
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?:
                return

            // True when display and sensor are a quarter turn apart, for example ROTATION_0 with a
            // sensor at 90 or 270. In that case width and height are exchanged before they are
            // compared with output sizes.
            val swappedDimensions = when (rotation) {
                Surface.ROTATION_0, Surface.ROTATION_180 -> when (sensorOrientation) {
                    90, 270 -> true
                    else -> false
                }
                Surface.ROTATION_90, Surface.ROTATION_270 -> when (sensorOrientation) {
                    0, 180 -> true
                    else -> false
                }
                else -> {
                    Log.e(TAG, "Display rotation is invalid: $rotation")
                    false
                }
            }

            val displaySize = Point()
            activity.windowManager.defaultDisplay.getSize(displaySize)
            var rotatedPreviewWidth = textureView!!.width
            var rotatedPreviewHeight = textureView!!.height
            var maxPreviewWidth = displaySize.x
            var maxPreviewHeight = displaySize.y

            // Example: a 1080x2000 view in ROTATION_0 on a 90-degree sensor is compared as
            // 2000x1080, and a 1080x2340 display gives limits of 2340x1080 before clamping.
            if (swappedDimensions) {
                rotatedPreviewWidth = textureView!!.height
                rotatedPreviewHeight = textureView!!.width
                maxPreviewWidth = displaySize.y
                maxPreviewHeight = displaySize.x
            }

            // Clamped to 1920x1080 whatever the display, so no larger preview stream can be
            // picked.
            if (maxPreviewWidth > 1920) {
                maxPreviewWidth = 1920
            }

            if (maxPreviewHeight > 1080) {
                maxPreviewHeight = 1080
            }

            this@Camera2StateMachine.previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture::class.java),
                rotatedPreviewWidth, rotatedPreviewHeight, maxPreviewWidth, maxPreviewHeight, largest)

            // ROTATION_180 passes the aspect ratio as width by height; every other rotation passes
            // height by width.
            when (rotation) {
                Surface.ROTATION_180 -> {
                    textureView?.setAspectRatio(this@Camera2StateMachine.previewSize!!.width,
                            this@Camera2StateMachine.previewSize!!.height)
                }
                else -> {
                    textureView?.setAspectRatio(this@Camera2StateMachine.previewSize!!.height,
                            this@Camera2StateMachine.previewSize!!.width)
                }
            }
            flashSupported = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) ?: false
            // The view size handed in is the chosen preview size with height and width exchanged,
            // not the view's measured size.
            configureTransform(this@Camera2StateMachine.previewSize!!.height, this@Camera2StateMachine.previewSize!!.width)

            try {
                // Waits up to 2500 ms for the single permit. A timeout or an interrupt leaves
                // enter as a RuntimeException, which next does not catch.
                if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                    throw RuntimeException("Time out waiting to lock camera opening.")
                }
                cameraManager?.openCamera(cameraId, stateCallback, backgroundHandler)
                Log.d(TAG, "openCamera:$cameraId")
            } catch (e: CameraAccessException) {
                // No device callback will come to release the lock.
                cameraOpenCloseLock.release()
                e.printStackTrace()
            } catch (e: InterruptedException) {
                throw RuntimeException("Interrupted while trying to lock camera opening.", e)
            }
        }

        // Stores the device before CreateSession, whose enter reads it with !!.
        override fun onCameraOpened(cameraDevice: CameraDevice) {
            this@Camera2StateMachine.cameraDevice = cameraDevice
            next(createSessionState)
        }
    }

    /**
     * Builds the preview request and a session that lists both the preview surface and the
     * ImageReader surface. A later still request may only target surfaces configured in the
     * session, so both are listed here.
     */
    private val createSessionState: State = object : State("CreateSession") {
        private val sessionCallback = object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
                // Forwarded to currentState; only CreateSession stores the session.
                currentState?.onSessionConfigured(cameraCaptureSession)
            }

            override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
                // A session that cannot be configured aborts, which closes the device.
                next(abortState)
            }
        }

        override fun enter() {
            // This builder is shared by Preview, AutoFocus and the exposure states. Triggers set
            // on it persist into later builds until TakePicture's finish() sets them back to idle.
            captureRequestBuilder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            val texture = textureView!!.surfaceTexture!!

            // The buffer size comes from the view's previewWidth and previewHeight, not from the
            // previewSize field.
            texture.setDefaultBufferSize(textureView!!.previewWidth, textureView!!.previewHeight)
            val surface = Surface(texture)
            captureRequestBuilder?.addTarget(surface)
            @Suppress("DEPRECATION")
            cameraDevice?.createCaptureSession(listOf(surface, imageReader!!.surface), sessionCallback, backgroundHandler)
        }

        override fun onSessionConfigured(session: CameraCaptureSession) {
            captureSession = session
            next(previewState)
        }
    }

    private val previewState: State = object : State("Preview") {
        // After a capture, this runs right after TakePicture's finish. The AE mode set here
        // therefore replaces the one finish left, and this repeating request replaces the one
        // finish started.
        override fun enter() {
            captureRequestBuilder?.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
            captureRequestBuilder?.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH)
            captureSession?.setRepeatingRequest(captureRequestBuilder!!.build(), captureCallback, backgroundHandler)
        }
    }

    /**
     * Shared by the repeating preview and every one-shot capture, so a state's onCaptureResult
     * also sees results of the repeating preview request, partial ones included.
     */
    private val captureCallback = object : CameraCaptureSession.CaptureCallback() {
        private fun processResult(result: CaptureResult, completed: Boolean) {
            try {
                currentState?.onCaptureResult(result, completed)
            } catch (e: CameraAccessException) {
                Log.e(TAG, "handle():", e)
                // A state's access error aborts here, which closes the camera through Abort.
                next(abortState)
            }
        }

        override fun onCaptureProgressed(session: CameraCaptureSession,
                                         request: CaptureRequest, partialResult: CaptureResult) {
            processResult(partialResult, false)
        }

        override fun onCaptureCompleted(session: CameraCaptureSession,
                                        request: CaptureRequest, result: TotalCaptureResult) {
            processResult(result, true)
        }
    }

    /**
     * Sends one AF trigger start, then reads the AF state of each result. A result without an AF
     * state goes straight to TakePicture. A locked state, focused or not, goes to TakePicture when
     * AE is absent or converged, and to AutoExposure otherwise. Any other AF state waits for the
     * next result.
     */
    private val autoFocusState: State = object : State("AutoFocus") {
        override fun enter() {
            captureRequestBuilder?.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START)
            captureSession?.capture(captureRequestBuilder!!.build(), captureCallback, backgroundHandler)
        }

        override fun onCaptureResult(result: CaptureResult, isCompleted: Boolean) {
            val af = result.get(CaptureResult.CONTROL_AF_STATE)
            when {
                af == null -> next(takePictureState)
                af == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || af == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED -> {
                    val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                    if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                        next(takePictureState)
                    } else {
                        next(autoExposureState)
                    }
                }
            }
        }
    }

    /**
     * Starts an AE precapture sequence, then moves on once a result reports no AE state,
     * FLASH_REQUIRED or PRECAPTURE; other AE states keep it waiting.
     */
    private val autoExposureState: State = object : State("AutoExposure") {
        override fun enter() {
            captureRequestBuilder?.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START)
            captureSession?.capture(captureRequestBuilder!!.build(), captureCallback, backgroundHandler)
        }

        override fun onCaptureResult(result: CaptureResult, isCompleted: Boolean) {
            val ae = result.get(CaptureResult.CONTROL_AE_STATE)
            if (ae == null || ae == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED || ae == CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                next(noAutoExposureState)
            }
        }
    }

    /**
     * Sets the precapture trigger back to idle on the shared builder, then waits until AE is
     * absent or leaves PRECAPTURE before the still capture.
     */
    private val noAutoExposureState: State = object : State("NoAutoExposure") {
        override fun enter() {
            captureRequestBuilder?.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE)
            captureSession?.capture(captureRequestBuilder!!.build(), captureCallback, backgroundHandler)
        }

        override fun onCaptureResult(result: CaptureResult, isCompleted: Boolean) {
            val ae = result.get(CaptureResult.CONTROL_AE_STATE)
            if (ae == null || ae != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                next(takePictureState)
            }
        }
    }

    /**
     * Builds a separate still-capture request aimed only at the ImageReader, with continuous AF
     * and auto flash where the device has a flash. The stored listener is attached just before the
     * capture, so it receives that image on the handler thread.
     */
    private val takePictureState: State = object : State("TakePicture") {
        override fun enter() {
            // Returns with the machine still in TakePicture if there is no activity or device.
            if (activity == null || cameraDevice == null) return
            val captureBuilder = cameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
            captureBuilder?.addTarget(imageReader!!.surface)
            captureBuilder?.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
            applyFlash(captureBuilder)
            imageReader?.setOnImageAvailableListener(imageListener, backgroundHandler)
            // On API levels up to N, the repeating preview and any pending captures are stopped
            // before the still request is sent.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                captureSession?.stopRepeating()
                captureSession?.abortCaptures()
            }
            captureSession?.capture(captureBuilder!!.build(), captureCallback, backgroundHandler)
        }

        // Runs on every exit from TakePicture, including next(previewState) after the capture. It
        // sends the AF cancel once, keeps AE on with the flash off on the shared builder, sets the
        // triggers back to idle and restarts the repeating preview with it.
        override fun finish() {
            captureRequestBuilder?.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL)
            captureRequestBuilder?.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
            captureRequestBuilder?.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF)
            captureSession?.capture(captureRequestBuilder!!.build(), captureCallback, backgroundHandler)
            captureRequestBuilder?.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE)
            captureRequestBuilder?.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE)
            captureSession?.setRepeatingRequest(captureRequestBuilder!!.build(), captureCallback, backgroundHandler)
        }

        override fun onCaptureResult(result: CaptureResult, isCompleted: Boolean) {
            // The first result, partial or complete, ends the sequence and goes back to Preview,
            // where takePicture starts the next capture.
            next(previewState)
        }

        // Without a flash, the still request keeps the template's default AE mode.
        private fun applyFlash(captureBuilder: CaptureRequest.Builder?) {
            if (!flashSupported || captureBuilder == null) return
            captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH)
        }
    }

    /**
     * Closes everything, then clears currentState from inside its own enter; Abort's finish does
     * nothing, so the nested next(null) only logs and sets null.
     */
    internal val abortState: State = object : State("Abort") {
        override fun enter() {
            closeCamera()
            next(null)
        }
    }

    /**
     * Multiplies as Long so that large areas cannot overflow Int, and signum turns the difference
     * into -1, 0 or 1.
     */
    internal class CompareSizesByArea : Comparator<Size> {
        override fun compare(lhs: Size, rhs: Size) =
                java.lang.Long.signum(lhs.width.toLong() * lhs.height - rhs.width.toLong() * rhs.height)
    }

    /**
     * Builds the TextureView matrix for the display rotation and does nothing until textureView,
     * previewSize and activity are all set. For ROTATION_90 or ROTATION_270 it maps the view onto
     * the buffer centred on the view and scales so the buffer covers the view. It then rotates by
     * 90 * (rotation - 2): -90 for ROTATION_90 (value 1) and 90 for ROTATION_270 (value 3).
     * ROTATION_180 only turns it half way; ROTATION_0 keeps the identity matrix.
     */
    internal fun configureTransform(viewWidth: Int, viewHeight: Int) {
        val textureView = textureView ?: return
        val previewSize = previewSize ?: return
        val activity = this.activity ?: return
        val rotation = activity.windowManager.defaultDisplay.rotation
        val matrix = Matrix()
        val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        val bufferRect = RectF(0f, 0f, previewSize.height.toFloat(), previewSize.width.toFloat())
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
            // Example: a 1920x1080 view with a 1280x960 preview gives max(1080/1280, 1920/960) =
            // max(0.84375, 2.0) = 2.0.
            val scale = Math.max(viewHeight.toFloat() / previewSize.height,
                        viewWidth.toFloat() / previewSize.width)
            matrix.postScale(scale, scale, centerX, centerY)
            matrix.postRotate((90f * (rotation - 2)), centerX, centerY)
        } else if (Surface.ROTATION_180 == rotation) {
            matrix.postRotate(180f, centerX, centerY)
        }
        textureView.setTransform(matrix)
    }

    /**
     * Takes the open/close permit first, so it cannot run between openCamera and its device
     * callback. It then closes session, device and reader in that order and nulls each, so a later
     * OpenCamera starts from empty fields. The finally gives the permit back.
     */
    private fun closeCamera() {
        try {
            cameraOpenCloseLock.acquire()
            captureSession?.close()
            captureSession = null
            cameraDevice?.close()
            cameraDevice = null
            imageReader?.close()
            imageReader = null
        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera closing.", e)
        } finally {
            cameraOpenCloseLock.release()
        }
    }
}
