package com.zenvovan.keyboard.sdk.fragment.theme

import com.zenvovan.keyboard.sdk.clearInstances
import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.view.View
import com.zenvovan.keyboard.example.MainActivity
import com.zenvovan.keyboard.sdk.KeyboardSDK
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.activity.CreateThemeFromCameraActivity
import com.zenvovan.keyboard.sdk.database.DatabaseManager
import com.zenvovan.keyboard.sdk.util.KeyboardUtil
import com.zenvovan.keyboard.sdk.widget.AutoFitTextureView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CreateThemeFromCameraFragmentTest {

    @Test
    fun cameraScreenOpensAndAsksForTheCamera() {
        clearInstances(KeyboardSDK::class.java, DatabaseManager::class.java, KeyboardUtil::class.java)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        KeyboardSDK.sharedInstance(main)!!.startCreateThemeFromCameraActivity(main, listOf(Color.BLACK), listOf(Color.GRAY))
        val activity = Robolectric.buildActivity(CreateThemeFromCameraActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()

        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is CreateThemeFromCameraFragment)
        assertTrue(activity.findViewById<View>(R.id.TextureView) is AutoFitTextureView)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Camera permission is required to use the camera.", ShadowToast.getTextOfLatestToast())
        // a shutter tap before the preview runs takes no picture and keeps the screen
        activity.findViewById<View>(R.id.imageButton1).performClick()
        assertFalse(activity.isFinishing)
    }
}
