/*
 * Modal data: event id, title, description and image url, none of them nullable.
 */
package com.norbemex.sdk.net

import androidx.annotation.Keep

@Keep
data class GetModalRes(
    val event_id: Int,
    val title: String,
    val description: String,
    val image_url: String
)
