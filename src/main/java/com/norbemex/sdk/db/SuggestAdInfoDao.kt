/*
 * Declares the SuggestAdInfo queries: a REPLACE upsert that returns the row id, a LIKE lookup on
 * inputKeyword using the pattern as given, a full read, and deletion of every row whose id is not
 * in the list passed in.
 */
package com.norbemex.sdk.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SuggestAdInfoDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdate(info: SuggestAdInfo): Long

    @Query("SELECT * FROM SuggestAdInfo WHERE inputKeyword LIKE :keyword")
    fun selectSuggestAds(keyword: String?): List<SuggestAdInfo>

    @Throws(Exception::class)
    @Query("SELECT * FROM SuggestAdInfo")
    suspend fun getAllSuggestAdInfos(): List<SuggestAdInfo>

    @Query("DELETE FROM SuggestAdInfo WHERE id NOT IN (:candidateIds)")
    suspend fun deleteNotInList(candidateIds: List<Long>)
}
