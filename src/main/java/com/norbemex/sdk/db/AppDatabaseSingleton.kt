/*
 * Lazily builds the two Room databases and caches them for the process.
 */
package com.norbemex.sdk.db

import android.content.Context
import androidx.room.Room

object AppDatabaseSingleton {
    private var instance: AppDatabase? = null
    private var instanceKeyword: AppDatabaseKeyword? = null

    fun getInstance(context: Context): AppDatabase {
        if (instance != null)
            return instance as AppDatabase
        // The main database is built on the first call with all five migrations, so a file at any
        // version from 1 to 5 is upgraded to 6.
        instance = Room.databaseBuilder(context, AppDatabase::class.java, "norbemex")
            .addMigrations(AppDatabase.MIGRATION_1_2, AppDatabase.MIGRATION_2_3, AppDatabase.MIGRATION_3_4,
                AppDatabase.MIGRATION_4_5, AppDatabase.MIGRATION_5_6
            ).build()
        return instance as AppDatabase
    }
    fun getKeywordInstance(context: Context): AppDatabaseKeyword? {
        if (instanceKeyword != null)
            return instanceKeyword as AppDatabaseKeyword
        // The keyword database is opened only when its file already exists. Otherwise null is
        // returned and nothing is cached, so a later call checks the disk again.
        val path = context.getDatabasePath("norbemex_keyword")
        if (!path.exists()) {
            return null
        }
        instanceKeyword = Room.databaseBuilder(context, AppDatabaseKeyword::class.java, "norbemex_keyword")
            .addMigrations(AppDatabaseKeyword.MIGRATION_1_2)
            .build()
        return instanceKeyword as AppDatabaseKeyword
    }
}
