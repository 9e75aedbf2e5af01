/*
 * Holds one event id and the modal's title, description, image, button and transition strings.
 */
package com.norbemex.sdk.net

import androidx.annotation.Keep

@Keep
data class EventGetAnypointRes(
    val event_id: Int,
    val modals_button_ng: String,
    val modals_button_ok: String,
    val modals_description: String,
    val modals_image_url: String,
    val modals_title: String,
    val modals_transition_url: String
)
