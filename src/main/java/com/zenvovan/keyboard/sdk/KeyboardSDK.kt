/*
 * Serves as the process-wide entry point a host app uses to set up the keyboard, open its
 * settings, tutorial and theme screens, and create, update, load and delete custom themes. One
 * instance is built lazily by sharedInstance from the application context and holds the database,
 * theme-directory and bitmap helpers that most methods hand work to. initialize must run first: it
 * stores the parameters and keys that requestConfig, setupInActivity and setupInService read
 * later, and creates the ApiClient used for remote calls. Theme creation runs in stages: a public
 * add or update method gets a sized background bitmap from bitmapUtil, a callback object passes it
 * to an internal method that creates the theme directory, and the result returns through the
 * caller's callback.
 */
package com.zenvovan.keyboard.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.text.TextUtils
import androidx.fragment.app.Fragment
import com.google.common.base.Preconditions
import com.google.common.base.Strings
import com.google.common.collect.Lists
import com.google.common.collect.Maps
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.zenvovan.keyboard.sdk.activity.CreateThemeFromCameraActivity
import com.zenvovan.keyboard.sdk.activity.CreateThemeFromGalleryActivity
import com.zenvovan.keyboard.sdk.activity.CreateThemeFromPresetActivity
import com.zenvovan.keyboard.sdk.activity.FirstSettingsActivity
import com.zenvovan.keyboard.sdk.activity.SettingsActivity
import com.zenvovan.keyboard.sdk.activity.TutorialActivity
import com.zenvovan.keyboard.sdk.activity.UpdateThemeActivity
import com.zenvovan.keyboard.sdk.callback.CheckNewNoticeCallback
import com.zenvovan.keyboard.sdk.callback.CreateThemeCallback
import com.zenvovan.keyboard.sdk.callback.FirstKeyboardActivateCallback
import com.zenvovan.keyboard.sdk.callback.GetConfigCallback
import com.zenvovan.keyboard.sdk.callback.LoadImageCallback
import com.zenvovan.keyboard.sdk.callback.UpdateThemeCallback
import com.zenvovan.keyboard.sdk.database.DatabaseManager
import com.zenvovan.keyboard.sdk.model.CustomTheme
import com.zenvovan.keyboard.sdk.model.CustomThemeGenre
import com.zenvovan.keyboard.sdk.model.PresetCustomTheme
import com.zenvovan.keyboard.sdk.pref.KeyboardPreferences_
import com.zenvovan.keyboard.sdk.util.BitmapUtil
import com.zenvovan.keyboard.sdk.util.CameraUtil
import com.zenvovan.keyboard.sdk.util.CustomThemeUtil
import com.zenvovan.keyboard.sdk.util.KeyboardUtil
import com.zenvovan.keyboard.sdk.util.ThreadUtil
import com.norbemex.sdk.AdManager
import java.io.File
import java.io.FileOutputStream

/**
 * The constructor is private, so instances come only from sharedInstance. Every helper field is
 * built once here from the given context. The checkNotNull in firebaseAnalytics makes a null
 * context fail construction with IllegalStateException, even though the other helpers are handed
 * the nullable context directly.
 */
class KeyboardSDK private constructor(internal val context: Context?) {
    /**
     * Stays null until initialize runs. requestConfig and checkFirstKeyboardActivate call it
     * through ?., so before initialize they send nothing and their handlers never run.
     */
    private var apiClient: ApiClient? = null
    /**
     * Set by initialize. setupInActivity and setupInService read its keys and hash, and return
     * early while it or its keys are null.
     */
    private var initParameter: InitializeParameter? = null
    internal val databaseManager: DatabaseManager? = DatabaseManager.sharedInstance(context)
    /**
     * Holds at most one pending listener. Each WithCallback launcher stores its callback here
     * after starting the screen, so a newer launch replaces an older listener that has not yet
     * fired.
     */
    var themeCreateEndedCallback: ((String) -> Unit)? = null
    internal val customThemeUtil: CustomThemeUtil? = CustomThemeUtil.sharedInstance(context)
    internal val bitmapUtil: BitmapUtil? = BitmapUtil.sharedInstance(context)
    private val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(checkNotNull(context))
    var shareString: String = ""

    /**
     * Fires the stored listener at most once: it is cleared right after the call, so a second call
     * does nothing until another WithCallback launcher sets a new one.
     */
    fun executeThemeCreateEndedCallback(methodToFlutter: String) {
        themeCreateEndedCallback?.invoke(methodToFlutter)
        themeCreateEndedCallback = null
    }

    // Fetches the remote config; nothing is sent without a symbol and a token.
    private fun requestConfig(callback: GetConfigCallback?) {
        // With no stored ad info the method returns before any request, and the given callback is
        // never called.
        val adInfo = databaseManager?.adInfo ?: return
        // Symbol and token are both needed for the request, so a missing one ends the fetch with
        // no callback, the same as a missing adInfo.
        if (TextUtils.isEmpty(adInfo.symbol) || TextUtils.isEmpty(adInfo.token)) {
            return
        }

        // Request parameters use the short keys s and t for symbol and token, and v for the app
        // version added below.
        val params = Maps.newHashMap<String, String>().apply {
            put("s", adInfo.symbol)
            put("t", adInfo.token)
        }

        // A null version name is replaced so the v entry in the map is never null.
        var versionName = apiClient?.versionName
        if (versionName == null) {
            versionName = ""
        }
        params["v"] = versionName

        // ConfigResponseHandler gets both the caller's callback and this SDK, so it can store the
        // fetched config and then report back. Before initialize, apiClient is null and nothing is
        // sent.
        apiClient?.connect(
            ApiClient.Api.CONFIG,
            params,
            ConfigResponseHandler(callback, this)
        )
    }

    /**
     * Must be called before any method that reads stored ad info, keys or apiClient. Steps run in
     * a fixed order: the first-launch hook, then application, ad and user info are written, then
     * the ApiClient is created and given the key pair.
     */
    fun initialize(initParams: InitializeParameter, transaction: InitializeTransaction) {
        initParameter = initParams
        // The transaction runs only when the database reports a first launch, and before the new
        // settings are written, so it sees the state from before this call.
        if (databaseManager != null && databaseManager.isFirst) {
            transaction.init(this)
        }

        databaseManager?.setApplicationInfo(
            initParams.isStampSendEnabled,
            initParams.isStampSaveEnabled,
            initParams.isDebug
        )
        databaseManager?.setAdInfo(
            initParams.symbol,
            initParams.token,
            initParams.mediaId,
            initParams.zoneId,
            initParams.sdkKey,
            initParams.unitId,
            initParams.yUnitId,
            initParams.termOfUseURL,
            initParams.privacyPolicyURL,
            initParams.isServerPresetCustomThemeUsed,
            initParams.isDebug
        )
        databaseManager?.initUserInfo()

        // A new ApiClient is made on every call, so calling initialize again drops the previous
        // client and its keys.
        apiClient = ApiClient(context)
        // With no keys the method stops here: apiClient exists but has no keys set. Keys must hold
        // at least two entries, since indices 0 and 1 are read.
        val keys = initParameter?.keys ?: return
        apiClient?.setKeys(keys[0], keys[1])
        // The stamp package's own ApiClient is a separate shared instance and gets the same key
        // pair, so both clients sign with identical keys.
        com.zenvovan.keyboard.sdk.keyboard.stamp.ApiClient.sharedInstance(checkNotNull(context)).setKeys(keys[0], keys[1])
    }

    fun deleteUserId() {
        databaseManager?.deleteUserId()
    }

    fun setUserId(userId: String?) {
        databaseManager?.setUserId(userId)
    }

    private fun getTermOfUseUrl(): String? {
        val adInfo = databaseManager?.adInfo
        return adInfo?.termOfUseURL
    }

    private fun getPrivacyPolicyUrl(): String? {
        val adInfo = databaseManager?.adInfo
        return adInfo?.privacyPolicyURL
    }

    /**
     * Reads the agreement flag from KeyboardPreferences_; the !! throws if the stored value comes
     * back null.
     */
    fun isTermOfUseAgreed(): Boolean {
        val preferences = KeyboardPreferences_(context)
        return preferences.isTermOfUseAgreed().get()!!
    }

    fun getNoticeListURL(): String? {
        val info = databaseManager?.applicationInfo
        return info?.noticeListURL
    }

    /**
     * Falls back to an empty string, so callers always get a non-null result even before
     * application info exists.
     */
    fun getNewNoticeURL(): String {
        val info = databaseManager?.applicationInfo
        return info?.newNoticeURL ?: ""
    }

    /**
     * Reports false when no application info is stored, so a missing database never shows a
     * notice.
     */
    fun hasNewNotice(): Boolean {
        val info = databaseManager?.applicationInfo
        return info?.hasNewNotice() ?: false
    }

    fun readNewNotice() {
        databaseManager?.readNewNotice()
    }

    /**
     * Goes through requestConfig, so the same rules apply: without stored symbol and token, or
     * before initialize, the callback is never called.
     */
    fun checkNewNotice(callback: CheckNewNoticeCallback?) {
        requestConfig(CheckNewNoticeCallbackInternal(callback, this))
    }

    /**
     * The ad SDK is set up only when ad info exists. A config fetch with no callback follows,
     * whatever the result of the ad setup.
     */
    fun setupInActivity() {
        val adInfo = databaseManager?.adInfo
        if (adInfo != null) {
            // Returning here when keys are missing also skips the requestConfig call at the end of
            // the method.
            val keys = initParameter?.keys ?: return
            // The builder takes both keys and the hash from the initialize parameters; any of them
            // being null throws at the !!.
            val parameter =
                com.norbemex.sdk.InitializeParameter.newBuilder()
                    .setSymbolAndToken(adInfo.symbol, adInfo.token)
                    .setDebug(adInfo.isDebug)
                    .setKeys(
                        keys[0]!!,
                        keys[1]!!,
                        initParameter!!.hash!!
                    )
                    .build()
            AdManager.setupInActivity(checkNotNull(context), parameter)
        }
        // When adInfo is null this call still runs, but requestConfig then returns at once because
        // it also needs adInfo.
        requestConfig(null)
    }

    /**
     * Same ad setup as setupInActivity, but for a service context: it returns when ad info is
     * missing and fetches no config.
     */
    fun setupInService() {
        val adInfo = databaseManager?.adInfo ?: return
        val keys = initParameter?.keys ?: return

        val parameter =
            com.norbemex.sdk.InitializeParameter.newBuilder()
                .setSymbolAndToken(adInfo.symbol, adInfo.token)
                .setDebug(adInfo.isDebug)
                .setKeys(
                    keys[0]!!,
                    keys[1]!!,
                    initParameter!!.hash!!
                )
                .build()
        AdManager.setupInService(checkNotNull(context), parameter)
    }

    /**
     * The given context must be non-null; the !! throws otherwise.
     */
    fun hasCamera(context: Context?) = CameraUtil.hasCamera(context!!)

    /**
     * Returns the custom theme root directory path, or an empty string when the theme helper was
     * not created.
     */
    fun getSharedPath(): String {
        return customThemeUtil?.customThemeDirPath() ?: ""
    }

    /**
     * Stores the list as one JSON array string under dynamicImageNameList in the private MY_PREFS
     * file. Each call replaces the previous value, and apply writes to disk asynchronously.
     */
    fun saveListToPrefs(context: Context, list: List<String>) {
        context.getSharedPreferences("MY_PREFS", Context.MODE_PRIVATE)
            .edit()
            .putString("dynamicImageNameList", Gson().toJson(list))
            .apply()
    }

    /**
     * The intent targets FirstSettingsActivity through the application context, while the start
     * call itself goes through the given activity.
     */
    fun startFirstSettingsActivity(activity: Activity) {
        val intent = Intent(activity.applicationContext, FirstSettingsActivity::class.java)
        activity.startActivity(intent)
    }

    fun startFirstSettingsActivityForResult(activity: Activity, requestCode: Int) {
        val intent = Intent(activity.applicationContext, FirstSettingsActivity::class.java)
        activity.startActivityForResult(intent, requestCode)
    }

    fun startFirstSettingsActivity(fragment: Fragment) {
        // The fragment must be attached, because the !! on its context throws otherwise.
        val intent = Intent(fragment.context!!.applicationContext, FirstSettingsActivity::class.java)
        fragment.startActivity(intent)
    }

    fun startFirstSettingsActivityForResult(fragment: Fragment, requestCode: Int) {
        val intent = Intent(fragment.context!!.applicationContext, FirstSettingsActivity::class.java)
        fragment.startActivityForResult(intent, requestCode)
    }

    fun startSettingsActivity(activity: Activity) {
        // When KeyboardApplication.isPoiKey() returns true the screen is not opened and no action
        // is logged, since the check comes before actionLog.
        if (KeyboardApplication.isPoiKey()) return
        actionLog("main_setting_start")
        val intent = Intent(activity.applicationContext, SettingsActivity::class.java)
        activity.startActivity(intent)
    }

    fun startSettingsActivity(fragment: Fragment) {
        if (KeyboardApplication.isPoiKey()) return
        actionLog("main_setting_start")
        // This fragment variant reads the context with ?. instead of the !! used by the
        // first-settings launchers.
        val intent = Intent(fragment.context?.applicationContext, SettingsActivity::class.java)
        fragment.startActivity(intent)
    }

    fun startSettingsActivityForResult(activity: Activity, requestCode: Int) {
        if (KeyboardApplication.isPoiKey()) return
        actionLog("main_setting_start")
        val intent = Intent(activity.applicationContext, SettingsActivity::class.java)
        activity.startActivityForResult(intent, requestCode)
    }

    fun startSettingsActivityForResult(fragment: Fragment, requestCode: Int) {
        if (KeyboardApplication.isPoiKey()) return
        actionLog("main_setting_start")
        val intent = Intent(fragment.context?.applicationContext, SettingsActivity::class.java)
        fragment.startActivityForResult(intent, requestCode)
    }

    /**
     * While Strings.isNullOrEmpty(termOfUseURL) is false and the terms are not yet agreed, the tutorial opens with
     * both URLs. Otherwise it opens without them, unless the keyboard is already selected, in
     * which case first settings opens instead.
     */
    fun startTutorialActivity(activity: Activity) {
        val termOfUseURL = getTermOfUseUrl()
        if (!Strings.isNullOrEmpty(termOfUseURL) && !isTermOfUseAgreed()) {
            val intent = Intent(
                activity.applicationContext,
                TutorialActivity::class.java
            ).apply {
                putExtra("term_of_use_url", termOfUseURL)
                putExtra("privacy_policy_url", getPrivacyPolicyUrl())
            }
            activity.startActivity(intent)
        } else {
            val keyboardUtil = KeyboardUtil.sharedInstance(context)
            // A missing KeyboardUtil counts as not selected, so the plain tutorial opens.
            val selected = keyboardUtil?.isSelected ?: false
            if (!selected) {
                val intent = Intent(activity.applicationContext, TutorialActivity::class.java)
                activity.startActivity(intent)
            } else {
                // With the keyboard already selected and no terms left to agree to, the tutorial
                // is skipped in favour of first settings.
                startFirstSettingsActivity(activity)
            }
        }
    }

    /**
     * Same three-way choice as the activity variant, but the intents are built with the SDK's
     * application context and the fallback opens first settings from the fragment.
     */
    fun startTutorialActivity(fragment: Fragment) {
        val termOfUseURL = getTermOfUseUrl()
        if (!Strings.isNullOrEmpty(termOfUseURL) && !isTermOfUseAgreed()) {
            val intent = Intent(
                context,
                TutorialActivity::class.java
            ).apply {
                putExtra("term_of_use_url", termOfUseURL)
                putExtra("privacy_policy_url", getPrivacyPolicyUrl())
            }
            fragment.startActivity(intent)
        } else {
            val keyboardUtil = KeyboardUtil.sharedInstance(context)
            val selected = keyboardUtil?.isSelected ?: false
            if (!selected) {
                val intent = Intent(context, TutorialActivity::class.java)
                fragment.startActivity(intent)
            } else {
                startFirstSettingsActivity(fragment)
            }
        }
    }

    /**
     * The request code goes to whichever of the three screens opens, so the caller's result
     * handler gets it back in every branch.
     */
    fun startTutorialActivityForResult(activity: Activity, requestCode: Int) {
        val termOfUseURL = getTermOfUseUrl()
        if (!Strings.isNullOrEmpty(termOfUseURL) && !isTermOfUseAgreed()) {
            val intent = Intent(
                activity.applicationContext,
                TutorialActivity::class.java
            ).apply {
                putExtra("term_of_use_url", termOfUseURL)
                putExtra("privacy_policy_url", getPrivacyPolicyUrl())
            }
            activity.startActivityForResult(intent, requestCode)
        } else {
            val keyboardUtil = KeyboardUtil.sharedInstance(context)
            val selected = keyboardUtil?.isSelected ?: false
            if (!selected) {
                val intent = Intent(activity.applicationContext, TutorialActivity::class.java)
                activity.startActivityForResult(intent, requestCode)
            } else {
                startFirstSettingsActivityForResult(activity, requestCode)
            }
        }
    }

    /**
     * Fragment form of the for-result tutorial launch; every branch passes requestCode through,
     * including the first-settings fallback.
     */
    fun startTutorialActivityForResult(fragment: Fragment, requestCode: Int) {
        val termOfUseURL = getTermOfUseUrl()
        if (!Strings.isNullOrEmpty(termOfUseURL) && !isTermOfUseAgreed()) {
            val intent = Intent(
                context,
                TutorialActivity::class.java
            ).apply {
                putExtra("term_of_use_url", termOfUseURL)
                putExtra("privacy_policy_url", getPrivacyPolicyUrl())
            }
            fragment.startActivityForResult(intent, requestCode)
        } else {
            val keyboardUtil = KeyboardUtil.sharedInstance(context)
            val selected = keyboardUtil?.isSelected ?: false
            if (!selected) {
                val intent = Intent(context, TutorialActivity::class.java)
                fragment.startActivityForResult(intent, requestCode)
            } else {
                startFirstSettingsActivityForResult(fragment, requestCode)
            }
        }
    }

    /**
     * The action is logged before the checks, so an empty color list still records the event, then
     * throws IllegalArgumentException with the given message before any screen opens.
     */
    fun startCreateThemeFromCameraActivity(
        activity: Activity,
        textColors: List<Int>,
        lineColors: List<Int>
    ) {
        actionLog("main_theme_start_create_from_camera")
        Preconditions.checkArgument(!textColors.isEmpty(), "TextColors is empty.")
        Preconditions.checkArgument(!lineColors.isEmpty(), "LineColors is empty.")
        val intent = Intent(
            activity.applicationContext,
            CreateThemeFromCameraActivity::class.java
        ).apply {
            // Lists.newArrayList turns each List into an ArrayList, the type
            // putIntegerArrayListExtra requires.
            putIntegerArrayListExtra("arg_text_colors", Lists.newArrayList(textColors))
            putIntegerArrayListExtra("arg_line_colors", Lists.newArrayList(lineColors))
        }
        activity.startActivity(intent)
    }

    /**
     * Fragment form of the camera launch; the fragment must be attached because of the !! on its
     * context.
     */
    fun startCreateThemeFromCameraActivity(
        fragment: Fragment,
        textColors: List<Int>,
        lineColors: List<Int>
    ) {
        actionLog("main_theme_start_create_from_camera")
        Preconditions.checkArgument(!textColors.isEmpty(), "TextColors is empty.")
        Preconditions.checkArgument(!lineColors.isEmpty(), "LineColors is empty.")
        val intent = Intent(
            fragment.context!!.applicationContext,
            CreateThemeFromCameraActivity::class.java
        ).apply {
            putIntegerArrayListExtra("arg_text_colors", Lists.newArrayList(textColors))
            putIntegerArrayListExtra("arg_line_colors", Lists.newArrayList(lineColors))
        }
        fragment.startActivity(intent)
    }

    /**
     * Same checks and extras as startCreateThemeFromCameraActivity, started for a result under the
     * given request code.
     */
    fun startCreateThemeFromCameraActivityForResult(
        activity: Activity,
        requestCode: Int,
        textColors: List<Int>,
        lineColors: List<Int>
    ) {
        actionLog("main_theme_start_create_from_camera")
        Preconditions.checkArgument(!textColors.isEmpty(), "TextColors is empty.")
        Preconditions.checkArgument(!lineColors.isEmpty(), "LineColors is empty.")
        val intent = Intent(
            activity.applicationContext,
            CreateThemeFromCameraActivity::class.java
        ).apply {
            putIntegerArrayListExtra("arg_text_colors", Lists.newArrayList(textColors))
            putIntegerArrayListExtra("arg_line_colors", Lists.newArrayList(lineColors))
        }
        activity.startActivityForResult(intent, requestCode)
    }

    fun startCreateThemeFromCameraActivityForResult(
        fragment: Fragment,
        requestCode: Int,
        textColors: List<Int>,
        lineColors: List<Int>
    ) {
        actionLog("main_theme_start_create_from_camera")
        Preconditions.checkArgument(!textColors.isEmpty(), "TextColors is empty.")
        Preconditions.checkArgument(!lineColors.isEmpty(), "LineColors is empty.")
        val intent =
            Intent(fragment.context!!.applicationContext, CreateThemeFromCameraActivity::class.java).apply {
                putIntegerArrayListExtra("arg_text_colors", Lists.newArrayList(textColors))
                putIntegerArrayListExtra("arg_line_colors", Lists.newArrayList(lineColors))
            }
        fragment.startActivityForResult(intent, requestCode)
    }

    /**
     * The callback is stored only after the launch returns, so if a color check throws, the
     * earlier pending callback stays in place. The stored callback is fired later by
     * executeThemeCreateEndedCallback.
     */
    fun startCreateThemeFromCameraActivityForResultWithCallback(
        activity: Activity,
        requestCode: Int,
        textColors: List<Int>,
        lineColors: List<Int>,
        callback: (String) -> Unit
    ) {
        startCreateThemeFromCameraActivityForResult(activity, requestCode, textColors, lineColors)
        themeCreateEndedCallback = callback
    }

     /**
      * Gallery launch: same logging-then-checks order and the same color extras as the camera
      * launchers, aimed at CreateThemeFromGalleryActivity.
      */
     fun startCreateThemeFromGalleryActivity(
        activity: Activity,
        textColors: List<Int>,
        lineColors: List<Int>
    ) {
        actionLog("main_theme_start_create_from_gallery")
        Preconditions.checkArgument(!textColors.isEmpty(), "TextColors is empty.")
        Preconditions.checkArgument(!lineColors.isEmpty(), "LineColors is empty.")
        val intent = Intent(
            activity.applicationContext,
            CreateThemeFromGalleryActivity::class.java
        ).apply {
            putIntegerArrayListExtra("arg_text_colors", Lists.newArrayList(textColors))
            putIntegerArrayListExtra("arg_line_colors", Lists.newArrayList(lineColors))
        }
        activity.startActivity(intent)
    }

    fun startCreateThemeFromGalleryActivity(
        fragment: Fragment,
        textColors: List<Int>,
        lineColors: List<Int>
    ) {
        actionLog("main_theme_start_create_from_gallery")
        Preconditions.checkArgument(!textColors.isEmpty(), "TextColors is empty.")
        Preconditions.checkArgument(!lineColors.isEmpty(), "LineColors is empty.")
        val intent = Intent(
            fragment.context!!.applicationContext,
            CreateThemeFromGalleryActivity::class.java
        ).apply {
            putIntegerArrayListExtra("arg_text_colors", Lists.newArrayList(textColors))
            putIntegerArrayListExtra("arg_line_colors", Lists.newArrayList(lineColors))
        }
        fragment.startActivity(intent)
    }

    /**
     * Gallery launch for a result; the request code is passed unchanged to startActivityForResult.
     */
    fun startCreateThemeFromGalleryActivityForResult(
        activity: Activity,
        requestCode: Int,
        textColors: List<Int>,
        lineColors: List<Int>
    ) {
        actionLog("main_theme_start_create_from_gallery")
        Preconditions.checkArgument(!textColors.isEmpty(), "TextColors is empty.")
        Preconditions.checkArgument(!lineColors.isEmpty(), "LineColors is empty.")
        val intent = Intent(
            activity.applicationContext,
            CreateThemeFromGalleryActivity::class.java
        ).apply {
            putIntegerArrayListExtra("arg_text_colors", Lists.newArrayList(textColors))
            putIntegerArrayListExtra("arg_line_colors", Lists.newArrayList(lineColors))
        }
        activity.startActivityForResult(intent, requestCode)
    }

    fun startCreateThemeFromGalleryActivityForResult(
        fragment: Fragment,
        requestCode: Int,
        textColors: List<Int>,
        lineColors: List<Int>
    ) {
        actionLog("main_theme_start_create_from_gallery")
        Preconditions.checkArgument(!textColors.isEmpty(), "TextColors is empty.")
        Preconditions.checkArgument(!lineColors.isEmpty(), "LineColors is empty.")
        val intent =
            Intent(fragment.context!!.applicationContext, CreateThemeFromGalleryActivity::class.java).apply {
                putIntegerArrayListExtra("arg_text_colors", Lists.newArrayList(textColors))
                putIntegerArrayListExtra("arg_line_colors", Lists.newArrayList(lineColors))
            }
        fragment.startActivityForResult(intent, requestCode)
    }

    /**
     * Launches the gallery screen for a result, then stores the callback in
     * themeCreateEndedCallback, replacing any pending one.
     */
    fun startCreateThemeFromGalleryActivityForResultWithCallback(
        activity: Activity,
        requestCode: Int,
        textColors: List<Int>,
        lineColors: List<Int>,
        callback: (String) -> Unit
    ) {
        startCreateThemeFromGalleryActivityForResult(activity, requestCode, textColors, lineColors)
        themeCreateEndedCallback = callback
    }

    /**
     * Passes the theme to edit under arg_custom_theme, which may be null, along with the color
     * lists. The putExtra overload used here requires CustomTheme to be Parcelable or
     * Serializable.
     */
    fun startUpdateThemeActivity(
        activity: Activity,
        textColors: List<Int>,
        lineColors: List<Int>,
        customTheme: CustomTheme?
    ) {
        actionLog("main_theme_start_update")
        Preconditions.checkArgument(!textColors.isEmpty(), "TextColors is empty.")
        Preconditions.checkArgument(!lineColors.isEmpty(), "LineColors is empty.")
        val intent = Intent(
            activity.applicationContext,
            UpdateThemeActivity::class.java
        ).apply {
            putExtra("arg_custom_theme", customTheme)
            putIntegerArrayListExtra("arg_text_colors", Lists.newArrayList(textColors))
            putIntegerArrayListExtra("arg_line_colors", Lists.newArrayList(lineColors))
        }
        activity.startActivity(intent)
    }

    fun startUpdateThemeActivity(
        fragment: Fragment,
        textColors: List<Int>,
        lineColors: List<Int>,
        customTheme: CustomTheme?
    ) {
        actionLog("main_theme_start_update")
        Preconditions.checkArgument(!textColors.isEmpty(), "TextColors is empty.")
        Preconditions.checkArgument(!lineColors.isEmpty(), "LineColors is empty.")
        val intent = Intent(
            fragment.context!!.applicationContext,
            UpdateThemeActivity::class.java
        ).apply {
            putExtra("arg_custom_theme", customTheme)
            putIntegerArrayListExtra("arg_text_colors", Lists.newArrayList(textColors))
            putIntegerArrayListExtra("arg_line_colors", Lists.newArrayList(lineColors))
        }
        fragment.startActivity(intent)
    }

    /**
     * Update screen started for a result; same extras and checks as startUpdateThemeActivity.
     */
    fun startUpdateThemeActivityForResult(
        activity: Activity,
        requestCode: Int,
        textColors: List<Int>,
        lineColors: List<Int>,
        customTheme: CustomTheme?
    ) {
        actionLog("main_theme_start_update")
        Preconditions.checkArgument(!textColors.isEmpty(), "TextColors is empty.")
        Preconditions.checkArgument(!lineColors.isEmpty(), "LineColors is empty.")
        val intent = Intent(
            activity.applicationContext,
            UpdateThemeActivity::class.java
        ).apply {
            putExtra("arg_custom_theme", customTheme)
            putIntegerArrayListExtra("arg_text_colors", Lists.newArrayList(textColors))
            putIntegerArrayListExtra("arg_line_colors", Lists.newArrayList(lineColors))
        }
        activity.startActivityForResult(intent, requestCode)
    }

    fun startUpdateThemeActivityForResult(
        fragment: Fragment,
        requestCode: Int,
        textColors: List<Int>,
        lineColors: List<Int>,
        customTheme: CustomTheme?
    ) {
        actionLog("main_theme_start_update")
        Preconditions.checkArgument(!textColors.isEmpty(), "TextColors is empty.")
        Preconditions.checkArgument(!lineColors.isEmpty(), "LineColors is empty.")
        val intent =
            Intent(fragment.context!!.applicationContext, UpdateThemeActivity::class.java).apply {
                putExtra("arg_custom_theme", customTheme)
                putIntegerArrayListExtra("arg_text_colors", Lists.newArrayList(textColors))
                putIntegerArrayListExtra("arg_line_colors", Lists.newArrayList(lineColors))
            }
        fragment.startActivityForResult(intent, requestCode)
    }

    /**
     * Starts the update screen for a result and then stores the callback for
     * executeThemeCreateEndedCallback.
     */
    fun startUpdateThemeActivityForResultWithCallback(
        activity: Activity,
        requestCode: Int,
        textColors: List<Int>,
        lineColors: List<Int>,
        customTheme: CustomTheme?,
        callback: (String) -> Unit
    ) {
        startUpdateThemeActivityForResult(activity, requestCode, textColors, lineColors, customTheme)
        themeCreateEndedCallback = callback
    }

    /**
     * Despite the update wording, the screen opened is CreateThemeFromPresetActivity; it gets the
     * chosen theme and the color lists as extras.
     */
    fun startUpdateThemeFromPresetActivity(
        activity: Activity,
        textColors: List<Int>,
        lineColors: List<Int>,
        customTheme: CustomTheme?
    ) {
        actionLog("main_theme_start_update_from_preset")
        Preconditions.checkArgument(!textColors.isEmpty(), "TextColors is empty.")
        Preconditions.checkArgument(!lineColors.isEmpty(), "LineColors is empty.")
        val intent = Intent(
            activity.applicationContext,
            CreateThemeFromPresetActivity::class.java
        ).apply {
            putExtra("arg_custom_theme", customTheme)
            putIntegerArrayListExtra("arg_text_colors", Lists.newArrayList(textColors))
            putIntegerArrayListExtra("arg_line_colors", Lists.newArrayList(lineColors))
        }
        activity.startActivity(intent)
    }

    fun startUpdateThemeFromPresetActivity(
        fragment: Fragment,
        textColors: List<Int>,
        lineColors: List<Int>,
        customTheme: CustomTheme?
    ) {
        actionLog("main_theme_start_update_from_preset")
        Preconditions.checkArgument(!textColors.isEmpty(), "TextColors is empty.")
        Preconditions.checkArgument(!lineColors.isEmpty(), "LineColors is empty.")
        val intent =
            Intent(fragment.context!!.applicationContext, CreateThemeFromPresetActivity::class.java).apply {
                putExtra("arg_custom_theme", customTheme)
                putIntegerArrayListExtra("arg_text_colors", Lists.newArrayList(textColors))
                putIntegerArrayListExtra("arg_line_colors", Lists.newArrayList(lineColors))
            }
        fragment.startActivity(intent)
    }

    /**
     * Preset screen started for a result under the given request code, with the same extras as the
     * plain launch.
     */
    fun startUpdateThemeFromPresetActivityForResult(
        activity: Activity,
        requestCode: Int,
        textColors: List<Int>,
        lineColors: List<Int>,
        customTheme: CustomTheme?
    ) {
        actionLog("main_theme_start_update_from_preset")
        Preconditions.checkArgument(!textColors.isEmpty(), "TextColors is empty.")
        Preconditions.checkArgument(!lineColors.isEmpty(), "LineColors is empty.")
        val intent = Intent(
            activity.applicationContext,
            CreateThemeFromPresetActivity::class.java
        ).apply {
            putExtra("arg_custom_theme", customTheme)
            putIntegerArrayListExtra("arg_text_colors", Lists.newArrayList(textColors))
            putIntegerArrayListExtra("arg_line_colors", Lists.newArrayList(lineColors))
        }
        activity.startActivityForResult(intent, requestCode)
    }

    fun startUpdateThemeFromPresetActivityForResult(
        fragment: Fragment,
        requestCode: Int,
        textColors: List<Int>,
        lineColors: List<Int>,
        customTheme: CustomTheme?
    ) {
        actionLog("main_theme_start_update_from_preset")
        Preconditions.checkArgument(!textColors.isEmpty(), "TextColors is empty.")
        Preconditions.checkArgument(!lineColors.isEmpty(), "LineColors is empty.")
        val intent =
            Intent(fragment.context!!.applicationContext, CreateThemeFromPresetActivity::class.java).apply {
                putExtra("arg_custom_theme", customTheme)
                putIntegerArrayListExtra("arg_text_colors", Lists.newArrayList(textColors))
                putIntegerArrayListExtra("arg_line_colors", Lists.newArrayList(lineColors))
            }
        fragment.startActivityForResult(intent, requestCode)
    }

    /**
     * Preset screen for a result, then the callback is stored, replacing any pending one.
     */
    fun startUpdateThemeFromPresetActivityForResultWithCallback(
        activity: Activity,
        requestCode: Int,
        textColors: List<Int>,
        lineColors: List<Int>,
        customTheme: CustomTheme?,
        callback: (String) -> Unit
    ) {
        startUpdateThemeFromPresetActivityForResult(
            activity,
            requestCode,
            textColors,
            lineColors,
            customTheme
        )
        themeCreateEndedCallback = callback
    }

    /**
     * The server fetch runs through AdManager; PresetCustomThemesCallbackBase wraps the caller's
     * callback together with this SDK.
     */
    fun getPresetCustomThemesFromServer(callback: GetPresetCustomThemeCallback) {
        AdManager.getPresetCustomThemesFromServer(PresetCustomThemesCallbackBase(callback, this))
    }

    /**
     * A null type throws at the !!; without a database the count is 0.
     */
    fun getNumCustomThemes(type: CustomTheme.Type?) = databaseManager?.getNumCustomThemes(type!!) ?: 0L

    /**
     * The background bitmap is loaded from a resource id by bitmapUtil and then passed to
     * AddCustomThemeWithMarginsCallback, the same callback the Bitmap-based overload uses. If
     * bitmapUtil is null, nothing runs and the callback is never called.
     */
    fun addCustomTheme(
        backgroundImageId: Int,
        leftMargin: Int,
        rightMargin: Int,
        name: String?,
        callback: CreateThemeCallback?
    ) {
        bitmapUtil?.getKeyboardBackgroundBitmap(
            backgroundImageId,
            AddCustomThemeWithMarginsCallback(callback, this, leftMargin, rightMargin, name)
        )
    }

    /**
     * Preset counterpart of the resource-id margin overload; it goes through
     * AddPresetThemeWithMarginsCallback instead.
     */
    fun addPresetTheme(
        backgroundImageId: Int,
        leftMargin: Int,
        rightMargin: Int,
        name: String?,
        callback: CreateThemeCallback?
    ) {
        bitmapUtil?.getKeyboardBackgroundBitmap(
            backgroundImageId,
            AddPresetThemeWithMarginsCallback(callback, this, leftMargin, rightMargin, name)
        )
    }

    fun getCurrentCustomTheme() = databaseManager?.currentCustomTheme

    /**
     * Same as asking whether one theme can be removed.
     */
    fun canRemoveCustomTheme() = databaseManager?.canRemoveCustomThemes(1) ?: false

    fun canRemoveCustomThemes(num: Int) = databaseManager?.canRemoveCustomThemes(num) ?: false

    fun applyCurrentCustomTheme(defaultTheme: CustomTheme?) {
        databaseManager?.applyCurrentCustomTheme(defaultTheme)
    }

    /**
     * Ascending is the default order when no sort is given.
     */
    fun getCustomThemeList(type: CustomTheme.Type?) =
        getCustomThemeList(type, CustomTheme.Sort.ASCENDING)

    fun getCustomThemeList(type: CustomTheme.Type?, sort: CustomTheme.Sort?): List<CustomTheme> {
        // checkNotNull throws IllegalStateException for a null type or sort; a missing database
        // yields an empty list rather than null.
        val themes = databaseManager?.getCustomThemes(checkNotNull(type), checkNotNull(sort))
        return themes ?: listOf()
    }

    fun getCustomTheme(id: String?) = databaseManager?.getCustomTheme(id!!)

    fun setCurrentCustomTheme(customTheme: CustomTheme?) {
        databaseManager?.setCurrentCustomTheme(customTheme)
    }

    /**
     * The theme directory is created first under the theme's own id; CreateThemeDirTask then
     * carries on with the given context and callback once it exists.
     */
    fun setCurrentCustomThemeUsingPreset(
        context: Context?,
        customTheme: CustomTheme,
        callback: CreateThemeCallback?
    ) {
        customThemeUtil?.createThemeDir(
            customTheme.id,
            CreateThemeDirTask(context, customTheme, this, callback)
        )
    }

    /**
     * When the theme helper is missing, the callback is told (false, null) at once on the calling
     * thread. A null id throws at the !!.
     */
    fun loadImageBase(id: String?, callback: (Boolean, Bitmap?) -> Unit) {
        val customThemeUtil = customThemeUtil
        if (customThemeUtil == null) {
            callback(false, null)
            return
        }
        customThemeUtil.loadImageBase(id!!, callback)
    }

    /**
     * Reports (false, null) when the helper is missing; the callback itself may be null, in which
     * case nothing is reported.
     */
    fun loadThemeImage(id: String?, callback: LoadImageCallback?) {
        val customThemeUtil = customThemeUtil
        if (customThemeUtil == null) {
            callback?.onLoadImage(false, null)
        } else {
            customThemeUtil.loadImage(id, callback)
        }
    }

    /**
     * A preset theme's key is used as the image id, so presets share the custom-theme image
     * lookup.
     */
    fun loadPresetThemeImage(presetCustomTheme: PresetCustomTheme, callback: LoadImageCallback?) {
        loadThemeImage(presetCustomTheme.key, callback)
    }

    /**
     * Same fallback as loadThemeImage, but loads the thumbnail file for the id.
     */
    fun loadThumbnailImage(id: String?, callback: LoadImageCallback?) {
        val customThemeUtil = customThemeUtil
        if (customThemeUtil == null) {
            callback?.onLoadImage(false, null)
        } else {
            customThemeUtil.loadThumbnail(id, callback)
        }
    }

    fun loadThemeImage(customTheme: CustomTheme, callback: LoadImageCallback?) {
        loadThemeImage(customTheme.id, callback)
    }

    fun loadThumbnailImage(customTheme: CustomTheme, callback: LoadImageCallback?) {
        loadThumbnailImage(customTheme.id, callback)
    }


    /**
     * Looks the theme up first, and getCustomTheme throws at its !! when themeId is null.
     */
    fun setCurrentCustomTheme(themeId: String?) {
        setCurrentCustomTheme(getCustomTheme(themeId))
    }

    /**
     * Files are deleted before the database record, so the record is removed only after the
     * directory delete call returns. Both customThemeUtil and id must be non-null because of the
     * !!.
     */
    fun removeCustomTheme(id: String?) {
        actionLog("main_theme_delete")
        val path = customThemeUtil!!.getCustomThemeDirPath(id!!)
        val file = File(path)
        deleteFile(file)
        databaseManager?.removeCustomTheme(id)
    }

    /**
     * Same deletion order as the id overload, but the path lookup uses ?. and the whole theme
     * object is handed to removeCustomTheme.
     */
    fun removeCustomTheme(customTheme: CustomTheme) {
        actionLog("main_theme_delete")
        val path = customThemeUtil?.getCustomThemeDirPath(customTheme.id!!)
        val file = File(path)
        deleteFile(file)
        databaseManager?.removeCustomTheme(customTheme)
    }

    /**
     * Any exception from the database update is reported as (false, null). On success the theme is
     * read back so the callback gets the stored state. Without a database, no exception occurs and
     * the callback receives true with a null theme.
     */
    fun updateCustomTheme(
        id: String?,
        leftMargin: Int,
        rightMargin: Int,
        name: String?,
        callback: UpdateThemeCallback?
    ) {
        try {
            databaseManager?.updateCustomTheme(id!!, leftMargin, rightMargin, name)
        } catch (e: Exception) {
            callback?.onComplete(false, null)
            return
        }
        // The fresh read returns what was just written, including the new margins and name.
        val customTheme = databaseManager?.getCustomTheme(id!!)
        callback?.onComplete(true, customTheme)
    }

    fun updateCustomTheme(
        customTheme: CustomTheme,
        leftMargin: Int,
        rightMargin: Int,
        name: String?,
        callback: UpdateThemeCallback?
    ) {
        updateCustomTheme(customTheme.id, leftMargin, rightMargin, name, callback)
    }

    /**
     * The new background is resized by bitmapUtil first; UpdateCustomThemeBitmapCallback gets the
     * result, the theme and the caller's callback. A null bitmap throws at the !!.
     */
    fun updateCustomTheme(
        backgroundImage: Bitmap?,
        customTheme: CustomTheme,
        callback: UpdateThemeCallback?
    ) {
        bitmapUtil?.adjustKeyboardBackgroundBitmapSize(
            backgroundImage!!,
            UpdateCustomThemeBitmapCallback(callback, this, customTheme)
        )
    }

    /**
     * The background comes from the resource id; the passed bitmap is not used as the background
     * but is handed to AddCustomThemeWithThumbnailSourceCallback with the margins and name.
     */
    fun addCustomTheme(
        backgroundImageResId: Int,
        backgroundImage: Bitmap?,
        leftMargin: Int,
        rightMargin: Int,
        name: String?,
        callback: CreateThemeCallback?
    ) {
        bitmapUtil?.getKeyboardBackgroundBitmap(
            backgroundImageResId,
            AddCustomThemeWithThumbnailSourceCallback(callback, this, backgroundImage, leftMargin, rightMargin, name)
        )
    }

    /**
     * Preset counterpart of the resource-id overload that also takes a bitmap, using
     * PresetThemeBitmapCallback.
     */
    fun addPresetTheme(
        backgroundImageResId: Int,
        backgroundImage: Bitmap?,
        leftMargin: Int,
        rightMargin: Int,
        name: String?,
        callback: CreateThemeCallback?
    ) {
        bitmapUtil?.getKeyboardBackgroundBitmap(
            backgroundImageResId,
            PresetThemeBitmapCallback(callback, this, backgroundImage, leftMargin, rightMargin, name)
        )
    }

    /**
     * Resizes a given bitmap instead of loading a resource, then continues through the same margin
     * callback as the resource-id overload.
     */
    fun addCustomTheme(
        backgroundImage: Bitmap?,
        leftMargin: Int,
        rightMargin: Int,
        name: String?,
        callback: CreateThemeCallback?
    ) {
        bitmapUtil?.adjustKeyboardBackgroundBitmapSize(
            backgroundImage!!,
            AddCustomThemeWithMarginsCallback(callback, this, leftMargin, rightMargin, name)
        )
    }

    /**
     * Preset counterpart: resize, then AddPresetThemeWithMarginsCallback.
     */
    fun addPresetTheme(
        backgroundImage: Bitmap?,
        leftMargin: Int,
        rightMargin: Int,
        name: String?,
        callback: CreateThemeCallback?
    ) {
        bitmapUtil?.adjustKeyboardBackgroundBitmapSize(
            backgroundImage!!,
            AddPresetThemeWithMarginsCallback(callback, this, leftMargin, rightMargin, name)
        )
    }

    /**
     * The resized background goes to AddCustomThemeWithoutThumbNailCallback together with an
     * already built theme object.
     */
    fun addCustomThemeWithoutThumbNail(
        backgroundImage: Bitmap?,
        customTheme: CustomTheme,
        callback: CreateThemeCallback?
    ) {
        bitmapUtil?.adjustKeyboardBackgroundBitmapSize(
            backgroundImage!!,
            AddCustomThemeWithoutThumbNailCallback(callback, this, customTheme)
        )
    }

    /**
     * The resized background is passed on with the given thumbnail and theme to
     * AddCustomThemeWithBaseImageCallback.
     */
    fun addCustomTheme(
        backgroundImage: Bitmap?,
        thumbnailImage: Bitmap?,
        customTheme: CustomTheme,
        callback: CreateThemeCallback?
    ) {
        bitmapUtil?.adjustKeyboardBackgroundBitmapSize(
            backgroundImage!!,
            AddCustomThemeWithBaseImageCallback(callback, this, thumbnailImage, customTheme)
        )
    }

    /**
     * Here thumbnailImage takes the slot that the resource-id overload fills with its extra
     * bitmap.
     */
    fun addCustomTheme(
        backgroundImage: Bitmap?,
        thumbnailImage: Bitmap?,
        leftMargin: Int,
        rightMargin: Int,
        name: String?,
        callback: CreateThemeCallback?
    ) {
        bitmapUtil?.adjustKeyboardBackgroundBitmapSize(
            backgroundImage!!,
            AddCustomThemeWithThumbnailSourceCallback(
                callback,
                this,
                thumbnailImage,
                leftMargin,
                rightMargin,
                name
            )
        )
    }

    /**
     * Preset counterpart, passing the resized background and the thumbnail to
     * PresetThemeBitmapCallback.
     */
    fun addPresetTheme(
        backgroundImage: Bitmap?,
        thumbnailImage: Bitmap?,
        leftMargin: Int,
        rightMargin: Int,
        name: String?,
        callback: CreateThemeCallback?
    ) {
        bitmapUtil?.adjustKeyboardBackgroundBitmapSize(
            backgroundImage!!,
            PresetThemeBitmapCallback(
                callback,
                this,
                thumbnailImage,
                leftMargin,
                rightMargin,
                name
            )
        )
    }

    /**
     * Color-based creation: line and key text colors plus a separate system key text color travel
     * with the loaded background to AddCustomThemeWithColorsCallback.
     */
    fun addCustomTheme(
        backgroundImageResId: Int,
        lineColor: Int,
        keyTextColor: Int,
        systemKeyTextColor: Int,
        name: String?,
        callback: CreateThemeCallback?
    ) {
        bitmapUtil?.getKeyboardBackgroundBitmap(
            backgroundImageResId,
            AddCustomThemeWithColorsCallback(
                callback,
                this,
                lineColor,
                keyTextColor,
                systemKeyTextColor,
                name
            )
        )
    }

    /**
     * Preset counterpart of the color-based creation from a resource id.
     */
    fun addPresetTheme(
        backgroundImageResId: Int,
        lineColor: Int,
        keyTextColor: Int,
        systemKeyTextColor: Int,
        name: String?,
        callback: CreateThemeCallback?
    ) {
        bitmapUtil?.getKeyboardBackgroundBitmap(
            backgroundImageResId,
            AddPresetThemeWithColorsCallback(
                callback,
                this,
                lineColor,
                keyTextColor,
                systemKeyTextColor,
                name
            )
        )
    }

    /**
     * Same color callback as the resource-id overload, fed by a resized Bitmap instead.
     */
    fun addCustomTheme(
        backgroundImage: Bitmap?,
        lineColor: Int,
        keyTextColor: Int,
        systemKeyTextColor: Int,
        name: String?,
        callback: CreateThemeCallback?
    ) {
        bitmapUtil?.adjustKeyboardBackgroundBitmapSize(
            backgroundImage!!,
            AddCustomThemeWithColorsCallback(
                callback,
                this,
                lineColor,
                keyTextColor,
                systemKeyTextColor,
                name
            )
        )
    }

    /**
     * Preset counterpart, with AddPresetThemeWithColorsCallback receiving the resized bitmap.
     */
    fun addPresetTheme(
        backgroundImage: Bitmap?,
        lineColor: Int,
        keyTextColor: Int,
        systemKeyTextColor: Int,
        name: String?,
        callback: CreateThemeCallback?
    ) {
        bitmapUtil?.adjustKeyboardBackgroundBitmapSize(
            backgroundImage!!,
            AddPresetThemeWithColorsCallback(
                callback,
                this,
                lineColor,
                keyTextColor,
                systemKeyTextColor,
                name
            )
        )
    }

    /**
     * Reached from the stage callbacks once the bitmap is ready. The directory must exist before
     * the image is written, so the write happens in the directory callback.
     */
    internal fun addCustomThemeInternalWithoutThumbNail(
        keyboardBackgroundImage: Bitmap,
        customTheme: CustomTheme,
        callback: CreateThemeCallback?
    ) {
        customThemeUtil?.createThemeDir(
            customTheme.id,
            AddCustomThemeInternalWithoutThumbNailCallback(
                callback,
                this,
                customTheme,
                keyboardBackgroundImage
            )
        )
    }

    /**
     * Like the variant without a thumbnail, but the callback also gets the thumbnail and base
     * image to store in the new directory.
     */
    internal fun addCustomThemeInternal(
        keyboardBackgroundImage: Bitmap,
        thumbnailImage: Bitmap,
        baseImage: Bitmap,
        customTheme: CustomTheme,
        callback: CreateThemeCallback?
    ) {
        customThemeUtil?.createThemeDir(
            customTheme.id,
            AddCustomThemeInternalCallback(
                callback,
                this,
                customTheme,
                keyboardBackgroundImage,
                thumbnailImage,
                baseImage
            )
        )
    }


    // Creates the theme directory under a newly generated id before storing the theme.
    internal fun addCustomThemeInternal(
        keyboardBackgroundImage: Bitmap,
        thumbnailImage: Bitmap,
        lineColor: Int,
        keyTextColor: Int,
        name: String?,
        type: CustomTheme.Type,
        callback: CreateThemeCallback?
    ) {
        // The same id goes to both createThemeDir and the callback, so the stored record names the
        // directory that was just made.
        val id = CustomThemeUtil.generateId()
        customThemeUtil?.createThemeDir(
            id,
            AddCustomThemeInternalWithColorsCallback(
                callback,
                this,
                id,
                keyboardBackgroundImage,
                thumbnailImage,
                lineColor,
                keyTextColor,
                name,
                type
            )
        )
    }

    /**
     * Both PNG files are written on a background thread, then the record is updated in onSuccess.
     * The files are overwritten before the database changes, so a failed record update leaves the
     * new images on disk.
     */
    internal fun updateCustomThemeImages(
        keyboardBackgroundImage: Bitmap?,
        thumbnailImage: Bitmap?,
        customTheme: CustomTheme,
        callback: UpdateThemeCallback?
    ) {
        ThreadUtil.callInBackground(object : ThreadUtil.Task<Void> {
            override fun call(): Void? {
                val keyboardBackgroundImageFilePath =
                    customThemeUtil?.getImageFilePath(customTheme.id)
                // The background image is written to the theme's image path, replacing any earlier
                // file there.
                val keyboardBackgroundImageStream = FileOutputStream(keyboardBackgroundImageFilePath)
                // Both bitmaps must be non-null because of the !!. PNG is lossless, so the quality
                // value 100 has no effect on the output.
                keyboardBackgroundImage!!.compress(
                    Bitmap.CompressFormat.PNG,
                    100,
                    keyboardBackgroundImageStream
                )
                keyboardBackgroundImageStream.close()
                // The thumbnail is written only after the background stream is closed, so the two
                // files are written one after the other.
                val thumbnailImageFilePath =
                    customThemeUtil?.getThumbnailFilePath(customTheme.id)
                val thumbnailImageStream = FileOutputStream(thumbnailImageFilePath)
                thumbnailImage!!.compress(Bitmap.CompressFormat.PNG, 100, thumbnailImageStream)
                thumbnailImageStream.close()
                return null
            }

            // The record update happens only after both files are written; an exception here is
            // reported as (false, null) and skips the logging.
            override fun onSuccess(result: Void?) {
                try {
                    databaseManager?.updateCustomTheme(customTheme)
                } catch (e: Exception) {
                    callback?.onComplete(false, null)
                    return
                }

                // After a successful store, the font and key background id are logged as separate
                // actions. keyBackgroundSet must be non-null, since the !! is reached before the
                // success callback.
                actionLog("theme_font:" + customTheme.typeface)
                val keyBackgroundSet = customTheme.keyBackgroundSet
                actionLog("theme_key:" + keyBackgroundSet!!.id)

                callback?.onComplete(true, customTheme)
            }

            override fun onFailure(e: Exception?) {
                callback?.onComplete(false, null)
            }
        })
    }

    /**
     * Sends the same string as a Firebase event name with no parameters and to
     * AdManager.trackAction. A null string is dropped before either call.
     */
    fun actionLog(content: String?) {
        if (content == null) return

        firebaseAnalytics.logEvent(content, null)
        AdManager.trackAction(content)
    }

    /**
     * Checks run in a fixed order and each failing check calls exactly one callback method before
     * returning. Only when the keyboard is active, the user is logged in, activation is not yet
     * done and symbol and token exist is the request sent.
     */
    fun checkFirstKeyboardActivate(callback: FirstKeyboardActivateCallback?) {
        val keyboardUtil = KeyboardUtil.sharedInstance(context)
        // Comparing with != true makes a missing KeyboardUtil or a null flag count as not
        // activated.
        if (
            keyboardUtil?.isEnabled != true
            || keyboardUtil.isSelected != true
        ) {
            callback?.onNotActivated()
            return
        }

        val userInfo = databaseManager?.userInfo
        if (userInfo?.isLogin != true) {
            callback?.onNotLogin()
            return
        }

        // A finished activation is reported as already done without any network call.
        if (userInfo.isDoneActivateKeyboard) {
            callback?.onAlreadyDone()
            return
        }

        val adInfo = databaseManager?.adInfo
        // A missing adInfo is reported as not activated, while empty symbol or token below is
        // reported as a failure.
        if (adInfo == null) {
            callback?.onNotActivated()
            return
        }
        if (TextUtils.isEmpty(adInfo.symbol) || TextUtils.isEmpty(adInfo.token)) {
            callback?.onFailure()
            return
        }

        val params = Maps.newHashMap<String, String>().apply {
            put("s", adInfo.symbol)
            put("t", adInfo.token)
        }

        var versionName = apiClient?.versionName
        if (versionName == null) {
            versionName = ""
        }
        params["v"] = versionName
        // Unlike the config request, this one also carries the user id under u.
        params["u"] = userInfo.userId

        // FirstKeyboardActivateHandler turns the server reply into one of the callback's outcomes.
        // Before initialize, apiClient is null and no outcome is reported.
        apiClient?.connect(
            ApiClient.Api.FIRST_ACTIVATE_KEYBOARD,
            params,
            FirstKeyboardActivateHandler(callback, this)
        )
    }

    /**
     * True only for a logged-in user whose login-bonus time flag is off. databaseManager must
     * exist because of the !!.
     */
    fun didGetLoginBonus(): Boolean {
        val userInfo = databaseManager!!.userInfo
        return userInfo != null && userInfo.isLogin && !userInfo.isLoginBonusTime
    }

    /**
     * Receives the preset theme genres fetched through getPresetCustomThemesFromServer; genres may
     * be null.
     */
    interface GetPresetCustomThemeCallback {

        fun onComplete(result: Boolean, genres: List<CustomThemeGenre>?)

    }

    companion object {

        const val CUSTOM_THEME_ID = "custom_theme_id"

        /**
         * The single instance; it is created once and never reset.
         */
        private var instance: KeyboardSDK? = null

        /**
         * Only the first call's context counts; later calls return the same instance and ignore
         * their argument. The application context is stored, so no activity is kept alive by the
         * instance.
         */
        fun sharedInstance(context: Context?): KeyboardSDK? {
            if (instance == null) {
                instance = KeyboardSDK(context?.applicationContext)
            }
            return instance
        }

        // Deletes a file, or a directory together with everything below it.
        fun deleteFile(file: File) {
            // A path that does not exist is skipped silently, so deleting an already removed theme
            // is a no-op.
            if (!file.exists()) {
                return
            }
            if (file.isDirectory) {
                // Children are removed first because File.delete removes only empty directories.
                // The !! throws if listFiles returns null.
                val children = file.listFiles()
                for (child in children!!) {
                    deleteFile(child)
                }
            }
            // The result of delete is ignored, so a file that cannot be removed is not reported.
            file.delete()
        }
    }

}
