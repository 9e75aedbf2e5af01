/*
 * Startup request data: device id, locale, OS name and version, and an optional user agent.
 */
package com.norbemex.sdk.net

import androidx.annotation.Keep

@Keep
data class KeyboardStartupReqBody(
    val device_id: String,
    val locale: String,
    val os: String,
    val os_version: String,
    val user_agent: String?
)
