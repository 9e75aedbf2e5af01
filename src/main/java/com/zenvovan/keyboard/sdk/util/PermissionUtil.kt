/*
 * Checks runtime permissions and requests missing ones, reducing the outcome to one
 * granted-or-denied answer for a callback. If every permission is already granted, the callback
 * runs at once. Otherwise the callback is stored in the shared instance and the system is asked
 * under PERMISSION_REQUEST_CODE. The host must forward onRequestPermissionsResult, which reports
 * on the main thread after 250 ms.
 */
package com.zenvovan.keyboard.sdk.util

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.core.content.ContextCompat

class PermissionUtil private constructor(private val context: Context?) {
    /**
     * Holds the latest request's callback and is not cleared after delivery. Each later forwarded
     * result with this code calls it again.
     */
    private var permissionCallback: RequestPermissionCallback? = null

    interface RequestPermissionCallback {
        fun onRequestPermission(isGranted: Boolean)
    }

    /**
     * True only when every permission is granted. An empty array gives true because nothing fails,
     * and a null context gives false.
     */
    fun isPermit(permissions: Array<String>): Boolean {
        val context = context ?: return false
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    /**
     * Results with other request codes are ignored.
     */
    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        when (requestCode) {
            PERMISSION_REQUEST_CODE -> {
                // Every entry must be granted. An empty result array (an interrupted request) is a denial.
                val isPermit = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }

                // The delayed post makes the callback run on the main thread, 250 ms after the
                // result.
                ThreadUtil.callDelayed({
                    if (permissionCallback != null) {
                        permissionCallback!!.onRequestPermission(isPermit)
                    }
                }, 250)
            }
        }
    }

    /**
     * The activity must be non-null, since it is passed on with !!.
     */
    fun requestPermissions(activity: Activity?, permissions: Array<String>, callback: RequestPermissionCallback?) {
        if (isPermit(permissions)) {
            callback?.onRequestPermission(true)
            return
        }
        permissionCallback = callback
        ActivityCompat.requestPermissions(activity!!, permissions, PERMISSION_REQUEST_CODE)
    }

    /**
     * The system result goes to the fragment's onRequestPermissionsResult, which must forward it
     * here.
     */
    fun requestPermissions(fragment: Fragment, permissions: Array<String>, callback: RequestPermissionCallback?) {
        if (isPermit(permissions)) {
            callback?.onRequestPermission(true)
            return
        }
        permissionCallback = callback
        fragment.requestPermissions(permissions, PERMISSION_REQUEST_CODE)
    }

    companion object {
        private var instance: PermissionUtil? = null

        fun sharedInstance(context: Context?): PermissionUtil {
            if (instance == null) {
                /** コンテキスト引数がApplicationContext以外の場合、そのコンテキストのライフサイクルに設定されるので
                 * ライフサイクルに寄らないようにするためにApplicationContextをセットする */
                instance = PermissionUtil(context?.applicationContext)
            }
            return instance!!
        }

        /**
         * Public so hosts can match this code when forwarding results.
         */
        const val PERMISSION_REQUEST_CODE = 10000
    }
}
