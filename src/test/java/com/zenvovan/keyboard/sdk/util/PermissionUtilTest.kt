/*
 * Checks that a permission request answered with an empty grant array, as Android delivers when a
 * request is interrupted, reaches the callback once as a denial.
 */
package com.zenvovan.keyboard.sdk.util

import android.Manifest
import android.app.Activity
import com.zenvovan.keyboard.sdk.settle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** PermissionUtil as the stamp panel's save asks it for the storage permission. */
@RunWith(RobolectricTestRunner::class)
class PermissionUtilTest {

    @Test
    fun anInterruptedRequestIsADenial() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val answers = mutableListOf<Boolean>()
        val permissions = PermissionUtil.sharedInstance(activity)
        permissions.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), object : PermissionUtil.RequestPermissionCallback {
            override fun onRequestPermission(isGranted: Boolean) { answers += isGranted }
        })
        // The empty result array stands for the interrupted request.
        permissions.onRequestPermissionsResult(PermissionUtil.PERMISSION_REQUEST_CODE, intArrayOf())
        // settle runs the posted callback; exactly one false must arrive.
        settle()
        assertEquals(listOf(false), answers)
    }
}
