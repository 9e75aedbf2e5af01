/*
 * Keeps the SDK's state in one SQLite database, reached through an instance that is created on
 * first use and shared by the whole process. Settings, ad parameters and user progress live in
 * single-row tables, and every setter writes through upsert, so each setter changes only its own
 * columns and leaves the rest of the row as it was. Custom themes are many rows keyed by id, and
 * setCurrentCustomTheme marks at most one of them is_selected. Reads turn cursor rows into model
 * objects through their Cursor constructors. Tables are created from each model's column list only
 * when the database file is first made.
 */
package com.zenvovan.keyboard.sdk.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.zenvovan.keyboard.sdk.callback.CreateThemeCallback
import com.zenvovan.keyboard.sdk.model.AdInfo
import com.zenvovan.keyboard.sdk.model.ApplicationInfo
import com.zenvovan.keyboard.sdk.model.CustomTheme
import com.zenvovan.keyboard.sdk.model.OpenKeyboardDate
import com.zenvovan.keyboard.sdk.model.SendAdjustLog
import com.zenvovan.keyboard.sdk.model.UserInfo
import java.util.Date

/**
 * The SDK's SQLite store. ApplicationInfo, AdInfo and UserInfo tables hold one row each.
 */
class DatabaseManager private constructor(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * linkedMapOf keeps this order, so onCreate creates the tables in the order listed;
     * OpenKeyboardDate and SendAdjustLog get tables here too.
     */
    private val tables = linkedMapOf(
        ApplicationInfo.TABLE_NAME to ApplicationInfo.getColumns(),
        AdInfo.TABLE_NAME to AdInfo.getColumns(),
        UserInfo.TABLE_NAME to UserInfo.getColumns(),
        OpenKeyboardDate.TABLE_NAME to OpenKeyboardDate.getColumns(),
        SendAdjustLog.TABLE_NAME to SendAdjustLog.getColumns(),
        CustomTheme.TABLE_NAME to CustomTheme.columns,
    )

    override fun onCreate(db: SQLiteDatabase) {
        for ((table, columns) in tables) {
            // For example: CREATE TABLE CustomTheme (id TEXT NOT NULL, name TEXT, type TEXT NOT
            // NULL, ...). No primary key is declared, so one row per id rests on addCustomTheme
            // deleting before it inserts.
            db.execSQL("CREATE TABLE $table (${columns.joinToString { it.definition }})")
        }
    }

    /**
     * The version is 1 and nothing migrates, so an existing database keeps the tables it was
     * created with.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /** True until the first initialize has stored the application info. */
    val isFirst: Boolean
        get() = applicationInfo == null

    /**
     * Maps only the first row, or returns null when the table is empty, which isFirst relies on.
     */
    val applicationInfo: ApplicationInfo?
        get() = select(ApplicationInfo.TABLE_NAME, ::ApplicationInfo)

    val adInfo: AdInfo?
        get() = select(AdInfo.TABLE_NAME, ::AdInfo)

    /**
     * Null until initUserInfo or one of the user setters has written a row.
     */
    val userInfo: UserInfo?
        get() = select(UserInfo.TABLE_NAME, ::UserInfo)

    fun getSendAdjustLog(): SendAdjustLog? = select(SendAdjustLog.TABLE_NAME, ::SendAdjustLog)

    /**
     * ContentValues binds the booleans as 1 or 0, and ApplicationInfo reads them back with getInt
     * != 0.
     */
    fun setApplicationInfo(isStampSendEnabled: Boolean, isStampSaveEnabled: Boolean, isDebug: Boolean) {
        upsert(ApplicationInfo.TABLE_NAME, ContentValues().apply {
            put(ApplicationInfo.Column.IS_STAMP_SEND_ENABLED.name, isStampSendEnabled)
            put(ApplicationInfo.Column.IS_STAMP_SAVE_ENABLED.name, isStampSaveEnabled)
            put(ApplicationInfo.Column.IS_DEBUG.name, isDebug)
        })
    }

    /**
     * Writes all of the host's ad parameters at once. A null argument stores NULL over any earlier
     * value, while the two rate columns keep whatever they held.
     */
    fun setAdInfo(symbol: String?, token: String?, mediaId: String?, zoneId: String?, sdkKey: String?,
                  unitId: String?, yUnitId: String?, termOfUseURL: String?, privacyPolicyURL: String?,
                  isServerPresetCustomThemeUsed: Boolean, isDebug: Boolean) {
        upsert(AdInfo.TABLE_NAME, ContentValues().apply {
            put(AdInfo.Column.SYMBOL.name, symbol)
            put(AdInfo.Column.TOKEN.name, token)
            put(AdInfo.Column.MEDIA_ID.name, mediaId)
            put(AdInfo.Column.ZONE_ID.name, zoneId)
            put(AdInfo.Column.SDK_KEY.name, sdkKey)
            put(AdInfo.Column.UNIT_ID.name, unitId)
            put(AdInfo.Column.Y_UNIT_ID.name, yUnitId)
            put(AdInfo.Column.TERM_OF_USE_URL.name, termOfUseURL)
            put(AdInfo.Column.PRIVACY_POLICY_URL.name, privacyPolicyURL)
            put(AdInfo.Column.IS_SERVER_PRESET_CUSTOM_THEME_USED.name, isServerPresetCustomThemeUsed)
            put(AdInfo.Column.IS_DEBUG.name, isDebug)
        })
    }

    /**
     * Updates only the two rate columns; before setAdInfo has run, this inserts a row whose other
     * columns are NULL.
     */
    fun setAdRate(maioRate: Int, applovinRate: Int) {
        upsert(AdInfo.TABLE_NAME, ContentValues().apply {
            put(AdInfo.Column.MAIO_RATE.name, maioRate)
            put(AdInfo.Column.APPLOVIN_RATE.name, applovinRate)
        })
    }

    /**
     * The date is stored as epoch milliseconds, or NULL when noticeDate is null. NOTICE_READ_DATE
     * is left as it was, so hasNewNotice becomes true once the stored date is later than the last
     * one read.
     */
    fun setNoticeInfo(noticeListUrl: String?, noticeDate: Date?, noticeUrl: String?) {
        upsert(ApplicationInfo.TABLE_NAME, ContentValues().apply {
            put(ApplicationInfo.Column.NOTICE_LIST_URL.name, noticeListUrl)
            put(ApplicationInfo.Column.NOTICE_DATE.name, noticeDate?.time)
            put(ApplicationInfo.Column.NOTICE_URL.name, noticeUrl)
        })
    }

    /**
     * Copies NOTICE_DATE into NOTICE_READ_DATE, which keeps hasNewNotice false until setNoticeInfo
     * stores a later date; when the table is empty this writes nothing.
     */
    fun readNewNotice() {
        writableDatabase.execSQL("UPDATE ${ApplicationInfo.TABLE_NAME} SET " +
                "${ApplicationInfo.Column.NOTICE_READ_DATE.name} = ${ApplicationInfo.Column.NOTICE_DATE.name}")
    }

    /**
     * ApplicationInfo.isStampAvailable needs the list and get URLs to be non-empty; the recommends
     * URL may be null.
     */
    fun setStampInfo(listUrl: String?, recommendsUrl: String?, getUrl: String?) {
        upsert(ApplicationInfo.TABLE_NAME, ContentValues().apply {
            put(ApplicationInfo.Column.STAMP_LIST_URL.name, listUrl)
            put(ApplicationInfo.Column.STAMP_RECOMMENDS_URL.name, recommendsUrl)
            put(ApplicationInfo.Column.STAMP_GET_URL.name, getUrl)
        })
    }

    fun initUserInfo() {
        // Checked first so that repeated calls never add a second row.
        if (userInfo == null) {
            // Inserts an all-NULL row. The nullColumnHack names user_id because SQLite rejects an
            // INSERT with no values.
            writableDatabase.insert(UserInfo.TABLE_NAME, UserInfo.Column.USER_ID.name, ContentValues())
        }
    }

    /**
     * Null clears the id, which makes UserInfo.isLogin false; deleteUserId relies on this.
     */
    fun setUserId(userId: String?) {
        upsert(UserInfo.TABLE_NAME, ContentValues().apply { put(UserInfo.Column.USER_ID.name, userId) })
    }

    fun deleteUserId() {
        setUserId(null)
    }

    /**
     * Called by FirstKeyboardActivateHandler after the reward is parsed; no method here clears the
     * flag again.
     */
    fun setDoneActivateKeyboard() {
        upsert(UserInfo.TABLE_NAME, ContentValues().apply {
            put(UserInfo.Column.IS_DONE_ACTIVATE_KEYBOARD.name, true)
        })
    }

    fun updateLoginBonusTime() {
        upsert(UserInfo.TABLE_NAME, ContentValues().apply {
            // After this, UserInfo.isLoginBonusTime stays false for the rest of the current
            // calendar day.
            put(UserInfo.Column.LOGIN_BONUS_TIME.name, System.currentTimeMillis())
        })
    }

    /** Records a lottery now, counting it among today's. */
    fun updateLotteryTime() {
        // left is the number of lotteries left today, so PER_DAY - left is the number already used
        // today, and the stored count is that plus one. For example, with one used earlier today,
        // left = 3 - 1 = 2 and the stored count is 3 - 2 + 1 = 2. If the last lottery was
        // yesterday, left = 3 and the count restarts at 1. With no row yet, left = 3 and the count
        // is also 1.
        val left = userInfo?.lotteryCount ?: UserInfo.LOTTERY_COUNT_PER_DAY
        upsert(UserInfo.TABLE_NAME, ContentValues().apply {
            put(UserInfo.Column.LOTTERY_TIME.name, System.currentTimeMillis())
            put(UserInfo.Column.LOTTERY_COUNT.name, UserInfo.LOTTERY_COUNT_PER_DAY - left + 1)
        })
    }

    /**
     * Queries the whole table with no filter or order and maps only the first row; use closes the
     * cursor even when row throws.
     */
    private fun <T> select(table: String, row: (Cursor) -> T): T? =
        readableDatabase.query(table, null, null, null, null, null, null).use {
            if (it.moveToFirst()) row(it) else null
        }

    /**
     * The update has no where clause, so it touches every row, and an insert follows only when no
     * row exists. A first setter call therefore creates the row with its other columns NULL, and
     * later calls keep the table at one row.
     */
    private fun upsert(table: String, values: ContentValues) {
        val db = writableDatabase
        if (db.update(table, values, null, null) == 0) {
            db.insert(table, null, values)
        }
    }

    // ---- custom themes ----

    fun getNumCustomThemes(type: CustomTheme.Type): Long = DatabaseUtils.queryNumEntries(readableDatabase,
        CustomTheme.TABLE_NAME, "${CustomTheme.Column.TYPE.name} = ?", arrayOf(type.name))

    /**
     * firstOrNull gives null when no row is selected, for example after
     * setCurrentCustomTheme(null).
     */
    val currentCustomTheme: CustomTheme?
        get() = customThemes("${CustomTheme.Column.IS_SELECTED.name} = 1", null).firstOrNull()

    /** True when [num] stored themes are there to be removed. */
    fun canRemoveCustomThemes(num: Int) = DatabaseUtils.queryNumEntries(readableDatabase, CustomTheme.TABLE_NAME) >= num

    /** Makes [defaultTheme] current when no theme is. */
    fun applyCurrentCustomTheme(defaultTheme: CustomTheme?) {
        // An existing choice is never replaced. A null default, or one that is not stored, leaves
        // no theme current, because setCurrentCustomTheme matches only stored ids.
        if (currentCustomTheme == null) setCurrentCustomTheme(defaultTheme)
    }

    /** The themes of [type] in order of creation (rowid follows it). */
    fun getCustomThemes(type: CustomTheme.Type, sort: CustomTheme.Sort): List<CustomTheme> =
        customThemes("${CustomTheme.Column.TYPE.name} = ?", type.name,
            "rowid " + if (sort == CustomTheme.Sort.ASCENDING) "ASC" else "DESC")

    /**
     * The schema allows duplicate ids, but addCustomTheme deletes by id before it inserts, so a
     * theme added through it has one row.
     */
    fun getCustomTheme(id: String): CustomTheme? = customThemes("${CustomTheme.Column.ID.name} = ?", id).firstOrNull()

    /** Marks only [customTheme] as current; null leaves no theme current. */
    fun setCurrentCustomTheme(customTheme: CustomTheme?) {
        // Sets is_selected on every row to the result of id IS ?, which is 1 on the matching row
        // and 0 elsewhere. IS is used because a null argument then gives 0, whereas = would give
        // NULL and break the NOT NULL constraint on is_selected.
        writableDatabase.execSQL("UPDATE ${CustomTheme.TABLE_NAME} SET ${CustomTheme.Column.IS_SELECTED.name} = " +
                "(${CustomTheme.Column.ID.name} IS ?)", arrayOf(customTheme?.id))
    }

    /** Stores [customTheme], not current, in place of any theme with its id. */
    fun addCustomTheme(customTheme: CustomTheme) {
        // Deleting first makes the insert a replacement, not a duplicate. id!! throws on a theme
        // without an id before anything is written.
        removeCustomTheme(customTheme.id!!)
        // insertOrThrow raises SQLException instead of returning -1 when the row breaks a
        // constraint. The delete above has already been carried out by then.
        writableDatabase.insertOrThrow(CustomTheme.TABLE_NAME, null, lookValues(customTheme).apply {
            put(CustomTheme.Column.ID.name, customTheme.id)
            put(CustomTheme.Column.NAME.name, customTheme.name)
            put(CustomTheme.Column.TYPE.name, customTheme.type.name)
            put(CustomTheme.Column.BACKGROUND_IMAGE_URL.name, customTheme.backgroundImageUrl)
            put(CustomTheme.Column.THUMBNAIL_IMAGE_URL.name, customTheme.thumbnailImageUrl)
            put(CustomTheme.Column.LEFT_MARGIN.name, customTheme.leftMargin)
            put(CustomTheme.Column.RIGHT_MARGIN.name, customTheme.rightMargin)
            // The theme's own isSelected value is ignored, so a replaced theme that was current
            // loses that mark; only setCurrentCustomTheme marks a row current.
            put(CustomTheme.Column.IS_SELECTED.name, false)
        })
    }

    /** Stores the (downloaded) preset theme and makes it current. */
    fun setCurrentCustomThemeUsingPreset(customTheme: CustomTheme, callback: CreateThemeCallback?) {
        // Adds first and then selects, because setCurrentCustomTheme only matches stored rows; the
        // reverse order would leave no theme current.
        addCustomTheme(customTheme)
        setCurrentCustomTheme(customTheme)
        // Exceptions from the two calls above propagate, so onComplete is reached only with true.
        callback?.onComplete(true, customTheme)
    }

    /**
     * Deleting an id that is not stored changes nothing and raises no error.
     */
    fun removeCustomTheme(id: String) {
        writableDatabase.delete(CustomTheme.TABLE_NAME, "${CustomTheme.Column.ID.name} = ?", arrayOf(id))
    }

    /**
     * Throws on a theme whose id is null.
     */
    fun removeCustomTheme(customTheme: CustomTheme) = removeCustomTheme(customTheme.id!!)

    /** Throws when no theme has [id]. */
    fun updateCustomTheme(id: String, leftMargin: Int, rightMargin: Int, name: String?) {
        // A null name stores NULL over the old name.
        updateCustomTheme(id, ContentValues().apply {
            put(CustomTheme.Column.LEFT_MARGIN.name, leftMargin)
            put(CustomTheme.Column.RIGHT_MARGIN.name, rightMargin)
            put(CustomTheme.Column.NAME.name, name)
        })
    }

    /** Stores the look of [customTheme]; throws when it is not stored. */
    fun updateCustomTheme(customTheme: CustomTheme) = updateCustomTheme(customTheme.id!!, lookValues(customTheme))

    /**
     * An update that matches no row is turned into SQLException, so the public overloads throw for
     * an id that is not stored.
     */
    private fun updateCustomTheme(id: String, values: ContentValues) {
        if (writableDatabase.update(CustomTheme.TABLE_NAME, values, "${CustomTheme.Column.ID.name} = ?", arrayOf(id)) == 0) {
            throw SQLException("No custom theme $id")
        }
    }

    // What the theme editor sets.
    private fun lookValues(customTheme: CustomTheme) = ContentValues().apply {
        put(CustomTheme.Column.TEXT_COLOR.name, customTheme.textColor)
        put(CustomTheme.Column.LINE_COLOR.name, customTheme.lineColor)
        put(CustomTheme.Column.TYPEFACE.name, customTheme.typeface)
        // brightness is a Float in the model but an INTEGER column; toInt drops the fraction, so
        // 12.7 is stored as 12.
        put(CustomTheme.Column.BRIGHTNESS.name, customTheme.brightness.toInt())
        put(CustomTheme.Column.BLUR.name, customTheme.blur)
        put(CustomTheme.Column.KEY_BACKGROUND_SET_ID.name, customTheme.keyBackgroundSetId)
        put(CustomTheme.Column.FONT_SIZE.name, customTheme.fontSize)
        put(CustomTheme.Column.INTERACTIVE_IMAGE_SET_ID.name, customTheme.interactiveImageSetId)
        put(CustomTheme.Column.TRANSPARENCY.name, customTheme.transparency)
    }

    /**
     * Returns every matching row in cursor order, stopping at the first failed moveToNext. A null
     * arg passes no selection arguments, so the selection must then hold no ?.
     */
    private fun customThemes(selection: String, arg: String?, orderBy: String? = null): List<CustomTheme> =
        readableDatabase.query(CustomTheme.TABLE_NAME, null, selection, arg?.let { arrayOf(it) }, null, null, orderBy)
            .use { generateSequence { if (it.moveToNext()) CustomTheme(it) else null }.toList() }

    companion object {
        private const val DATABASE_NAME = "keyboard_sdk.db"
        private const val DATABASE_VERSION = 1

        private var instance: DatabaseManager? = null

        /** Null until a non-null context has been given once. */
        @JvmStatic
        fun sharedInstance(context: Context?): DatabaseManager? {
            if (instance == null && context != null) {
                // Keeps the application context, so the shared instance holds no Activity.
                instance = DatabaseManager(context.applicationContext)
            }
            return instance
        }
    }
}
