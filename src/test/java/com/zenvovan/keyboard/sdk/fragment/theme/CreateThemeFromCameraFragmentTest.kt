package com.zenvovan.keyboard.sdk.fragment.theme

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import com.zenvovan.keyboard.example.ExampleStart.Companion.waitFor
import com.zenvovan.keyboard.example.MainActivity
import com.zenvovan.keyboard.sdk.KeyboardSDK
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.activity.CreateThemeFromCameraActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CreateThemeFromCameraFragmentTest {

    @Test
    fun cameraScreenAsksForTheCameraAndSendsTheCapturedImageToCrop() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        KeyboardSDK.sharedInstance(main)!!.startCreateThemeFromCameraActivity(main, listOf(Color.BLACK), listOf(Color.GRAY))
        val activity = Robolectric.buildActivity(CreateThemeFromCameraActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()

        val fragment = activity.supportFragmentManager.findFragmentById(R.id.container) as CreateThemeFromCameraFragment
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Camera permission is required to use the camera.", ShadowToast.getTextOfLatestToast())
        // a shutter tap before the preview runs takes no picture and keeps the screen
        activity.findViewById<View>(R.id.imageButton1).performClick()
        assertFalse(activity.isFinishing)

        // the picture the camera hands back is turned upright and opened in the crop screen
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        fragment.pictureCallback.onPictureTaken(jpeg, null)
        waitFor { activity.supportFragmentManager.findFragmentById(R.id.container) is EditImageFragment }
        val crop = activity.supportFragmentManager.findFragmentById(R.id.container) as EditImageFragment
        waitFor { crop.view?.findViewById<ImageView>(R.id.crop_image_view)?.drawable != null }
        val picture = (crop.requireView().findViewById<ImageView>(R.id.crop_image_view).drawable as BitmapDrawable).bitmap
        assertEquals(600 to 800, picture.width to picture.height)
    }
}
