package com.norbemex.sdk.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * keyword holds the hash bytes of an ad keyword, matched by KeywordDao.findByHash.
 */
@Entity
class Keyword(
    @PrimaryKey(autoGenerate = true) @JvmField var id: Long = 0,
    @JvmField var keyword: ByteArray? = null
)
