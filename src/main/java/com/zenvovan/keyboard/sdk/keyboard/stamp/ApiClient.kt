/*
 * Fetches stamps, recommends, ads and their images from the servers a keyboard uses, and reports
 * each result to a callback supplied by the caller. One client is created on the first
 * sharedInstance call and reused afterwards. Server URLs are read from the database's application
 * and ad info on every request. Requests go through the inherited connect: stamp requests carry
 * the headers from buildHeaders, and ad requests carry the advertising ID that init looks up in
 * the background. getStampImage may first fetch a stamp's details to learn its image URL, and
 * trackImpressions reports ads as shown by loading their URLs in hidden WebViews.
 */
package com.zenvovan.keyboard.sdk.keyboard.stamp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.text.TextUtils
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.common.collect.Lists
import com.google.common.collect.Maps
import com.zenvovan.keyboard.sdk.database.DatabaseManager
import com.zenvovan.keyboard.sdk.http.HttpClient
import com.zenvovan.keyboard.sdk.http.Method
import com.zenvovan.keyboard.sdk.model.AdInfo
import com.zenvovan.keyboard.sdk.model.ApplicationInfo
import com.zenvovan.keyboard.sdk.model.ImageData
import com.zenvovan.keyboard.sdk.util.PackageUtil
import com.zenvovan.keyboard.sdk.util.ThreadUtil
import com.norbemex.sdk.util.Logger
import org.json.JSONObject
import java.io.IOException
import java.util.Locale
import org.json.JSONException
import org.msgpack.core.MessageInsufficientBufferException
import org.msgpack.core.MessagePack

/**
 * The constructor is private, so instances come only from sharedInstance; it builds a WebView just
 * to read the default user agent string.
 */
class ApiClient private constructor(context: Context) : HttpClient(context) {

    /**
     * getAd calls onFailure for a failed request, a missing body or undecodable data, and calls
     * neither method when no ad info is stored.
     */
    interface GetAdCallback {
        fun onSuccess(ads: List<StampAd>)
        fun onFailure()
    }

    /**
     * onSuccess gets one page of stamps plus the Result, which tells the caller whether to request
     * nextPage.
     */
    interface GetListCallback {
        fun onSuccess(result: Result, stamps: MutableList<Stamp>)
        fun onFailure()
    }

    /**
     * onSuccess gets the recommends of every page joined in page order.
     */
    interface GetRecommendsCallback {
        fun onSuccess(recommends: List<Recommend>)
        fun onFailure()
    }

    /**
     * Both methods get back the Stamp passed in, which getStampImage may have updated with fetched
     * details.
     */
    interface GetStampImageCallback {
        fun onSuccess(stamp: Stamp, imageData: ImageData)
        fun onFailure(stamp: Stamp)
    }

    interface GetStampThumbnailImageCallback {
        fun onSuccess(stamp: Stamp?, imageData: ImageData)
        fun onFailure(stamp: Stamp?)
    }

    interface GetStampAdImageCallback {
        fun onSuccess(ad: StampAd?, bitmap: Bitmap)
        fun onFailure(ad: StampAd?)
    }

    /**
     * Missing keys read as 0, so a result with neither key has no next page; for example page_now
     * 2 and page_count 3 give hasNextPage true and nextPage 3.
     */
    inner class Result {

        private val pageNow: Int
        private val pageCount: Int

        constructor(json: JSONObject) {
            pageNow = json.optInt("page_now")
            pageCount = json.optInt("page_count")
        }

        fun hasNextPage(): Boolean {
            return pageNow < pageCount
        }

        fun nextPage(): Int {
            return pageNow + 1
        }

    }

    /**
     * Set by the background lookup in init to the ID, to "default_value" when the returned ID is
     * null, or to "not_provided" when the lookup fails.
     */
    private var advertisingId: String? = null
    /**
     * Both getters query the database on every access, so stored changes are seen by the next
     * request.
     */
    private val appInfo: ApplicationInfo?
        get() = DatabaseManager.sharedInstance(context)?.applicationInfo
    private val adInfo: AdInfo?
        get() = DatabaseManager.sharedInstance(context)?.adInfo
    private val packageUtil: PackageUtil?
    private val userAgent: String

    init {
        packageUtil = PackageUtil.sharedInstance(context)
        val webView = WebView(context)
        userAgent = webView.settings.userAgentString
        // The advertising ID is looked up off the calling thread. Until it finishes, advertisingId
        // stays null, and a getAd issued before then sends "not_provided" as "u".
        ThreadUtil.callInBackground(object : ThreadUtil.Task<String> {

            override fun call(): String {
                val advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                // Limited ad tracking makes the lookup fail instead of returning the ID.
                if (advertisingIdInfo.isLimitAdTrackingEnabled) {
                    throw  SecurityException("Limit ad tracking.")
                }
                return advertisingIdInfo.id ?: "default_value"
            }

            override fun onSuccess(result: String?) {
                advertisingId = result
            }

            override fun onFailure(error: Exception?) {
                advertisingId = "not_provided"
            }

        })
    }

    /**
     * Page 0 sends no "page" parameter, and each response's Result drives the next request; for
     * example page_now 1 and page_count 3 lead to pages 2 and 3, then onSuccess.
     */
    fun getRecommends(callback: GetRecommendsCallback?) {
        fetchRecommends(0, null, callback)
    }

    // Follows the pagination until the last page, collecting every recommend before reporting.
    private fun fetchRecommends(
        page: Int,
        recommends: MutableList<Recommend>?,
        callback: GetRecommendsCallback?
    ) {
        // The URL is read again for each page, so if it is removed partway through, onFailure is
        // called and the pages already gathered are dropped.
        val url = appInfo?.stampRecommendsURL
        if (url.isNullOrEmpty()) {
            callback?.onFailure()
            return
        }
        var parameters: MutableMap<String, Any>? = null
        if (page > 0) {
            parameters = Maps.newHashMap()
            parameters["page"] = page
        }
        connect(Method.POST, url, buildHeaders(), parameters) { result ->
            if (result == null || result.isFailure) {
                Logger.warn("GetRecommendsFailure", result?.error)
                // A failure on any later page also lands here, so the earlier pages are discarded
                // and nothing partial is reported.
                callback?.onFailure()
                return@connect
            }
            val json = result.parseJsonObject()
            if (json == null) {
                callback?.onFailure()
                return@connect
            }
            val pagination = Result(json.optJSONObject("result"))
            // The first call starts a new list, and later pages append to the same list passed
            // down the recursion.
            val recommendList: MutableList<Recommend> = recommends ?: Lists.newArrayList()
            val recommendArray = json.optJSONArray("recommends")
            if (recommendArray != null) {
                for (i in 0 until recommendArray.length()) {
                    val data = recommendArray.optJSONObject(i)
                    val recommend = Recommend(data)
                    recommendList.add(recommend)
                }
            }
            if (pagination.hasNextPage()) {
                fetchRecommends(pagination.nextPage(), recommendList, callback)
            } else {
                callback?.onSuccess(recommendList)
            }
        }
    }

    /**
     * Page 1 or lower sends no "page", and a null or empty query sends no "q"; for example page 3
     * with "cat" sends page=3 and q=cat.
     */
    fun getList(page: Int, query: String?, callback: GetListCallback?) {
        val url = appInfo?.stampListURL
        if (url.isNullOrEmpty()) {
            callback?.onFailure()
            return
        }
        var parameters: MutableMap<String, Any>? = null
        if (page > 1) {
            parameters = Maps.newHashMap()
            parameters["page"] = page
        }
        if (query != null && !TextUtils.isEmpty(query)) {
            if (parameters == null) {
                parameters = Maps.newHashMap()
            }
            parameters["q"] = query
        }
        // A null result skips the failure branch but then yields a null json, which reports the
        // failure.
        connect(Method.GET, url, buildHeaders(), parameters) { result ->
            if (result?.isFailure == true) {
                Logger.warn("GetListFailure", result?.error)
                callback?.onFailure()
                return@connect
            }

            val json = result?.parseJsonObject()
            if (json == null) {
                callback?.onFailure()
                return@connect
            }
            val pagination = Result(json.optJSONObject("result"))
            // Only this page is returned; combining pages is left to the caller.
            val stampList: MutableList<Stamp> = Lists.newArrayList()

            val stampArray = json.optJSONArray("stamps")
            if (stampArray != null) {
                for (i in 0 until stampArray.length()) {
                    val data = stampArray.optJSONObject(i)
                    val stamp = Stamp(data)
                    stampList.add(stamp)
                }
            }

            callback?.onSuccess(pagination, stampList)
        }
    }

    /**
     * With no stored ad info, this returns without calling the callback. The host is adBaseURL
     * when set, otherwise the staging or production host chosen by isDebug.
     */
    fun getAd(adPlacement: String, callback: GetAdCallback?) {
        val adInfo = adInfo ?: return
        val base = adBaseURL ?: if (adInfo.isDebug) "https://staging.ads.example" else "https://api.ads.example"
        val url = "$base/api/v3/ads"
        val parameters = Maps.newHashMap<String, Any>()
        parameters.put("s", adInfo.symbol)
        parameters.put("t", adInfo.token)
        parameters.put("ks", ArrayList<Any>())
        parameters.put("a", adPlacement)
        parameters.put("v", packageUtil?.getVersionName() ?: "")
        parameters.put("u", advertisingId ?: "not_provided")
        parameters.put("p", 2)
        parameters.put("ov", Build.VERSION.RELEASE)
        parameters.put("l", Locale.getDefault().getLanguage())
        parameters.put("lc", Locale.getDefault().toString())
        parameters.put("ua", userAgent)
        parameters.put("n", 5)
        // No buildHeaders map is sent here; locale details travel in the "l" and "lc" parameters
        // instead.
        connect(Method.ENCRYPT, url, null, parameters) { result ->
            if (result?.isFailure == true) {
                Logger.warn("GetAdFailure", result?.error)
                callback?.onFailure()
                return@connect
            }

            if (result?.data == null) {
                callback?.onFailure()
                return@connect
            }

            // The body is MessagePack: an array whose elements are converted to JSON ads.
            try {
                val unpacker = MessagePack.newDefaultUnpacker(result.data)
                val values = unpacker.unpackValue().asArrayValue()
                val adList = Lists.newArrayList<StampAd>()
                // Each array element is turned into JSON text with toJson and parsed into an
                // ImageAd, so every ad is built as an ImageAd.
                for (value in values) {
                    val adJson = JSONObject(value.toJson())
                    val ad: StampAd = ImageAd(adJson)
                    adList.add(ad)
                }
                unpacker.close()

                callback?.onSuccess(adList)
            } catch (e: IOException) {
                e.printStackTrace()
                callback?.onFailure()
            } catch (e: MessageInsufficientBufferException) {
                e.printStackTrace()
                callback?.onFailure()
            } catch (e: JSONException) {
                e.printStackTrace()
                callback?.onFailure()
            }
        }
    }

    fun getStampImage(stamp: Stamp, callback: GetStampImageCallback?) {
        if (stamp.hasImageURL()) {
            loadStampImage(stamp, callback)
        } else {
            // The image URL is not known yet: fetch the stamp details first, then retry.
            val stampGetURL = appInfo?.stampGetURL
            if (stampGetURL.isNullOrEmpty()) {
                callback?.onFailure(stamp)
                return
            }
            // The id is appended directly after the stored URL with no separator added, so a
            // stored ".../stamps/" and id 42 give ".../stamps/42.json".
            val url = stampGetURL + stamp.id + ".json"
            connect(Method.GET, url, buildHeaders(), null) { result ->
                if (result == null || result.isFailure) {
                    Logger.warn("GetImageFailure", result?.error)
                    callback?.onFailure(stamp)
                    return@connect
                }

                val json = result.parseJsonObject()
                val data = json?.optJSONObject("stamp")
                if (data != null) {
                    // Without a "stamp" object the stamp stays unchanged.
                    stamp.update(data)
                }
                // Still without an image URL, asking again would fetch the same details forever.
                if (!stamp.hasImageURL()) {
                    callback?.onFailure(stamp)
                    return@connect
                }
                // Re-enters getStampImage, which now loads the image.
                getStampImage(stamp, callback)
            }
        }
    }

    /**
     * Unlike loadStampImage, a response without data is reported as a failure.
     */
    fun getStampThumbnail(stamp: Stamp?, callback: GetStampThumbnailImageCallback?) {
        connect(Method.GET, stamp?.thumbnailURL, buildHeaders(), null) { result ->
            if (result == null || result.isFailure) {
                Logger.warn("GetStampThumbnailFailure", result?.error)
                callback?.onFailure(stamp)
                return@connect
            }

            if (result.hasData()) {
                val imageData = ImageData(result.data)
                callback?.onSuccess(stamp, imageData)
            } else {
                callback?.onFailure(stamp)
            }
        }
    }

    /**
     * No stamp headers are sent, and the bytes are decoded into a Bitmap with BitmapFactory before
     * onSuccess.
     */
    fun getAdImage(ad: StampAd?, callback: GetStampAdImageCallback?) {
        connect(Method.GET, ad?.imageURL, null, null) { result ->
            if (result == null || result.isFailure) {
                Logger.warn("GetAdImageFailure", result?.error)
                callback?.onFailure(ad)
                return@connect
            }

            if (result.hasData()) {
                val imageData = ImageData(result.data)
                val data = imageData.data
                // ImageData can hold null data even when the result reports data; that case is
                // also reported as a failure.
                if (data == null) {
                    callback?.onFailure(ad)
                    return@connect
                }

                callback?.onSuccess(ad, BitmapFactory.decodeByteArray(data, 0, data.size))
            } else {
                callback?.onFailure(ad)
            }

        }
    }

    // Loads each impression URL in an invisible 1x1 WebView that removes itself once the page is loaded.
    fun trackImpressions(ad: StampAd?, parent: ViewGroup) {
        // A null ad, an ad already marked impressed, or an ad with no URLs returns at once, so
        // each ad's URLs start loading at most once.
        ad ?: return
        if (ad.isImpressed || ad.impressionURLs.isEmpty()) {
            return
        }
        for (url in ad.impressionURLs) {
            val context = context!!
            val webView = WebView(context)
            // JavaScript is enabled so that scripts in the loaded pages run.
            webView.settings.javaScriptEnabled = true
            webView.webViewClient = object : WebViewClient() {
                // The view removes itself once loading ends; a page that never finishes leaves its
                // 1x1 view attached.
                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    parent.removeView(view)
                }
            }
            // Index 0 places the WebView first in child order, which in RelativeLayout and
            // FrameLayout draws it beneath the other children; any other parent gets it appended
            // at the end with width and height 1.
            if (parent is RelativeLayout || parent is FrameLayout) {
                parent.addView(webView, 0, ViewGroup.LayoutParams(1, 1))
            } else {
                parent.addView(webView, 1, 1)
            }
            webView.loadUrl(url)
        }
        // The ad is marked impressed once the loads start, not when they finish, so a load that
        // fails is not retried.
        ad.setImpressed()
    }

    private fun loadStampImage(stamp: Stamp, callback: GetStampImageCallback?) {
        val url = stamp.imageURL
        // No headers are sent, and hasData is not checked here, unlike the thumbnail and ad image
        // paths.
        connect(Method.GET, url, null, null) { result ->
            if (result == null || result.isFailure) {
                Logger.warn("GetImageDataFailure", result?.error)
                callback?.onFailure(stamp)
                return@connect
            }
            val imageData = ImageData(result.data)
            callback?.onSuccess(stamp, imageData)
        }
    }

    /**
     * A new map is built per request, so locale and user ID changes apply to the next call. The
     * country can be empty for a locale that has only a language, and X-APP-USER-ID is added only
     * when a non-empty user ID is stored.
     */
    private fun buildHeaders(): Map<String, String> {
        val map = Maps.newHashMap<String, String>()
        map["X-APP-OS-TYPE"] = "2"
        val locale = Locale.getDefault()
        val country = locale.country
        map["X-APP-COUNTRY-CODE"] = country
        val language = locale.language
        map["X-APP-LANG-CODE"] = language

        val database = DatabaseManager.sharedInstance(context)
        val userInfo = database?.userInfo
        val userId = userInfo?.userId
        if (userInfo != null && !userId.isNullOrEmpty()) {
            map["X-APP-USER-ID"] = userId
        }

        return map
    }

    companion object {

        private var instance: ApiClient? = null

        /** The stamp ad server's base URL; null keeps the host that isDebug picks. */
        @JvmStatic
        var adBaseURL: String? = null

        /**
         * Only the context from the first call is used; contexts passed later are ignored.
         */
        fun sharedInstance(context: Context): ApiClient {
            if (instance == null) {
                instance = ApiClient(context)
            }
            return instance!!
        }

    }

}
