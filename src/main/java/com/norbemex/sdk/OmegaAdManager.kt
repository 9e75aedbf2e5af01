package com.norbemex.sdk

import android.content.Context
import android.content.pm.PackageManager
import android.inputmethodservice.InputMethodService
import android.os.Build
import android.os.StatFs
import android.view.ViewGroup
import android.webkit.WebView
import com.fasterxml.jackson.databind.ObjectMapper
import com.norbemex.sdk.downloader.AnimationsDownloader
import com.norbemex.sdk.downloader.BaseDownloader
import com.norbemex.sdk.downloader.KeywordsDownloader
import com.norbemex.sdk.downloader.PresetCustomThemesDownloader
import com.norbemex.sdk.downloader.SuggestKeywordsDownloader
import com.norbemex.sdk.model.AdUserInfo
import com.norbemex.sdk.model.OmegaAd
import com.norbemex.sdk.net.API
import com.norbemex.sdk.net.HTTPClient
import com.norbemex.sdk.pref.AdNetworkPreferences_
import com.norbemex.sdk.util.Logger
import java.io.IOException
import java.util.Locale
import org.msgpack.core.MessagePack
import org.msgpack.core.MessagePackException
import org.msgpack.value.Value

class OmegaAdManager private constructor(private val context: Context) {

    interface GetOmegaAdCallback {
        fun onSuccess(ad: OmegaAd)
        fun onEmpty()
        fun onFailure(code: Int)
    }

    interface GetSettingCallback {
        fun onComplete(userInfo: AdUserInfo?)
    }

    private var keywordIds: List<Long>? = null
    private val dataManager: DataManager?
    private val userAgent: String
    private val keywords: KeywordsDownloader
    private val suggestKeywords: SuggestKeywordsDownloader
    private val animations: AnimationsDownloader
    private val presetCustomThemes: PresetCustomThemesDownloader


    private var key: String? = null
    private var iv: String? = null
    private var inputType: String? = null
    var isPoiKey: Boolean = false
    private var hash: String? = null

    init {
        dataManager = DataManager.getInstance(context)
        // The WebView is built only to read the platform's default user agent, which getAd sends
        // as "ua".
        val webView = WebView(context)
        userAgent = webView.settings.userAgentString
        // Runs once per process because of the singleton, so each new manager starts without a
        // cached keyword file.
        dataManager?.keywords?.deleteFile()
        keywords = KeywordsDownloader(context, dataManager)
        suggestKeywords = SuggestKeywordsDownloader(context, dataManager)
        animations = AnimationsDownloader(context, dataManager)
        presetCustomThemes = PresetCustomThemesDownloader(context, dataManager)

        // Read once here and shared by all four downloaders.
        val versionName = versionName
        keywords.setVersionName(versionName)
        suggestKeywords.setVersionName(versionName)
        animations.setVersionName(versionName)
        presetCustomThemes.setVersionName(versionName)
    }

    private fun getPackageName(service: InputMethodService?): String {
        val info = service?.currentInputEditorInfo
        // Falls back when there is no service or no editor currently attached.
        return info?.packageName ?: "Unknown Package"
    }

    private val versionName: String
        get() {
            val manager = context.packageManager
            return try {
                val info = manager.getPackageInfo(context.packageName, 0)
                info.versionName
            } catch (e: PackageManager.NameNotFoundException) {
                Logger.debug(e.toString())
                "Unknown version"
            }

        }

    fun clearKeywords() {
        keywordIds = null
    }

    fun downloadData(keywordsURL: String?, epoch: Long) {
        // isDownloading lives in the companion, so this guard holds for the whole process. Every
        // branch of the chain below sets it back to false.
        if (isDownloading) { //have been started another downloading
            return
        }

        isDownloading = true

        // Steps run in order: keywords, then suggest keywords only if that succeeded, then
        // animations only if suggest succeeded and the animation preference is on.
        keywords.download(keywordsURL, epoch, object : BaseDownloader.CompleteCallback {
            override fun onComplete(success: Boolean) {
                if (success) {
                    suggestKeywords.download(object : BaseDownloader.CompleteCallback {
                        override fun onComplete(success: Boolean) {
                            val sharedPreferences = AdNetworkPreferences_(context)
                            val isAnimationEnabled = sharedPreferences.isAnimationEnabled().get()
                            // The preference is read after suggest keywords finish, and before
                            // their success is checked. So a disabled preference ends the chain
                            // either way.
                            if (!isAnimationEnabled) { //Disable Animation feature
                                isDownloading = false
                                return
                            }

                            if (success) {
                                animations.download(object : BaseDownloader.CompleteCallback {
                                    override fun onComplete(success: Boolean) {
                                        isDownloading = false
                                    }
                                })
                            } else {
                                isDownloading = false
                            }
                        }
                    })
                } else {
                    isDownloading = false
                }
            }

        })
    }

    /**
     * Fails with -3 without any request when stored user info is missing or invalid.
     */
    fun getAd(keywords: List<Long>?, identifiers: List<Long>?, inputMethodService: InputMethodService?, callback: GetOmegaAdCallback?) {
        val userInfo: AdUserInfo? = dataManager?.adUserInfo?.load()
        if (userInfo == null || !userInfo.isValid) {
            callback?.onFailure(-3)//invalid user info
            return
        }

        val localKeywords = keywords ?: emptyList()
        val keywordIds = this.keywordIds ?: emptyList()
        // The merged list is stored back, so ids build up across calls until clearKeywords() or
        // trackWindowShown() replaces them. For example, with stored [5], a call with [1, 2] sends
        // [1, 2, 5] and keeps it, and a later call with [3] sends [3, 1, 2, 5]. Duplicates are
        // kept.
        val combined = (localKeywords + keywordIds).apply { this@OmegaAdManager.keywordIds = this }

        AdManager.getAdvertisingId(object : AdManager.GetAdvertisingIdCallback {
            override fun onComplete(isLimitEnabled: Boolean, advertisingId: String?) {
                val url = API.GET_AD.getURL(context)
                val data = LinkedHashMap<String, Any?>().apply {
                    // The value comes from the last trackWindowShown response and is "unknown"
                    // until one arrives.
                    put("input_type", inputType ?: "unknown")
                    put("s", userInfo.symbol)
                    put("t", userInfo.token)
                    put("ks", combined)
                    put("a", getPackageName(inputMethodService))
                    put("v", versionName)
                    put("u", advertisingId)
                    put("p", 2)
                    put("ov", Build.VERSION.RELEASE)
                    put("l", Locale.getDefault().language)
                    put("lc", Locale.getDefault().toString())
                    put("ua", userAgent)
                }

                // sub_type is only added for PoiKey. A missing userId (default -1) marks the user
                // as unauthenticated, 0 adds nothing, and any other id marks a user.
                if (isPoiKey) {
                    val sharedPreferences = context?.getSharedPreferences("KEYBOARD", Context.MODE_PRIVATE)
                    val userId = sharedPreferences?.getInt("userId", -1)
                    if (userId != null) {
                        if (userId == -1) {
                            data["sub_type"] = "PoiKeyUnAuth"
                        } else if (userId != 0) {
                            data["sub_type"] = "PoiKeyUser"
                        }
                    }
                }

                HTTPClient.postAsBytes(url, key, iv, data, object : HTTPClient.AsBytesCallback {
                    override fun onComplete(bytes: ByteArray?, error: Exception?, code: Int) {
                        // With no callback the request is still sent, but its result is dropped.
                        if (callback == null) {
                            return
                        }

                        if (error != null) {
                            callback.onFailure(code)// MSG: Error occurred in advertising server
                            return
                        }

                        // A null or empty body means no ad, which is reported separately from a
                        // failure.
                        if (bytes == null || bytes.isEmpty()) {
                            callback.onEmpty()// MSG: No valid ad
                            return
                        }//else bytes != null

                        // The body is MessagePack. It is turned into JSON text, then mapped onto
                        // OmegaAd with Jackson; a body that fails either is reported as a failure.
                        try {
                            val unpacker = MessagePack.newDefaultUnpacker(bytes)
                            val content = unpacker.unpackValue().toJson()
                            val mapper = ObjectMapper()
                            val ad = mapper.readValue(content, OmegaAd::class.java)
                            unpacker.close()
                            callback.onSuccess(ad)// MSG: Ad is ready.
                        } catch (e: IOException) {
                            e.printStackTrace()
                            callback.onFailure(code)
                        } catch (e: MessagePackException) {
                            e.printStackTrace()
                            callback.onFailure(code)
                        }

                    }
                })
            }
        })
    }

    /**
     * Reports null when user info is missing or invalid, on a request error, or when the body is
     * null.
     */
    fun getConfigFromServer(callback: GetSettingCallback?) {
        val userInfo = dataManager?.adUserInfo?.load()
        if (userInfo == null || !userInfo.isValid) {
            callback?.onComplete(null)
            return
        }

        val data = HashMap<String, Any>()
        data["s"] = userInfo.symbol
        data["t"] = userInfo.token
        data["v"] = versionName

        val url = API.SETTING.getURL(context)
        HTTPClient.postAsBytes(url, key, iv, data, object : HTTPClient.AsBytesCallback {
            override fun onComplete(bytes: ByteArray?, error: Exception?, code: Int) {
                if (error != null) {
                    callback?.onComplete(null)
                    return
                }

                // Any setting missing from the response is saved as "" or 0, which overwrites
                // whatever userInfo held before.
                bytes?.let {
                    var admobId = ""
                    var admobUnitId = ""
                    var mopubId = ""
                    var mopubUnitId = ""
                    var keywordDictionaryUrl = ""
                    var keywordDictionaryEpoch: Long = 0
                    try {
                        val unpacker = MessagePack.newDefaultUnpacker(bytes)
                        val array = unpacker.unpackValue().asArrayValue()
                        // The body is an array of maps, each carrying its setting name under "k"
                        // and its value under "v". Entries without "k" are skipped, and unknown
                        // names are ignored.
                        for (entry in array) {
                            val map = entry.asMapValue().map()

                            var key: String? = null
                            var value: String? = null
                            for ((mapKey, mapValue) in map) {
                                val label = mapKey.asStringValue().asString()
                                if (label == "k") {
                                    key = mapValue.asStringValue().toString()
                                } else if (label == "v") {
                                    value = mapValue.asStringValue().toString()
                                }
                            }

                            key ?: continue
                            when (key) {
                                "MoPubId" -> mopubId = value!!
                                "MoPubUnitId" -> mopubUnitId = value!!
                                "AdMobId" -> admobId = value!!
                                "AdMobUnitId" -> admobUnitId = value!!
                                "AdRetentionDay" -> userInfo.adRetentionDay = Integer.parseInt(value!!)
                                "CountPerStartupAd" -> userInfo.countPerStartupAd = Integer.parseInt(value!!)
                                "CountPerRetargetAd" -> userInfo.countPerRetargetAd = Integer.parseInt(value!!)
                                "KeywordDictionaryUrl" -> keywordDictionaryUrl = value!!
                                "KeywordDictionaryEpoch" -> keywordDictionaryEpoch = java.lang.Long.parseLong(value!!)
                                else -> {
                                }
                            }
                        }

                        unpacker.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                    // These run even after an IOException, so values parsed before the failure are
                    // still saved.
                    userInfo.setAdMob(admobId, admobUnitId)
                    userInfo.setMoPub(mopubId, mopubUnitId)
                    userInfo.keywordDictionaryUrl = keywordDictionaryUrl
                    userInfo.keywordDictionaryEpoch = keywordDictionaryEpoch

                    // The write is asynchronous, and the callback gets the same object without
                    // waiting for it.
                    dataManager?.adUserInfo?.writeAsync(userInfo, null)

                    callback?.onComplete(userInfo)
                } ?: run {
                    callback?.onComplete(null)
                }
            }
        })
    }

    fun getHash(): String? {
        return hash
    }

    fun setHash(hash: String?) {
        this.hash = hash
    }

    fun setInputType(inputType: String?) {
        this.inputType = inputType
    }

    fun getPresetCustomThemesFromServer(callback: PresetCustomThemesDownloader.GetPresetCustomThemeCallback) {
        presetCustomThemes.download(callback)
    }

    fun setIsPoiKey(isPoiKey: Boolean) {
        this.isPoiKey = isPoiKey
    }

    /**
     * The same key and iv are used by every request this class and its downloaders send.
     */
    fun setKeys(key: String?, iv: String?) {
        this.key = key
        this.iv = iv

        keywords.setKeys(key, iv)
        suggestKeywords.setKeys(key, iv)
        animations.setKeys(key, iv)
        presetCustomThemes.setKeys(key, iv)
    }

    /**
     * Fire-and-forget: errors are ignored. "m" carries the value last given to setHash().
     */
    fun trackAction(action: String?) {
        val userInfo = dataManager?.adUserInfo?.load()

        if (userInfo == null || !userInfo.isValid) {
            return
        }

        AdManager.getAdvertisingId(object : AdManager.GetAdvertisingIdCallback {
            override fun onComplete(isLimitEnabled: Boolean, advertisingId: String?) {
                val url = API.ACTION.getURL(context)
                val data = HashMap<String, Any?>()
                data["s"] = userInfo.symbol
                data["t"] = userInfo.token
                data["u"] = advertisingId
                data["a"] = action
                data["m"] = hash

                HTTPClient.postAsJson(url, key, iv, data, object : HTTPClient.AsJsonCallback {
                    override fun onComplete(error: Exception?, code: Int) {
                        if (error != null) {
                            return
                        }
                    }
                })
            }
        })
    }

    /**
     * Each impression URL is loaded through a WebView under root, one per URL.
     */
    fun trackImpressions(root: ViewGroup?, ad: OmegaAd?) {
        if (root == null || ad == null || ad.impressionURLs == null || ad.impressionURLs.isEmpty()) {
            return
        }

        for (url in ad.impressionURLs) {
            HTTPClient.trackInWebView(root, url)
        }
    }

    /**
     * The response drives the input type and keyword ids that the next getAd() sends; onComplete
     * gets the keyword ids once they are set.
     */
    fun trackWindowShown(onComplete: ((List<Long>) -> Unit)? = null) {
        val userInfo = dataManager?.adUserInfo?.load()

        if (userInfo == null || !userInfo.isValid) {
            return
        }

        AdManager.getAdvertisingId(object : AdManager.GetAdvertisingIdCallback {
            override fun onComplete(isLimitEnabled: Boolean, advertisingId: String?) {
                val url = API.LOG_SHOW_KEYBOARD.getURL(context)
                val data = hashMapOf<String, Any?>()
                val activeWindows = hashMapOf<String, Any?>()
                activeWindows["KeyboardWindow"] = 0x01
                data["s"] = userInfo.symbol
                data["t"] = userInfo.token
                data["u"] = advertisingId
                data["active_windows"] = activeWindows
                data["unique_number"] = NativeTools.getUniqueNumber()

                HTTPClient.postAsBytes(url, key, iv, data, object : HTTPClient.AsBytesCallback {
                    override fun onComplete(bytes: ByteArray?, error: Exception?, code: Int) {
                        // On a failed or empty response, getAd state is reset so the next ad
                        // request carries no stale input type or keywords.
                        if (error != null) {
                            inputType = "unknown"
                            keywordIds = arrayListOf()
                            onComplete?.invoke(emptyList())
                            return
                        }

                        if (bytes == null) {
                            inputType = "unknown"
                            keywordIds = arrayListOf()
                            onComplete?.invoke(emptyList())
                            return
                        }

                        var clientStatus: String? = null
                        var inputType: String? = null
                        var keywordsString: String? = null
                        try {
                            val unpacker = MessagePack.newDefaultUnpacker(bytes)
                            val value = unpacker.unpackValue()
                            if (value.isArrayValue) {
                                val array = value.asArrayValue()
                                for (entry in array) {
                                    val map = entry.asMapValue().map()
                                    var key: String? = null
                                    var entryValue: Value? = null

                                    // Each map is expected to hold one pair. If it holds more,
                                    // only the last pair iterated is used.
                                    for ((mapKey, mapValue) in map) {
                                        key = mapKey.asStringValue().asString()
                                        entryValue = mapValue
                                    }

                                    key ?: continue

                                    if (key == "clientStatus") {
                                        clientStatus = entryValue!!.asStringValue().asString()
                                    }

                                    // Order matters: "inputtype" and "keywords" are only read
                                    // after an earlier entry has set clientStatus to "OK". Entries
                                    // that come before the status entry are dropped.
                                    if (clientStatus == "OK") {
                                        when (key) {
                                            "inputtype" -> inputType = entryValue!!.asStringValue().asString()
                                            "keywords" -> keywordsString = entryValue!!.asStringValue().asString()
                                        }
                                    }
                                }
                            }
                            unpacker.close()
                        } catch (ignored: IOException) {
                        }

                        this@OmegaAdManager.inputType = inputType ?: "unknown"
                        val pieces = keywordsString?.split(",") ?: arrayListOf()
                        // Splits on commas, drops any piece that contains "." and parses the rest,
                        // trimmed, as Long, skipping any that is not a number. For example,
                        // "12,3.5, 40," gives [12, 40]. This replaces the stored ids rather than
                        // adding to them.
                        keywordIds = pieces.filter { piece ->
                            !piece.contains(".")
                        }.mapNotNull { piece -> piece.trim().toLongOrNull() }
                        onComplete?.invoke(keywordIds ?: emptyList())
                    }
                })
            }
        })
    }

    companion object {

        private var sharedInstance: OmegaAdManager? = null

        internal var isDownloading = false

        /**
         * Returns the shared instance, created on first use with the application context.
         */
        fun getInstance(context: Context): OmegaAdManager? {
            // Built from the application context, so the shared instance never holds on to the
            // caller's Activity.
            if (sharedInstance == null) {
                val applicationContext = context.applicationContext
                sharedInstance = OmegaAdManager(applicationContext)
            }
            return sharedInstance

        }

        fun isAnimationAvailable(context: Context): Boolean {
            // The threshold is 300 MiB, which is 314,572,800 bytes free in the app's files
            // directory.
            return getAvailableSize(context.filesDir.toString()) > 300 * 1024 * 1024
        }

        /**
         * Returns available internal storage size for |path|, in bytes.
         */
        private fun getAvailableSize(path: String?): Long {
            // A null path returns -1, which never passes a positive threshold.
            return if (path == null) {
                -1
            } else {
                val stat = StatFs(path)
                // Both factors are widened before multiplying so large volumes don't overflow Int.
                // For example, 4096 × 100,000 = 409,600,000 bytes, which is about 390 MiB.
                stat.blockSize.toLong() * stat.availableBlocks.toLong()
            }
        }
    }

}
