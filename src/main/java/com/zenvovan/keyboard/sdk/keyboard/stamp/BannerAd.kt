/*
 * StampAd whose image URL is the ad's banner URL.
 */
package com.zenvovan.keyboard.sdk.keyboard.stamp

import org.json.JSONObject

class BannerAd : StampAd {

    constructor(json: JSONObject) : super(json)

    override val imageURL: String
        get() = bannerURL
}
