/*
 * Startup reply: an event id and a modal image url, either of which may be null.
 */
package com.norbemex.sdk.net

import androidx.annotation.Keep

@Keep
data class KeyboardStartupRes(
    val event_id: String?,
    val modal_image_url: String?
)
