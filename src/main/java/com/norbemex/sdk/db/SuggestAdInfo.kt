/*
 * Room entity for one suggest ad row, whose columns take the property names.
 */
package com.norbemex.sdk.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class SuggestAdInfo(
    @PrimaryKey val id: Long,
    val clickUrl: String?,
    val impUrl: String?,
    val iconUrl: String?,
    val bundleId: String?,
    val showKeyword: String?,
    val inputKeyword: String?,
    val isAd: Boolean = false
)
