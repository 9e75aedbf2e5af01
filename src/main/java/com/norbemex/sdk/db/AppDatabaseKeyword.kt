package com.norbemex.sdk.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import o3.a_2
import q3.g_2

/**
 * Opened only when its file already exists, as checked in getKeywordInstance.
 */
@Database(entities = [Keyword::class, SuggestKeyword::class], version = 2)
@TypeConverters(ByteArrayConverter::class)
abstract class AppDatabaseKeyword: RoomDatabase() {
    abstract fun suggestKeywordDao() : SuggestKeywordDao
    abstract fun keywordDao() : KeywordDao
    companion object {
        val MIGRATION_1_2 = object : a_2(1, 2) {
            override fun migrate(database : g_2) {
                // keyword is stored as a BLOB and compared byte for byte against the hashes in
                // KeywordDao.findByHash.
                database.q("CREATE TABLE IF NOT EXISTS `Keyword` (`id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                        "`keyword` BLOB UNIQUE)")
                database.q("CREATE TABLE IF NOT EXISTS `SuggestKeyword` (`id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                        "`keyword` TEXT UNIQUE," +
                        "`normalized_keyword` TEXT)")
                // This index serves the normalized_keyword lookups in SuggestKeywordDao.
                database.q("CREATE INDEX IF NOT EXISTS `index_SuggestKeyword_normalized_keyword` ON " +
                        "`SuggestKeyword` (`normalized_keyword`)")
            }
        }
    }
}
