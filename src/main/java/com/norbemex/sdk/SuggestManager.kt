/*
 * Process-wide entry point for fetching suggest ads and reporting their clicks and impressions.
 * getSuggestAds first checks the stored ad user info and then normalizes the keyword. It looks up
 * matching keyword ids on a background thread and returns to the main thread. There it passes this
 * manager, the user info, the ids and the caller's callback to AdManager.getAdvertisingId inside a
 * SuggestAdsLoader. setKeys fills the package-internal key and iv fields.
 */
package com.norbemex.sdk

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.ViewGroup
import com.norbemex.sdk.manipulator.SuggestKeywordManipulator
import com.norbemex.sdk.model.SuggestAd
import com.norbemex.sdk.net.HTTPClient
import com.norbemex.sdk.util.Logger
import com.norbemex.sdk.util.StringUtils

/**
 * Only getInstance creates this, and it passes the application context, so the singleton does not
 * hold on to an Activity.
 */
class SuggestManager private constructor(internal val context: Context) {
    private val dataManager = DataManager.getInstance(context)
    internal var iv: String? = null
    internal var key: String? = null

    interface FindKeywordIdsCallback {
        fun onComplete(ids: List<Long>)
    }

    interface GetAdsCallback {
        fun onSuccess(suggestAds: Array<SuggestAd>)
        fun onFailure(httpStatus: Int, exception: Exception?)
        fun onEmpty()
    }

    private fun findIdsAsync(suggestKeyword: String?, callback: FindKeywordIdsCallback) {
        val mainHandler = Handler(Looper.getMainLooper())
        val dataManager = DataManager(context)
        // A null normalized keyword completes at once on the calling thread with an empty list. A
        // non-null one completes later on the main thread.
        if (suggestKeyword == null) {
            callback.onComplete(emptyList())
        } else {
            Thread {
                dataManager.suggestKeywords.findAsync(suggestKeyword, object : SuggestKeywordManipulator.FindCallback {
                    override fun onComplete(ids: List<Long>) {
                        // Posting to the main looper makes the continuation in getSuggestAds run
                        // on the UI thread, whichever thread findAsync reports on.
                        mainHandler.post {
                            callback.onComplete(ids)
                        }
                    }
                })
            }.start()
        }
    }

    fun getSuggestAds(keyword: String?, callback: GetAdsCallback?) {
        val adUserInfo = dataManager.adUserInfo.load()
        // Missing or invalid user info ends the request with status -3 and a null exception,
        // before any lookup or network work.
        if (adUserInfo == null || !adUserInfo.isValid) {
            callback?.onFailure(-3, null)
            return
        }
        findIdsAsync(StringUtils.normalizeSuggest(keyword), object : FindKeywordIdsCallback {
            override fun onComplete(ids: List<Long>) {
                // The ids may be empty here, and the loader is created either way.
                AdManager.getAdvertisingId(SuggestAdsLoader(this@SuggestManager, adUserInfo, ids, callback))
            }
        })
    }

    internal fun getVersionName(): String {
        var version = "Unknown version"
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            version = packageInfo.versionName
        } catch (ex: PackageManager.NameNotFoundException) {
            Logger.debug(ex.toString())
        }
        return version
    }

    fun setKeys(key: String?, iv: String?) {
        this.key = key
        this.iv = iv
    }

    /**
     * Clicks are tracked only for ads with a non-empty clickUrl. Unlike impressions, they first
     * resolve the advertising id, and TrackClickCallback receives the parent view and URL.
     */
    fun trackClick(parent: ViewGroup, suggestAd: SuggestAd) {
        if (!suggestAd.isAd)
            return
        val clickUrl = suggestAd.clickUrl
        if (TextUtils.isEmpty(clickUrl))
            return
        AdManager.getAdvertisingId(TrackClickCallback(parent, clickUrl))
    }

    fun trackImpression(parent: ViewGroup, suggestAd: SuggestAd) {
        if (!suggestAd.isAd)
            return
        val impUrl = suggestAd.impUrl
        if (TextUtils.isEmpty(impUrl))
            return
        HTTPClient.trackInWebView(parent, impUrl)
    }

    companion object {
        private var sharedInstance: SuggestManager? = null

        /**
         * The first call creates the instance, and later calls return it and ignore their context
         * argument.
         */
        fun getInstance(context: Context): SuggestManager {
            if (sharedInstance == null) {
                sharedInstance = SuggestManager(context.applicationContext)
            }
            return sharedInstance as SuggestManager
        }
    }
}
