package com.norbemex.sdk.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
 abstract class SuggestKeywordDao {
    @Query("select id from SuggestKeyword order by id desc limit 1")
    abstract fun getMaxId(): Long

    /**
     * All inserts run in one transaction, and REPLACE overwrites a row that has the same id or keyword.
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
     * Prefix match on the raw keyword, not the normalized one.
     */
    @Query("select id from SuggestKeyword where keyword like :text || '%' order by id desc limit 40")
    abstract fun findIdsByKeywordForward(text: String) : List<Long>
    @Query("select id from SuggestKeyword where keyword like '%' || :text || '%' and id not in (:removeIds) order by id desc limit 40")
    abstract fun findIdsByKeyword(text: String, removeIds: List<Long>) : List<Long>
    /**
     * Normalized lookups return at most 40 ids, highest id first.
     */
    @Query("select id from SuggestKeyword where normalized_keyword like :text || '%' and id not in (:removeIds) order by id desc limit 40")
    abstract fun findIdsByNormalizedKeywordForward(text: String, removeIds: List<Long>) : List<Long>
    @Query("select id from SuggestKeyword where normalized_keyword like '%' || :text || '%' and id not in (:removeIds) order by id desc limit 40")
    abstract fun findIdsByNormalizedKeyword(text: String, removeIds: List<Long>) : List<Long>
}
