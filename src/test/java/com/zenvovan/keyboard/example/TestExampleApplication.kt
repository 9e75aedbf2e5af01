package com.zenvovan.keyboard.example

import com.google.firebase.analytics.FirebaseAnalytics
import com.zenvovan.keyboard.sdk.KeyboardSDK
import com.zenvovan.keyboard.sdk.clearAdSdk
import com.zenvovan.keyboard.sdk.clearInstances
import com.zenvovan.keyboard.sdk.database.DatabaseManager
import com.zenvovan.keyboard.sdk.keyboard.stamp.ApiClient

/**
 * Robolectric's application for the tests (its name is the example's with "Test" before it): each
 * test starts as a new process would, without the singletons and events of the test before.
 */
open class TestExampleApplication : ExampleApplication() {

    override fun onCreate() {
        clearInstances(KeyboardSDK::class.java, DatabaseManager::class.java, ApiClient::class.java)
        clearAdSdk()
        FirebaseAnalytics.getInstance(this).events.clear()
        super.onCreate()
    }
}
