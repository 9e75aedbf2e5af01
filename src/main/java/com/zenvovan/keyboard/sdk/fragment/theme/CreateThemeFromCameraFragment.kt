/*
 * Shows a camera preview in a TextureView through Camera2StateMachine and turns a shutter press
 * into a rotated bitmap. That bitmap is saved to a temp file in the external cache directory, and
 * the path is handed to CreateThemeActivity.startEditImage. onViewCreated creates the state
 * machine and wires the shutter button; onResume asks for the camera permission and resumes the
 * machine with the preview view, and onPause pauses it. A second capture path through CameraUtil,
 * started by CaptureAction, lands in pictureCallback, which retries decoding with larger sample
 * sizes when memory runs out.
 */
package com.zenvovan.keyboard.sdk.fragment.theme

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.Camera
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.zenvovan.keyboard.sdk.ProgressDialog
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.activity.CreateThemeActivity
import com.zenvovan.keyboard.sdk.app.Fragment
import com.zenvovan.keyboard.sdk.util.Camera2StateMachine
import com.zenvovan.keyboard.sdk.util.CameraUtil
import com.zenvovan.keyboard.sdk.util.FileUtil
import com.zenvovan.keyboard.sdk.widget.AutoFitTextureView

class CreateThemeFromCameraFragment : Fragment() {

    /**
     * Preview surface passed to the state machine on each resume; null until onViewCreated.
     */
    private var textureView: AutoFitTextureView? = null
    /**
     * Created in onViewCreated; onResume and onPause forward to it, and onClickShutter captures
     * through it.
     */
    private var cameraStateMachine: Camera2StateMachine? = null
    var cameraUtil: CameraUtil? = null
    /**
     * Set by the first shutter press to block repeats; only onResume clears it.
     */
    private var isCapturing = false
    // Set once the camera permission is denied, so that the resume after the answer asks no more.
    private var isPermissionDenied = false
    /**
     * Shown by CaptureAction before a CameraUtil capture.
     */
    var progressDialog = ProgressDialog.newInstance("画像読み込み中…")

    val pictureCallback =
        Camera.PictureCallback { data, camera ->
            if (cameraUtil != null) {
                // The camera is released and a collection is requested before the memory-heavy
                // decode.
                cameraUtil!!.releaseCamera()
            }
            System.gc()
            var bitmap: Bitmap? = null
            var imageOk = false
            // Each OutOfMemoryError raises inSampleSize by one, so sizes 1 through 9 are tried.
            var sampleSize = 1
            // Retry decoding with a larger sample size while memory runs out
            while (!imageOk && sampleSize < 10) {
                try {
                    val options = BitmapFactory.Options()
                    options.inSampleSize = sampleSize
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.size, options)
                    // Rotation is inside the try, so running out of memory while rotating also
                    // leads to a retry at a larger sample size.
                    bitmap = rotateBitmap(bitmap, 90.0f)
                    imageOk = true
                } catch (e: OutOfMemoryError) {
                    System.gc()
                    sampleSize++
                }
            }
            if (!imageOk) {
                // Reached after all nine sizes fail; an alert is shown and nothing is saved.
                AlertDialog.Builder(activity)
                    .setTitle("申し訳ございません")
                    .setMessage("ご利用中の端末ではハードウェア的に厳しいため、本機能はご利用いただけません。")
                    .setPositiveButton("OK", null)
                    .show()
                return@PictureCallback
            }
            // Resolved once here, before the save's callback runs; with no activity, no editor is
            // started.
            val createThemeActivity = activity as CreateThemeActivity?
            FileUtil.saveToTempFile(
                bitmap,
                if (activity != null) activity!!.externalCacheDir else null,
                object : FileUtil.SaveToTempFileCallback {
                    override fun onTempFileSaved(path: String?) {
                        // The bitmap is recycled only once the callback reports the saved path.
                        bitmap?.recycle()
                        createThemeActivity?.startEditImage(path, false)
                    }
                }
            )
        }

    fun onClickShutter() {
        if (isCapturing) {
            return
        }
        isCapturing = true
        cameraStateMachine?.takePicture {
            // The latest image's first plane holds the captured bytes, which are copied out before
            // the image is closed and returned to its reader.
            val image = it.acquireLatestImage()
            val buffer = image.planes[0].buffer
            val data = ByteArray(buffer.remaining())
            buffer.get(data)
            val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
            image.close()
            // The state machine converts the display rotation into the degrees to turn the
            // picture.
            val orientation =
                cameraStateMachine!!.getOrientation(activity!!.windowManager.defaultDisplay.rotation)
            val rotatedBitmap = rotateBitmap(bitmap, orientation.toFloat())
            // A turn of 0 degrees hands back the same bitmap, which the save still needs.
            if (rotatedBitmap !== bitmap) bitmap.recycle()
            val createThemeActivity = activity as CreateThemeActivity?
            FileUtil.saveToTempFile(
                rotatedBitmap,
                activity?.externalCacheDir,
                object : FileUtil.SaveToTempFileCallback {
                    override fun onTempFileSaved(path: String?) {
                        createThemeActivity?.startEditImage(path, false)
                    }
                }
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The base Fragment's view is used when it supplies one; the camera layout is inflated
        // only otherwise.
        val view = super.onCreateView(inflater, container, savedInstanceState)
        if (view != null) {
            return view
        }
        return inflater.inflate(R.layout.fragment_create_theme_from_camera, container, false)
    }

    override fun onPause() {
        if (cameraStateMachine != null) {
            // The camera is paused before the fragment's own pause.
            cameraStateMachine!!.onPause()
        }
        super.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == cameraPermissionRequestCode) {
            // An empty result array means the request was interrupted. That case is treated as a
            // denial: a toast, and no more asking on resume.
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                isPermissionDenied = true
                Toast.makeText(
                    context,
                    "Camera permission is required to use the camera.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // The permission is asked for again on every resume until it is granted or denied.
        if (!isPermissionDenied) requestCameraPermission()
        // Back from the editor, the shutter takes a picture again.
        isCapturing = false

        val activity: Activity? = activity
        if (activity is Activity) {
            if (cameraStateMachine != null) {
                // The state machine resumes only while the fragment is attached to an activity.
                cameraStateMachine!!.onResume(activity, textureView)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        textureView = findViewById(R.id.TextureView)
        // A fresh machine is created for each view; onResume, which runs after this, resumes it
        // with textureView.
        cameraStateMachine = Camera2StateMachine()

        val shutterButton = findViewById<View>(R.id.imageButton1)
        shutterButton?.setOnClickListener(View.OnClickListener { onClickShutter() })
    }

    /**
     * Requests the camera permission if it has not been granted yet.
     */
    private fun requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED) {
            // The fragment's own request routes the answer to onRequestPermissionsResult here,
            // matched by cameraPermissionRequestCode.
            requestPermissions(
                arrayOf(Manifest.permission.CAMERA),
                cameraPermissionRequestCode
            )
        }
    }

    /**
     * A function object that runs showDialogAndCapture, whose result arrives in pictureCallback.
     */
    private inner class CaptureAction : () -> Unit {
        /**
         * Shows the progress dialog and takes a picture.
         */
        fun showDialogAndCapture() {
            progressDialog.show(fragmentManager!!, "TAG")
            cameraUtil?.takePicture(pictureCallback)
        }

        override fun invoke() {
            showDialogAndCapture()
        }
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult to recognise the camera request.
         */
        private val cameraPermissionRequestCode = 200
        fun newInstance(): CreateThemeFromCameraFragment {
            val args = Bundle()
            val fragment = CreateThemeFromCameraFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Returns a filtered, rotated copy; width and height swap at 90 or 270 degrees, so 4000x3000
     * at 90 gives 3000x4000. At 0 degrees over the full area, createBitmap may return src itself,
     * which the shutter path checks.
     */
    private fun rotateBitmap(src: Bitmap, degree: Float): Bitmap {
        val bitmapWidth = src.width
        val bitmapHeight = src.height
        val matrix = Matrix()
        matrix.postRotate(degree)
        return Bitmap.createBitmap(
            src,
            0, 0,
            bitmapWidth,
            bitmapHeight,
            matrix,
            true
        )
    }
}
