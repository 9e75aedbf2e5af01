package com.zenvovan.keyboard.sdk

import com.norbemex.sdk.AdManager
import com.norbemex.sdk.DataManager
import com.norbemex.sdk.OmegaAdManager
import com.norbemex.sdk.SuggestManager
import com.norbemex.sdk.db.AppDatabaseSingleton
import com.norbemex.sdk.manipulator.StockKeywordsManipulator

/** Clears static fields: the singletons outlive a test's application and files. */
fun clearStatics(vararg fields: Pair<Class<*>, String>) {
    for ((type, field) in fields) type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
}

/** Clears the `instance` singleton of each type. */
fun clearInstances(vararg types: Class<*>) = clearStatics(*types.map { it to "instance" }.toTypedArray())

/** Clears the ad SDK's singletons and its download flag. */
fun clearAdSdk() {
    clearStatics(AdManager::class.java to "context", AdManager::class.java to "dataManager",
        DataManager::class.java to "sharedInstance", OmegaAdManager::class.java to "sharedInstance",
        SuggestManager::class.java to "sharedInstance", StockKeywordsManipulator::class.java to "sharedInstance",
        AppDatabaseSingleton::class.java to "instance", AppDatabaseSingleton::class.java to "instanceKeyword")
    OmegaAdManager::class.java.getDeclaredField("isDownloading").apply { isAccessible = true }.set(null, false)
}
