/*
 * Room access to Keyword rows whose keyword is a byte array: the highest id, single and bulk
 * inserts or deletes, and lookup by a set of hashes.
 */
package com.norbemex.sdk.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
abstract class KeywordDao {
    @Query("SELECT MAX(id) FROM Keyword")
    abstract fun getMaxId(): Long

    @Transaction
    open fun bulkInsert(keywords: List<Keyword>) {
        for (keyword in keywords)
            insert(keyword)
    }
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(keyword: Keyword)
    @Transaction
    open fun bulkDelete(ids: List<Long>) {
        for (id in ids)
            delete(id)
    }
    @Query("DELETE FROM Keyword WHERE id = :id")
    abstract fun delete(id: Long)
    /**
     * Hashes are matched by whole-value equality, and limit caps the result however many rows
     * match.
     */
    @Query("SELECT * FROM Keyword WHERE keyword IN (:hashes) LIMIT :limit")
    abstract fun findByHash(hashes: List<ByteArray>, limit: Int) : List<Keyword>
}
