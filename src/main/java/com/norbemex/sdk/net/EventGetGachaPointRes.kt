/*
 * Holds result image URLs as one String, with no splitting here.
 */
package com.norbemex.sdk.net

import androidx.annotation.Keep

@Keep
data class EventGetGachaPointRes(
    val result_image_urls: String
)
