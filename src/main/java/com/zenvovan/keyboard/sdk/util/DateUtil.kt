/*
 * Formats and parses dates with SimpleDateFormat, defaulting to a 24-hour pattern and the US
 * locale; parse turns any failure into null.
 */
package com.zenvovan.keyboard.sdk.util

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtil {
    @JvmOverloads
    fun format(date: Date?, format: String? = "yyyy-MM-dd HH:mm:ss", locale: Locale? = Locale.US): String {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe, and
        // none is shared here.
        val formatter = SimpleDateFormat(format, locale)
        return formatter.format(date)
    }

    fun format(date: Date?, locale: Locale?): String {
        return format(date, "yyyy-MM-dd HH:mm:ss", locale)
    }

    @JvmOverloads
    fun parse(date: String?, format: String? = "yyyy-MM-dd kk:mm:ss", locale: Locale? = Locale.US): Date? {
        val formatter: DateFormat = SimpleDateFormat(format, locale)
        try {
            return formatter.parse(date)
        } catch (ex: Exception) {
            return null
        }
    }

    fun parse(date: String?, locale: Locale?): Date? {
        return parse(date, "yyyy-MM-dd kk:mm:ss", locale)
    }
}
