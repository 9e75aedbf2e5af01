/*
 * Separate Room database at version 2 for the Keyword and SuggestKeyword tables, with
 * ByteArrayConverter registered. Its one migration creates both tables: Keyword.keyword is a
 * unique BLOB, and SuggestKeyword is indexed on normalized_keyword.
 */
package com.norbemex.sdk.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [Keyword::class, SuggestKeyword::class], version = 2)
@TypeConverters(ByteArrayConverter::class)
abstract class AppDatabaseKeyword: RoomDatabase() {
    abstract fun suggestKeywordDao() : SuggestKeywordDao
    abstract fun keywordDao() : KeywordDao
    companion object {
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database : SupportSQLiteDatabase) {
                // IF NOT EXISTS lets the step run on a file that already has these tables.
                database.execSQL("CREATE TABLE IF NOT EXISTS `Keyword` (`id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                        "`keyword` BLOB UNIQUE)")
                database.execSQL("CREATE TABLE IF NOT EXISTS `SuggestKeyword` (`id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                        "`keyword` TEXT UNIQUE," +
                        "`normalized_keyword` TEXT)")
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_SuggestKeyword_normalized_keyword` ON " +
                        "`SuggestKeyword` (`normalized_keyword`)")
            }
        }
    }
}
