package com.zenvovan.keyboard.sdk.http

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils
import json.JsonArray
import json.JsonObject
import org.json.JSONException
import java.io.UnsupportedEncodingException

class HttpResponse {
    val requestURL: String
    val statusCode: Int
    val data: ByteArray?
    val error: Exception?

    val isFailure: Boolean
        get() = error != null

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

    fun parseBitmap(): Bitmap {
        return parse(object : Parser<Bitmap> {
            override fun parse(data: ByteArray): Bitmap {
                return BitmapFactory.decodeByteArray(data, 0, data.size)
            }
        })!!
    }

    fun parseJsonArray(): JsonArray? {
        return parse(object : StringParser<JsonArray?> {
            override fun parse(data: String?): JsonArray? {
                var result: JsonArray? = null
                try {
                    result = JsonArray(data)
                } catch (e: JSONException)
                {
                }

                return result
            }
        })
    }

    fun parseJsonObject(): JsonObject? {
        return parse(object : StringParser<JsonObject?> {
            override fun parse(data: String?): JsonObject? {
                var result: JsonObject? = null
                try {
                    result = JsonObject(data)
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
                    result = String(data)
                } catch (e: UnsupportedEncodingException)
                {

                }
                return result
            }
        })
    }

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
