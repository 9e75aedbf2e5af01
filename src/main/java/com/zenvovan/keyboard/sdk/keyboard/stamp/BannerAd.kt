package com.zenvovan.keyboard.sdk.keyboard.stamp

import json.JsonObject

/**
 * Ad whose image is its banner.
 */
class BannerAd : StampAd {

    constructor(json: JsonObject) : super(json)

    /**
     * Uses bannerURL as the image to load.
     */
    override val imageURL: String?
        get() = bannerURL
}
