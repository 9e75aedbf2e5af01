/*
 * Singleton entry point that starts attribution tracking, stores the caller's settings and starts
 * the ad configuration fetch. setupInActivity and setupInService both run init. init starts
 * Adjust, registers pause/resume forwarding, creates the data manager and passes the hash and keys
 * to OmegaAdManager and SuggestManager. It then lets registerUserInfo persist the settings before
 * the config fetch runs. The context field is shared state: init or initializePoikey sets it, and
 * the later calls read it, returning a default or doing nothing while it is null.
 */
package com.norbemex.sdk

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.common.base.Strings
import com.norbemex.sdk.model.AdUserInfo
import com.norbemex.sdk.model.PoikeyInfo
import com.norbemex.sdk.pref.AdNetworkPreferences_
import com.norbemex.sdk.util.Logger

object AdManager {

    /**
     * Created anew on each init; registerUserInfo loads and writes the stored user info through
     * it.
     */
    private var dataManager: DataManager? = null

    /**
     * Null until init or initializePoikey runs; each later setup call replaces it.
     */
    @SuppressLint("StaticFieldLeak")
    private var context: Context? = null

    /**
     * Kept as one instance so the unregister call in init removes exactly the object an earlier
     * run registered.
     */
    private val adjustLifecycleCallbacks = AdjustLifecycleCallbacks()

    /**
     * Forwards only pause and resume to Adjust so it can track sessions; the other lifecycle
     * events are left empty.
     */
    class AdjustLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityPaused(activity: Activity) {
            Adjust.onPause()
        }

        override fun onActivityResumed(activity: Activity) {
            Adjust.onResume()
        }

        override fun onActivityStarted(activity: Activity) {

        }

        override fun onActivityDestroyed(activity: Activity) {

        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

        }

        override fun onActivityStopped(activity: Activity) {

        }

        override fun onActivityCreated(activity: Activity, bundle: Bundle?) {

        }

    }

    /**
     * isDownloadAll is true from setupInActivity and false from setupInService.
     */
    private fun init(context: Context, parameter: InitializeParameter, isDownloadAll: Boolean) {
        AdManager.context = context

        // region --- attribution ---
        val config = AdjustConfig(context, "YOUR_ADJUST_APP_TOKEN", AdjustConfig.ENVIRONMENT_PRODUCTION)
        config.setAppSecret(0, 0, 0, 0, 0)

        Adjust.onCreate(config)

        // One callbacks object, taken out first, so a setup run again adds no second one.
        (context.applicationContext as Application).unregisterActivityLifecycleCallbacks(adjustLifecycleCallbacks)
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(
            adjustLifecycleCallbacks
        )
        // endregion ___________


        dataManager = DataManager(context)

        val omegaAdManager = OmegaAdManager.getInstance(context)
        omegaAdManager?.setHash(parameter.hash)

        val listOfKey = parameter.getKeys()
        // getKeys must return at least two entries; indexes 0 and 1 go to both managers in the
        // same order.
        omegaAdManager?.setKeys(listOfKey[0], listOfKey[1])

        val suggestManager = SuggestManager.getInstance(context)
        suggestManager.setKeys(listOfKey[0], listOfKey[1])

        registerUserInfo(
            parameter,
            Runnable {
                // A null manager from getInstance ends the chain here, so no config fetch, keyword
                // load or data download happens.
                if (omegaAdManager == null) {
                    return@Runnable
                }
                omegaAdManager.getConfigFromServer(object : OmegaAdManager.GetSettingCallback {
                    override fun onComplete(info: AdUserInfo?) {
                        // A null info from the server stops every later step, including the
                        // dictionary download.
                        if (info == null) {
                            return
                        }

                        // Only the service path reaches this, loading stock keywords with the
                        // server's retention day count.
                        if (!isDownloadAll) {
                            val dataManager = DataManager.getInstance(context)
                            dataManager.stockKeywords.loadAsync(info.adRetentionDay, null)
                        }

                        // MobileAds starts only when both the app id and the unit id are
                        // non-empty; the dictionary download below runs either way.
                        if (!Strings.isNullOrEmpty(info.adMobId) && !Strings.isNullOrEmpty(info.adMobUnitId)) {
                            MobileAds.initialize(context) { _ -> }
                        }
                        omegaAdManager.downloadData(
                            info.keywordDictionaryUrl,
                            info.keywordDictionaryEpoch
                        )
                    }
                })
            }
        )
    }

    @JvmStatic
    fun initPoikey(context: Context, initializeParameter: InitializePoikeyParameter) {
        initializePoikey(context, initializeParameter)
    }

    /**
     * Also stores the context, so the other calls work after this alone. The info is written with
     * debug off.
     */
    private fun initializePoikey(
        context: Context,
        initializeParameter: InitializePoikeyParameter
    ) {
        AdManager.context = context

        val info = PoikeyInfo()
        info.key = initializeParameter.key
        info.deviceId = initializeParameter.deviceId
        info.isPoikeyDebug = false

        val dataManager = DataManager.getInstance(context)
        dataManager.poikeyInfo.writeAsync(info, null)
    }

    /**
     * Checks symbol and token first; if either is empty it logs and returns without running
     * onComplete, so init never fetches config. Otherwise it compares symbol, token and debug with
     * the stored copy. Example: all three equal leaves shouldWrite false and runs onComplete at
     * once on the calling thread, while any difference starts an async write with onComplete
     * handed to its callback.
     */
    private fun registerUserInfo(parameter: InitializeParameter, onComplete: Runnable?) {

        if (TextUtils.isEmpty(parameter.symbol)) {
            Logger.applicationError("SetupError: SYMBOL cannot empty.")
            return
        }

        if (TextUtils.isEmpty(parameter.token)) {
            Logger.applicationError("SetupError: TOKEN cannot empty.")
            return
        }

        var userInfo = dataManager?.adUserInfo?.load()
        if (userInfo == null) {
            userInfo = AdUserInfo()
        }
        var shouldWrite = false

        if (!TextUtils.equals(parameter.symbol, userInfo.symbol)) {
            userInfo.symbol = parameter.symbol
            shouldWrite = true
        }

        if (!TextUtils.equals(parameter.token, userInfo.token)) {
            userInfo.token = parameter.token
            shouldWrite = true
        }

        if (parameter.isDebug != userInfo.isDebug) {
            userInfo.isDebug = parameter.isDebug
            shouldWrite = true
        }

        if (shouldWrite) {
            dataManager?.adUserInfo?.writeAsync(userInfo, RegisterUserInfoCallback(onComplete))
        } else {
            onComplete?.run()
        }
    }

    @JvmStatic
    fun setupInActivity(context: Context, initializeParameter: InitializeParameter) {
        init(context, initializeParameter, true)
    }

    @JvmStatic
    fun setupInService(context: Context, initializeParameter: InitializeParameter) {
        init(context, initializeParameter, false)
    }

    /**
     * Runs the lookup on a new thread, since getAdvertisingIdInfo blocks and refuses the main
     * thread, then posts the result to the main looper. Limited tracking gives "not_provided". Any
     * exception, including the NullPointerException from a null context, gives true and
     * "not_provided".
     */
    fun getAdvertisingId(callback: GetAdvertisingIdCallback) {
        val lookup = object : Runnable {
            private var isLimitEnabled = false
            private var advertisingID: String? = null

            override fun run() {
                try {
                    val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context!!)
                    isLimitEnabled = adInfo.isLimitAdTrackingEnabled
                    if (isLimitEnabled) {
                        advertisingID = "not_provided"
                    } else {
                        advertisingID = adInfo.id
                    }
                } catch (ex: Exception) {
                    isLimitEnabled = true
                    advertisingID = "not_provided"
                }

                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    callback.onComplete(isLimitEnabled, advertisingID)
                }
            }
        }
        val workerThread = Thread(lookup)
        workerThread.start()
    }

    /**
     * Without a context the callback fails at once; if getInstance yields null, the callback is
     * never called.
     */
    fun getPresetCustomThemesFromServer(callback: GetPresetCustomThemeCallback) {
        if (context == null) {
            callback.onComplete(false, null)
            return
        }

        val instance = OmegaAdManager.getInstance(context!!)
        instance?.getPresetCustomThemesFromServer(PresetCustomThemeCallbackAdapter(callback))
    }

    /**
     * Does nothing until a setup call has stored the context.
     */
    fun trackAction(actionCode: String?) {
        if (context == null) {
            return
        }

        val instance = OmegaAdManager.getInstance(context!!)
        instance!!.trackAction(actionCode)
    }

    /**
     * A null context reads as false.
     */
    fun getAnimationEnable(): Boolean {
        val context = this.context ?: return false
        return AdNetworkPreferences_(context).isAnimationEnabled().get()
    }

    fun setAnimationEnable(enable: Boolean) {
        val context = this.context ?: return
        // With no context the call is ignored; apply saves the preference in the background.
        AdNetworkPreferences_(context).edit().isAnimationEnabled().put(enable).apply()
    }

    fun isAnimationAvailable(): Boolean {
        val context = this.context ?: return false
        return OmegaAdManager.isAnimationAvailable(context)
    }

    interface GetAdvertisingIdCallback {
        fun onComplete(isLimitEnabled: Boolean, advertisingId: String?)
    }

    interface GetPresetCustomThemeCallback {
        fun onComplete(success: Boolean, result: String?)
    }
}
