/*
 * Base for ads parsed from JSON: icon, banner, title, description, click URL and impression URLs
 * are read once at construction, subclasses choose which URL is the image, and a one-way flag
 * records that the ad was impressed.
 */
package com.zenvovan.keyboard.sdk.keyboard.stamp

import android.text.TextUtils
import com.google.common.collect.Lists
import org.json.JSONObject

abstract class StampAd(json: JSONObject) {
    private val iconUrl: String
    private val bannerUrl: String
    private val title: String?
    private val description: String?
    private val impressionUrls: List<String>
    val clickURL: String

    private var impressed = false

    abstract val imageURL: String

    /**
     * optString returns an empty string for missing keys, so no field here ends up null.
     */
    init {
        iconUrl = json.optString("icon_url")
        bannerUrl = json.optString("banner_url")
        title = json.optString("title")
        description= json.optString("desc")
        clickURL = json.optString("click_url")

        val urls: MutableList<String> = Lists.newArrayList()
        val arrayUrls = json.optJSONArray("imp_urls")
        if (arrayUrls != null && arrayUrls.length() > 0) {
            val n = arrayUrls.length()
            for (i in 0 until n) {
                urls.add(arrayUrls.optString(i))
            }
        }
        impressionUrls = urls
    }

    val iconURL: String
        get() = iconUrl

    val bannerURL: String
        get() = bannerUrl

    val impressionURLs: List<String>
        get() = impressionUrls

    val isImpressed: Boolean
        get() = impressed

    /**
     * Never reset; once set, isImpressed stays true.
     */
    fun setImpressed() {
        impressed = true
    }

    /**
     * Equal when title, description and the subclass's image URL match; click and impression URLs
     * are ignored.
     */
    override fun equals(o: Any?): Boolean {
        if (o !is StampAd) {
            return false
        }
        return TextUtils.equals(title, o.title) &&
                TextUtils.equals(description, o.description) &&
                TextUtils.equals(imageURL, o.imageURL)
    }
}
