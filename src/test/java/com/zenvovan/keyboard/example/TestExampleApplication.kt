package com.zenvovan.keyboard.example

import androidx.core.content.FileProvider
import com.google.firebase.analytics.FirebaseAnalytics
import com.zenvovan.keyboard.sdk.KeyboardSDK
import com.zenvovan.keyboard.sdk.clearAdSdk
import com.zenvovan.keyboard.sdk.clearInstances
import com.zenvovan.keyboard.sdk.database.DatabaseManager
import com.zenvovan.keyboard.sdk.keyboard.stamp.ApiClient
import com.zenvovan.keyboard.sdk.keyboard.stamp.FileManager
import com.zenvovan.keyboard.sdk.util.BitmapUtil
import com.zenvovan.keyboard.sdk.util.CustomThemeUtil
import com.zenvovan.keyboard.sdk.util.GalleryUtil
import com.zenvovan.keyboard.sdk.util.KeyboardUtil
import com.zenvovan.keyboard.sdk.util.PackageUtil
import com.zenvovan.keyboard.sdk.util.PermissionUtil

/**
 * Robolectric's application for the tests (its name is the example's with "Test" before it): each
 * test starts as a new process would, without the singletons and events of the test before.
 */
open class TestExampleApplication : ExampleApplication() {

    override fun onCreate() {
        clearInstances(KeyboardSDK::class.java, DatabaseManager::class.java, ApiClient::class.java, KeyboardUtil::class.java,
            GalleryUtil::class.java, CustomThemeUtil::class.java, BitmapUtil::class.java, FileManager::class.java,
            PackageUtil::class.java, PermissionUtil::class.java)
        clearAdSdk()
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        FirebaseAnalytics.getInstance(this).events.clear()
        super.onCreate()
    }
}
