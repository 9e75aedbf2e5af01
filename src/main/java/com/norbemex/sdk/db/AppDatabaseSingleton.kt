package com.norbemex.sdk.db

import android.content.Context
import androidx.room.q_2

/**
 * Each database is opened the first time it is asked for and then reused.
 */
object AppDatabaseSingleton {
    private var instance: AppDatabase? = null
    private var instanceKeyword: AppDatabaseKeyword? = null

    fun getInstance(context: Context): AppDatabase {
        if (instance != null)
            return instance as AppDatabase
        // Every step is listed so a stored database at any version from 1 to 5 can reach 6.
        instance = q_2.a(context, AppDatabase::class.java, "norbemex")
            .b(AppDatabase.MIGRATION_1_2, AppDatabase.MIGRATION_2_3, AppDatabase.MIGRATION_3_4,
                AppDatabase.MIGRATION_4_5, AppDatabase.MIGRATION_5_6
            ).d()
        return instance as AppDatabase
    }
    fun getKeywordInstance(context: Context): AppDatabaseKeyword? {
        if (instanceKeyword != null)
            return instanceKeyword as AppDatabaseKeyword
        val path = context.getDatabasePath("norbemex_keyword")
        // The keyword database is never created here. If its file is absent, null is returned and
        // the next call checks again.
        if (!path.exists()) {
            return null
        }
        instanceKeyword = q_2.a(context, AppDatabaseKeyword::class.java, "norbemex_keyword")
            .b(AppDatabaseKeyword.MIGRATION_1_2)
            .d()
        return instanceKeyword as AppDatabaseKeyword
    }
}
