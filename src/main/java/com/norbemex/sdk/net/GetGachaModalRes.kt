/*
 * Holds an event id with modal title, description, two image URLs, transition URL and button
 * strings.
 */
package com.norbemex.sdk.net

import androidx.annotation.Keep

@Keep
data class GetGachaModalRes(
    val event_id: Int,
    val description: String,
    val image_url: String,
    val gacha_image_url: String,
    val title: String,
    val transition_url: String,
    val button_ng: String,
    val button_ok: String
)
