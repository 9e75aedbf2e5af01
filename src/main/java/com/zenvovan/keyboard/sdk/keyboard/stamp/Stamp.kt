package com.zenvovan.keyboard.sdk.keyboard.stamp

import android.text.TextUtils
import org.json.JSONObject

/**
 * Missing string fields become "" via optString, never null.
 */
class Stamp(json: JSONObject) {
    val id: String = json.optString("id")
    val name: String = json.optString("name")
    private val thumbnail: String = json.optString("thumbnail")
    private var imageUrl: String = json.optString("image")
    /**
     * Stays null unless a "creator" object is present.
     */
    private var copyright: String? = null

    init {
        val creatorJson: JSONObject? = json.optJSONObject("creator")
        if (creatorJson != null) {
            copyright = creatorJson.optString("copyright")
        }
    }

    fun getCopyright(): String? {
        return copyright
    }

    val thumbnailURL: String
        get() = thumbnail

    val imageURL: String
        get() = imageUrl

    /**
     * Two stamps are equal when their ids match; the other fields are ignored.
     */
    override fun equals(o: Any?): Boolean {
        if (o !is Stamp) {
            return false
        }
        return TextUtils.equals(id, o.id)
    }

    fun hasImageURL(): Boolean {
        return !TextUtils.isEmpty(imageUrl)
    }

    fun update(json: JSONObject) {
        imageUrl = json.optString("image")
        val creatorJson: JSONObject? = json.optJSONObject("creator")
        if (creatorJson != null) {
            copyright = creatorJson.optString("copyright")
        }
    }
}
