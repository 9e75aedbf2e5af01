/*
 * Reads this app's own package details: its label, the authority of its FileProvider component and
 * its version name. Each getter returns null instead of throwing when the context is null or the
 * package manager can't find the entry. A shared instance on the application context comes from
 * sharedInstance, and building an instance logs the label.
 */
package com.zenvovan.keyboard.sdk.util

import android.content.ComponentName
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.util.Log
import androidx.core.content.FileProvider

/**
 * The constructor is public, so instances can also be made apart from sharedInstance.
 */
class PackageUtil(private val context: Context?) {

    fun getApplicationName(): String? {
        val context = context ?: return null
        val applicationInfo: ApplicationInfo
        try {
            applicationInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            return applicationInfo.loadLabel(context.packageManager).toString()
        } catch (e: PackageManager.NameNotFoundException) {
        }

        return null
    }

    /**
     * Looks up the provider registered under the FileProvider class in this package. It is null if
     * the manifest declares none under that class name.
     */
    fun getFileProviderAuthorities(): String? {
        val context = context ?: return null
        var provider: ProviderInfo? = null
        try {
            provider = context.packageManager.getProviderInfo(ComponentName(context, FileProvider::class.java), PackageManager.GET_META_DATA)
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return provider?.authority
    }

    fun getVersionName(): String? {
        var pInfo: PackageInfo? = null
        val context = context ?: return null
        val pm = context.packageManager
        try {
            pInfo = pm.getPackageInfo(context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return pInfo?.versionName
    }

    /**
     * Runs in every instance, logging the label at debug level, or nothing when it is null.
     */
    init {
        getApplicationName()?.let { Log.d(TAG, it) }
    }

companion object {

    private const val TAG = "PackageUtil"
    private var instance: PackageUtil? = null

    @JvmStatic
    fun sharedInstance(context: Context?): PackageUtil {
        if (instance == null) {
            /** コンテキスト引数がApplicationContext以外の場合、そのコンテキストのライフサイクルに設定されるので
             * ライフサイクルに寄らないようにするためにApplicationContextをセットする */
            instance = PackageUtil(context?.applicationContext)
        }
        return instance!!
    }
}

}
