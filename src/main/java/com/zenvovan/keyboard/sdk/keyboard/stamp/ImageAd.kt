/*
 * Ad whose image URL is its JSON icon URL.
 */
package com.zenvovan.keyboard.sdk.keyboard.stamp

import org.json.JSONObject

class ImageAd(json: JSONObject) : StampAd(json) {
    override val imageURL: String
        get() = iconURL
}
