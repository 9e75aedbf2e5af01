package com.norbemex.sdk.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
 abstract class SuggestKeywordDao {
    @Query("SELECT MAX(id) FROM SuggestKeyword")
    abstract fun getMaxId(): Long

    /**
     * All inserts run in one transaction, and REPLACE overwrites a row that has the same id.
     */
    @Transaction
    open fun bulkInsert(suggestKeywords: Array<SuggestKeyword>) {
        for (keyword in suggestKeywords)
            insert(keyword)
    }
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(keyword: SuggestKeyword)
    @Transaction
    open fun bulkDelete(ids: List<Long>) {
        for (id in ids)
            delete(id)
    }
    @Query("DELETE FROM SuggestKeyword WHERE id = :id")
    abstract fun delete(id: Long)
    /**
     * Exact match on the raw keyword, not the normalized one.
     */
    @Query("SELECT id FROM SuggestKeyword WHERE keyword = (:text)")
    abstract fun findIdsByKeywordForward(text: String) : List<Long>
    @Query("SELECT id FROM SuggestKeyword WHERE keyword = (:text) AND id <= :maxId ORDER BY id DESC")
    abstract fun findIdsByKeyword(text: String, maxId: List<Long>) : List<Long>
    /**
     * Normalized lookups return at most 50 ids, highest id first.
     */
    @Query("SELECT DISTINCT id FROM SuggestKeyword WHERE normalized_keyword = (:text) ORDER BY id DESC LIMIT 50")
    abstract fun findIdsByNormalizedKeywordForward(text: String, maxId: List<Long>) : List<Long>
    @Query("SELECT DISTINCT id FROM SuggestKeyword WHERE normalized_keyword = (:text) AND id <= :maxId ORDER BY id DESC LIMIT 50")
    abstract fun findIdsByNormalizedKeyword(text: String, maxId: List<Long>) : List<Long>
}
