/*
 * Room database at version 6 holding the SuggestAdInfo and Animation tables, with a migration
 * chain from version 1. When an older file is opened, the steps run in order. 1→2 creates
 * SuggestKeyword, 2→3 adds Animation, and 3→4 adds normalized_keyword. 4→5 drops Keyword and
 * SuggestKeyword, and 5→6 adds SuggestAdInfo. Each CREATE has to match the schema Room derives
 * from the entity classes, or Room rejects the database when it opens.
 */
package com.norbemex.sdk.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [SuggestAdInfo::class, Animation::class], version = 6)
abstract class AppDatabase: RoomDatabase() {
    abstract fun animationDao() : AnimationDao
    abstract fun suggestAdInfoDao() : SuggestAdInfoDao

    companion object {
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database : SupportSQLiteDatabase) {
                // Old files still pass through this step even though 4→5 later drops its table,
                // because Room needs an unbroken path from each version.
                database.execSQL("CREATE TABLE IF NOT EXISTS `SuggestKeyword` (`id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                        "`keyword` TEXT UNIQUE)")
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_SuggestKeyword_keyword` ON " +
                        "`SuggestKeyword` (`keyword`)")
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database : SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `Animation` (`id` INTEGER NOT NULL, " +
                        "`keyword` TEXT, " +
                        "`type` INTEGER NOT NULL, " +
                        "`image_pathes` TEXT, " +
                        "`is_preset` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`id`))")
            }
        }

        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database : SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE SuggestKeyword ADD COLUMN normalized_keyword TEXT")
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_SuggestKeyword_normalized_keyword` ON " +
                        "`SuggestKeyword` (`normalized_keyword`)")
                // Existing rows have no normalized value, so the table is emptied rather than left
                // with null normalized_keyword.
                database.execSQL("DELETE FROM SuggestKeyword")
            }
        }

        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(database : SupportSQLiteDatabase) {
                // From version 5 the keyword tables no longer live here. AppDatabaseKeyword
                // declares Keyword and SuggestKeyword in a separate database.
                database.execSQL("DROP TABLE IF EXISTS Keyword")
                database.execSQL("DROP TABLE IF EXISTS SuggestKeyword")
            }
        }

        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // isAd defaults to 0 to stay NOT NULL like the Boolean property. The column names
                // equal the Kotlin property names because SuggestAdInfo sets no ColumnInfo.
                db.execSQL("""
            CREATE TABLE IF NOT EXISTS `SuggestAdInfo` (
                `id` INTEGER NOT NULL PRIMARY KEY,
                `clickUrl` TEXT,
                `impUrl` TEXT,
                `iconUrl` TEXT,
                `bundleId` TEXT,
                `showKeyword` TEXT,
                `inputKeyword` TEXT,
                `isAd` INTEGER NOT NULL DEFAULT 0
            )
        """)
            }
        }

    }
}
