/*
 * Holds the outcome of one HttpClient request: either the body bytes or the exception, together
 * with the URL and the status code. Callers check isSuccess or isFailure, then decode the body
 * with a parse helper. Each helper returns null when there is no data, and the JSON helpers read
 * the body through parseString.
 */
package com.zenvovan.keyboard.sdk.http

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONException
import java.io.UnsupportedEncodingException

class HttpResponse {
    val requestURL: String
    val statusCode: Int
    val data: ByteArray?
    val error: Exception?

    val isFailure: Boolean
        get() = error != null

    /**
     * Depends only on error, not on statusCode; the data constructor sets error to null, so a
     * response built from bytes counts as success even when data is null.
     */
    val isSuccess: Boolean
        get() = error == null

    constructor(requestURL: String, statusCode: Int, data: ByteArray?) {
        this.requestURL = requestURL
        this.statusCode = statusCode
        this.data = data
        this.error = null
    }

    constructor(requestURL: String, statusCode: Int, error: Exception?) {
        this.requestURL = requestURL
        this.statusCode = statusCode
        this.data = null
        this.error = error
    }

    fun hasData(): Boolean {
        return data != null
    }

    fun <T> parse(parser: Parser<T>): T? {
        return if (data == null)  null else parser.parse(data)
    }

    fun parseBitmap(): Bitmap? {
        return parse(object : Parser<Bitmap?> {
            override fun parse(data: ByteArray): Bitmap? {
                return BitmapFactory.decodeByteArray(data, 0, data.size)
            }
        })
    }

    fun parseJsonArray(): JSONArray? {
        return parse(object : StringParser<JSONArray?> {
            override fun parse(data: String?): JSONArray? {
                var result: JSONArray? = null
                try {
                    result = JSONArray(data)
                } catch (e: JSONException)
                {
                }

                return result
            }
        })
    }

    fun parseJsonObject(): JSONObject? {
        return parse(object : StringParser<JSONObject?> {
            override fun parse(data: String?): JSONObject? {
                var result: JSONObject? = null
                try {
                    result = JSONObject(data)
                } catch (e: JSONException)
                {

                }
                return result
            }
        })
    }

    fun parseString(): String? {
        return parse(object : Parser<String?> {
            override fun parse(data: ByteArray): String? {
                var result: String? = null
                try {
                    // Decodes with the platform default charset, which is UTF-8 on Android.
                    result = String(data)
                } catch (e: UnsupportedEncodingException)
                {

                }
                return result
            }
        })
    }

    /**
     * A null or empty decoded string returns null without calling the parser; the JSON helpers
     * also return null for text that is not valid JSON.
     */
    fun <T> parse(parser: StringParser<T>): T? {
        if (data == null) {
            return null
        }

        val rawJson = parseString()
        return if (!TextUtils.isEmpty(rawJson)) parser.parse(rawJson) else null

    }

    interface StringParser<T> {
        fun parse(data: String?): T
    }

    interface Parser<out T> {
        fun parse(data: ByteArray): T
    }


}
