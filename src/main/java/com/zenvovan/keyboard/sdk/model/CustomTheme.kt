/*
 * Holds one keyboard theme, both in memory and as a row of the CustomTheme table. The primary
 * constructor builds a theme from values, and the Cursor constructor rebuilds a stored one and
 * sets isOnDb. DatabaseManager writes the fields back column by column. Key background and
 * interactive image sets are looked up by index, and mergePreset copies a server preset's name and
 * image URLs onto a saved theme. The Column constants and the columns list define the table that
 * DatabaseManager creates.
 */
package com.zenvovan.keyboard.sdk.model

import android.database.Cursor
import com.zenvovan.keyboard.sdk.database.ColumnInfo
import java.io.Serializable

/**
 * A keyboard theme: a row of the CustomTheme table, with its images under
 * filesDir/custom_theme/<id>/ (image, thumbnail and the unedited base).
 */
class CustomTheme(
    var id: String?,
    var textColor: Int,
    var lineColor: Int,
    var typeface: String?,
    brightness: Int,
    var blur: Int,
    var keyBackgroundSetId: Int,
    var fontSize: Int,
    var isSelected: Boolean,
    var interactiveImageSetId: Int,
    var transparency: Int
) : Serializable {
    /**
     * Takes an Int but keeps a Float; DatabaseManager stores it back with toInt, so any fraction
     * is lost on save.
     */
    var brightness = brightness.toFloat()
    var name: String? = null
    var backgroundImageUrl: String? = null
    var thumbnailImageUrl: String? = null
    /**
     * A theme built in memory is CUSTOM until set otherwise; the Cursor constructor reads the
     * stored type.
     */
    var type = Type.CUSTOM
    var leftMargin = 0
    var rightMargin = 0
    /** True when the theme was read from the database. */
    var isOnDb = false
        /**
         * Only the Cursor constructor sets this, so a theme built in memory stays false even after
         * addCustomTheme has stored it.
         */
        private set

    val isPreset get() = type == Type.PRESET_IMAGE
    /**
     * getOrNull gives null for an id outside the list, such as -1 or one past the end, instead of
     * throwing.
     */
    val keyBackgroundSet get() = KeyBackgroundSet.set.getOrNull(keyBackgroundSetId)
    val interactiveImageSet get() = InteractiveImageSet.set.getOrNull(interactiveImageSetId)

    constructor(c: Cursor) : this(
        c.text(Column.ID), c.int(Column.TEXT_COLOR), c.int(Column.LINE_COLOR), c.text(Column.TYPEFACE),
        c.int(Column.BRIGHTNESS), c.int(Column.BLUR), c.int(Column.KEY_BACKGROUND_SET_ID),
        c.int(Column.FONT_SIZE), c.int(Column.IS_SELECTED) != 0, c.int(Column.INTERACTIVE_IMAGE_SET_ID),
        c.int(Column.TRANSPARENCY)
    ) {
        name = c.text(Column.NAME)
        backgroundImageUrl = c.text(Column.BACKGROUND_IMAGE_URL)
        thumbnailImageUrl = c.text(Column.THUMBNAIL_IMAGE_URL)
        // TYPE is written from type.name. valueOf throws IllegalArgumentException for a name not
        // in Type, and !! throws on NULL.
        type = Type.valueOf(c.text(Column.TYPE)!!)
        leftMargin = c.int(Column.LEFT_MARGIN)
        rightMargin = c.int(Column.RIGHT_MARGIN)
        isOnDb = true
    }

    /** Takes the server's name and images of the preset this saved theme was made from. */
    fun mergePreset(preset: PresetCustomTheme) {
        // Only these three fields are replaced; colours, margins and the id stay as they were.
        name = preset.name
        backgroundImageUrl = preset.backgroundImage
        thumbnailImageUrl = preset.thumbnailImage
    }

    /**
     * Stored by name in the TYPE column, so renaming a constant makes existing rows fail to read.
     */
    enum class Type { CUSTOM, PRESET_IMAGE }

    /** Order of creation. */
    enum class Sort { ASCENDING, DESCENDING }

    object Column {
        val ID = ColumnInfo.of("id", ColumnInfo.Type.TEXT, false)
        val NAME = ColumnInfo.of("name", ColumnInfo.Type.TEXT, true)
        val TYPE = ColumnInfo.of("type", ColumnInfo.Type.TEXT, false)
        val TEXT_COLOR = ColumnInfo.of("text_color", ColumnInfo.Type.INTEGER, false)
        val LINE_COLOR = ColumnInfo.of("line_color", ColumnInfo.Type.INTEGER, false)
        val TYPEFACE = ColumnInfo.of("typeface", ColumnInfo.Type.TEXT, true)
        val BRIGHTNESS = ColumnInfo.of("brightness", ColumnInfo.Type.INTEGER, false)
        val BLUR = ColumnInfo.of("blur", ColumnInfo.Type.INTEGER, false)
        val KEY_BACKGROUND_SET_ID = ColumnInfo.of("key_background_set_id", ColumnInfo.Type.INTEGER, false)
        val FONT_SIZE = ColumnInfo.of("font_size", ColumnInfo.Type.INTEGER, false)
        val IS_SELECTED = ColumnInfo.of("is_selected", ColumnInfo.Type.INTEGER, false)
        val INTERACTIVE_IMAGE_SET_ID = ColumnInfo.of("interactive_image_set_id", ColumnInfo.Type.INTEGER, false)
        val TRANSPARENCY = ColumnInfo.of("transparency", ColumnInfo.Type.INTEGER, false)
        val BACKGROUND_IMAGE_URL = ColumnInfo.of("background_image_url", ColumnInfo.Type.TEXT, true)
        val THUMBNAIL_IMAGE_URL = ColumnInfo.of("thumbnail_image_url", ColumnInfo.Type.TEXT, true)
        val LEFT_MARGIN = ColumnInfo.of("left_margin", ColumnInfo.Type.INTEGER, false)
        val RIGHT_MARGIN = ColumnInfo.of("right_margin", ColumnInfo.Type.INTEGER, false)
    }

    companion object {
        const val TABLE_NAME = "CustomTheme"

        /**
         * This is the column order of CREATE TABLE. A Column constant that DatabaseManager writes
         * but is missing here has no table column, so the write fails.
         */
        val columns = listOf(
            Column.ID, Column.NAME, Column.TYPE, Column.TEXT_COLOR, Column.LINE_COLOR, Column.TYPEFACE,
            Column.BRIGHTNESS, Column.BLUR, Column.KEY_BACKGROUND_SET_ID, Column.FONT_SIZE, Column.IS_SELECTED,
            Column.INTERACTIVE_IMAGE_SET_ID, Column.TRANSPARENCY, Column.BACKGROUND_IMAGE_URL,
            Column.THUMBNAIL_IMAGE_URL, Column.LEFT_MARGIN, Column.RIGHT_MARGIN
        )
    }
}

/**
 * getColumnIndexOrThrow raises an exception for a missing column instead of giving -1, unlike the
 * Java models' getColumnIndex.
 */
private fun Cursor.text(column: ColumnInfo) = getString(getColumnIndexOrThrow(column.name))

/**
 * A NULL value reads as 0.
 */
private fun Cursor.int(column: ColumnInfo) = getInt(getColumnIndexOrThrow(column.name))
