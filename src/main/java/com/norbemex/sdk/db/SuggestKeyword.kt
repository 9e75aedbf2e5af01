package com.norbemex.sdk.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(indices = [Index(value = ["normalized_keyword"], name = "index_SuggestKeyword_normalized_keyword")])
class SuggestKeyword(
    @PrimaryKey(autoGenerate = true) @JvmField var id: Long = 0,
    @JvmField var keyword: String? = null,
    @ColumnInfo(name = "normalized_keyword") @JvmField var normalizedKeyword: String? = null
)
