/*
 * Robolectric tests for the camera theme screen: they check the permission request, the shutter,
 * the upright rotation of the captured image, the preview views kept by CameraUtil, and the
 * camera2 state log across pause and resume. The first and third tests start the screen the same
 * way. The SDK launcher records an intent on MainActivity, and that intent is handed to
 * Robolectric.buildActivity. The third test depends on AnsweringCaptureSession to complete
 * captures. It follows the state machine by reading "state: " lines from the Camera2StateMachine
 * log tag.
 */
package com.zenvovan.keyboard.sdk.fragment.theme

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.util.Size
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.zenvovan.keyboard.example.ExampleStart.Companion.waitFor
import com.zenvovan.keyboard.example.MainActivity
import com.zenvovan.keyboard.sdk.KeyboardSDK
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.activity.CreateThemeFromCameraActivity
import com.zenvovan.keyboard.sdk.util.CameraUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowTotalCaptureResult
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.io.ByteArrayOutputStream

/**
 * Native graphics make Bitmap compress and decode produce real images, so the first test can read
 * back the real width and height of the decoded picture.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CreateThemeFromCameraFragmentTest {

    @Test
    fun cameraScreenAsksForTheCameraAndSendsTheCapturedImageToCrop() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Under Robolectric the launcher only records the started intent on MainActivity;
        // nextStartedActivity on the next line takes it so the real screen can be built from it.
        KeyboardSDK.sharedInstance(main)!!.startCreateThemeFromCameraActivity(main, listOf(Color.BLACK), listOf(Color.GRAY))
        val controller = Robolectric.buildActivity(CreateThemeFromCameraActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val activity = controller.get()

        val fragment = activity.supportFragmentManager.findFragmentById(R.id.container) as CreateThemeFromCameraFragment
        // The screen asks for the permission during setup, and the shadow keeps that last request
        // so the test can answer it by hand.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // Passing the recorded request code and permissions back with PERMISSION_DENIED follows
        // the denial path, which must show the toast below.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Camera permission is required to use the camera.", ShadowToast.getTextOfLatestToast())
        // the resume after the answer asks no more
        controller.pause().resume()
        // assertSame on the recorded request object shows that no new request replaced it during
        // the pause and resume.
        assertSame(request, shadowOf(activity).lastRequestedPermission)
        // a shutter tap before the preview runs takes no picture and keeps the screen
        activity.findViewById<View>(R.id.imageButton1).performClick()
        assertFalse(activity.isFinishing)

        // the picture the camera hands back is turned upright and opened in the crop screen
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        // The fragment's picture callback gets an 800x600 landscape JPEG directly, with a null
        // camera, so no camera device is needed to reach the crop screen.
        fragment.pictureCallback.onPictureTaken(jpeg, null)
        waitFor { activity.supportFragmentManager.findFragmentById(R.id.container) is EditImageFragment }
        val crop = activity.supportFragmentManager.findFragmentById(R.id.container) as EditImageFragment
        waitFor { crop.view?.findViewById<ImageView>(R.id.crop_image_view)?.drawable != null }
        val picture = (crop.requireView().findViewById<ImageView>(R.id.crop_image_view).drawable as BitmapDrawable).bitmap
        // The 800x600 input comes back as 600 wide and 800 tall: width and height swap, which is a
        // quarter turn.
        assertEquals(600 to 800, picture.width to picture.height)
    }

    @Test
    fun cameraReopenedAfterReleaseShowsOnePreview() {
        // Registers legacy camera id 0 with default info so CameraUtil has a camera to open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        val container = FrameLayout(RuntimeEnvironment.getApplication())
        val camera = CameraUtil().apply { context = container.context }
        // Open, release, reopen must leave exactly one child in the container, so a reopen after
        // release adds no second preview; the final release must remove it again.
        camera.openCurrentCamera(container)
        camera.releaseCamera()
        camera.reopenCamera()
        assertEquals(1, container.childCount)
        camera.releaseCamera()
        assertEquals(0, container.childCount)
    }

    /**
     * The custom shadow applies only to this test, so the other tests keep the stock capture
     * session.
     */
    @Test
    @Config(shadows = [AnsweringCaptureSession::class])
    fun liveCameraTakesAPictureAgainAfterEachCaptureAndPausesWhileOpening() {
        val context = RuntimeEnvironment.getApplication()
        // With the permission granted up front, the camera can open without a request dialog.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        // Describes a front camera with sensor orientation 270 and 640x480 outputs, so the screen
        // finds a picture size and a preview size.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
            shadowOf(it).set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
            shadowOf(it).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21 /* the HAL's JPEG blob */, Size(640, 480)).addOutputSize(Size(640, 480)).build())
        }
        // Registered as id "1", this is the only camera the CameraManager lists here.
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("1", characteristics)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        KeyboardSDK.sharedInstance(main)!!.startCreateThemeFromCameraActivity(main, listOf(Color.BLACK), listOf(Color.GRAY))
        val controller = Robolectric.buildActivity(CreateThemeFromCameraActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val activity = controller.get()
        val textureView = activity.findViewById<TextureView>(R.id.TextureView)
        // A lambda, so each call reads the log again and sees transitions logged since the last
        // check.
        val states = { ShadowLog.getLogsForTag("Camera2StateMachine").map { it.msg }.filter { it.startsWith("state: ") } }
        textureView.setSurfaceTexture(SurfaceTexture(0))
        // Robolectric creates no real surface, so a SurfaceTexture is attached and the listener is
        // called by hand with a 480x640 portrait size to start opening the camera.
        textureView.surfaceTextureListener!!.onSurfaceTextureAvailable(textureView.surfaceTexture!!, 480, 640)

        // a pause while the camera is still opening closes it and returns
        controller.pause().resume()
        waitFor { states().last().endsWith("->Preview") }
        // the capture goes back to the preview, and the shutter takes a picture again, also back from the editor
        activity.findViewById<View>(R.id.imageButton1).performClick()
        // This transition appears only because AnsweringCaptureSession completes the capture;
        // without it the state machine would wait on focus and exposure.
        waitFor { "state: TakePicture->Preview" in states() }
        controller.pause().resume()
        waitFor { states().last().endsWith("->Preview") }
        activity.findViewById<View>(R.id.imageButton1).performClick()
        // Counting the TakePicture->Preview transitions shows that the shutter press after the
        // second resume took a second picture, not just the first.
        val pictures = { states().count { it == "state: TakePicture->Preview" } }
        waitFor { pictures() == 2 }
        assertEquals(2, pictures())
    }
}

/** Answers each capture with an empty result, as a camera whose focus and exposure need no wait. */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
class AnsweringCaptureSession : ShadowCameraCaptureSessionImpl() {
    /**
     * Robolectric injects the real session here; it is handed back as the session argument of
     * onCaptureCompleted.
     */
    @RealObject private lateinit var session: CameraCaptureSession

    /**
     * The completion is posted to the caller's handler instead of being called inline, so it
     * arrives later on that handler's looper, as a real capture result would; 1 is returned as the
     * capture sequence id.
     */
    @Implementation
    override fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback, handler: Handler): Int {
        handler.post { callback.onCaptureCompleted(session, request, ShadowTotalCaptureResult.newTotalCaptureResult()) }
        return 1
    }
}
