/*
 * Holds one config with matching iOS and Android groups: minimum version, maintenance flag and
 * message, review version and a for-review flag. @SerializedName pins each JSON key, so renaming a
 * property keeps the wire format.
 */
package com.norbemex.sdk.net

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class GetForceUpdateMaintenanceRes(
    @SerializedName("ios_min_version")
    val ios_min_version: String,
    @SerializedName("ios_maintenance_flg")
    val ios_maintenance_flg: Boolean,
    @SerializedName("ios_maintenance_message")
    val ios_maintenance_message: String,
    @SerializedName("ios_review_version")
    val ios_review_version: String,
    @SerializedName("ios_is_for_review")
    val ios_is_for_review: Boolean,
    @SerializedName("android_maintenance_flg")
    val android_maintenance_flg: Boolean,
    @SerializedName("android_maintenance_message")
    val android_maintenance_message: String,
    @SerializedName("android_min_version")
    val android_min_version: String,
    @SerializedName("android_review_version")
    val android_review_version: String,
    @SerializedName("android_is_for_review")
    val android_is_for_review: Boolean
)
