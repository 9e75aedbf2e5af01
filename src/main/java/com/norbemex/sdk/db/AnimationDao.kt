/*
 * Room access to Animation rows: the highest non-preset id, lookups by keyword pattern or preset
 * id, paged preset listing, and single inserts and deletes that the bulk methods wrap in one
 * transaction each.
 */
package com.norbemex.sdk.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
abstract class AnimationDao {

    /**
     * Preset rows are left out of the maximum.
     */
    @Query("SELECT MAX(id) FROM Animation WHERE NOT is_preset")
    abstract fun getMaxId(): Long

    @Query("DELETE FROM Animation WHERE id = :id")
    abstract fun delete(id: Long)

    @Transaction
    open fun bulkInsert(animations: List<Animation>) {
        for (animation in animations)
            insert(animation)
    }

    @Transaction
    open fun bulkDelete(ids: LongArray) {
        for (id in ids)
            delete(id)
    }

    /**
     * The keyword is bound as given, so the caller supplies any % wildcards.
     */
    @Query("SELECT id,type,image_pathes FROM Animation WHERE keyword LIKE :keyword GROUP BY id")
    abstract fun findByKeyword(keyword: String) : List<Animation>

    @Query("SELECT id,type,image_pathes FROM Animation WHERE id in (:id) AND is_preset")
    abstract fun findPresetWithId(id: LongArray) : List<Animation>

    /**
     * Pages hold 12 rows: offset 0 gives the first 12, and offset 12 gives the next 12.
     */
    @Query("SELECT id,type,image_pathes FROM Animation WHERE is_preset GROUP BY id LIMIT 12 OFFSET :offset")
    abstract fun findPreset(offset: Long) : List<Animation>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(animation: Animation)
}
