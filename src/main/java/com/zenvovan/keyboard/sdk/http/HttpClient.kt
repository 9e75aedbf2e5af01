/*
 * Sends HTTP requests through HttpURLConnection on a ThreadUtil task and hands each outcome to a
 * callback as an HttpResponse. connect starts execute with a retry count of zero. execute builds
 * the URL, with GET parameters put into the query string by buildUrl and appendParams, then sets
 * headers and writes a JSON body for POST or an encrypted JSON body for ENCRYPT. It then reads the
 * whole response into memory. ENCRYPT uses the key and iv stored by setKeys both for the body and
 * for the reply, so setKeys must be called first.
 */
package com.zenvovan.keyboard.sdk.http

import android.content.Context
import android.content.pm.PackageManager
import com.google.common.base.Strings
import com.google.common.collect.Maps
import com.zenvovan.keyboard.sdk.util.ThreadUtil
import com.norbemex.sdk.util.CryptUtil
import com.norbemex.sdk.util.Logger
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.PrintStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

open class HttpClient(val context: Context?) {
    /**
     * Shared by every ENCRYPT request on this client; null until setKeys is called.
     */
    private var key: String? = null
    private var iv: String? = null

    /**
     * Yields null when context, its package manager or its package name is null, and "Unknown
     * version" when the package cannot be found.
     */
    val versionName: String?
        get() {
            val pm = context?.packageManager
            var version: String?
            try {
                val packageName = context?.packageName
                val pi = if (packageName != null && pm != null) pm.getPackageInfo(packageName, 0) else null
                version = pi?.versionName
            } catch (e: PackageManager.NameNotFoundException) {
                Logger.debug(e.toString())
                version = "Unknown version"
            }

            return version
        }

    fun setKeys(key: String?, iv: String?) {
        this.key = key
        this.iv = iv
    }

    /**
     * retryCount is passed into each rescheduled execute, so a request runs at most four times:
     * the first try plus three retries.
     */
    private fun execute(method: Method, url: String?, headers: Map<String, String>?,
                        params: MutableMap<String, Any>?, retryCount: Int, callback: ((HttpResponse) -> Unit)?) {
        // Throws IllegalStateException on the calling thread for a null url, before any background
        // work, and smart-casts url to String for the task below.
        checkNotNull(url)
        ThreadUtil.callInBackground(object : ThreadUtil.Task<ByteArray> {
            // Stays -1 when the request fails before a response code is read, so a failure
            // HttpResponse can carry -1.
            private var statusCode = -1

            @Throws(Exception::class)
            override fun call(): ByteArray {
                val requestUrl = buildUrl(method, url, params)
                val connection = requestUrl.openConnection() as HttpURLConnection

                // Set the connection properties.
                connection.requestMethod = method.method
                connection.doInput = true
                connection.useCaches = false
                connection.instanceFollowRedirects = true
                connection.setRequestProperty("Cache-Control", "no-cache")

                // Set the custom headers.
                if (headers != null && headers.isNotEmpty()) {
                    for ((key, value) in headers) {
                        connection.addRequestProperty(key, value)
                    }
                }

                // Log the request.
                if (params != null) {
                    Logger.debug("HTTP POST: $url, params: $params")
                } else {
                    Logger.debug("HTTP POST: $url")
                }

                when (method) {
                    // toJson returns null for an empty map, so an empty POST writes no body and
                    // the connection opens only when responseCode is read.
                    Method.POST -> if (params != null) {
                        val data = toJson(params)
                        val dataBytes = data?.toByteArray(Charsets.UTF_8)
                        if (dataBytes != null) {
                            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                            connection.doOutput = true
                            // The exact byte count comes from the UTF-8 bytes rather than the
                            // string length, so non-ASCII values are counted correctly.
                            connection.setFixedLengthStreamingMode(dataBytes.size)
                            connection.connect()

                            val out = BufferedOutputStream(connection.outputStream)
                            out.write(dataBytes)
                            out.flush()
                        }
                    }

                    Method.ENCRYPT -> if (params != null) {
                        // This entry keeps params non-empty, so toJson returns a string here. put
                        // overwrites an earlier "et", so a retry, which reuses the same map, sends
                        // a fresh value, and the caller's map keeps the entry.
                        params.put("et", Math.random()) // Add a random value to the encrypted parameters.
                        connection.doOutput = true

                        connection.connect()

                        val data = toJson(params)
                        val out = PrintStream(connection.outputStream)
                        // A null result throws NullPointerException inside call, so it fails like
                        // a network error and is retried.
                        val dataBytes = CryptUtil.encrypt(data, key, iv)!!
                        out.write(dataBytes, 0, dataBytes.size)
                        out.close()
                    }

                    else -> connection.connect()
                }

                // Read the response.
                val output = ByteArrayOutputStream()
                try {
                    // Reading responseCode connects if no earlier step did, as for GET.
                    statusCode = connection.responseCode
                    val dataBuffer = ByteArray(1024)
                    // The stream and the connection are closed also when the read fails.
                    connection.inputStream.use { input ->
                        var length: Int = 0
                        // read returns -1 at end of stream; each chunk of up to 1024 bytes is
                        // copied into output.
                        while ((input.read(dataBuffer).also { length = it }) > 0) {
                            output.write(dataBuffer, 0, length)
                        }
                    }
                } finally {
                    connection.disconnect()
                }

                // A null decrypt result throws, which also counts as a failure.
                return if (method === Method.ENCRYPT) {
                    CryptUtil.decrypt(output.toByteArray(), key, iv)!!
                } else {
                    output.toByteArray()
                }
            }

            override fun onSuccess(data: ByteArray?) {
                callback?.invoke(HttpResponse(url, statusCode, data))
            }

            override fun onFailure(e: Exception?) {
                // HttpURLConnection reports some error statuses, such as 404, as
                // FileNotFoundException, so those reach the callback at once. Other errors
                // reschedule the whole request after 500 while retryCount is 0, 1 or 2. A failure
                // at retryCount 3, the fourth attempt, reaches the callback.
                if (e !is FileNotFoundException && retryCount + 1 <= 3) {
                    ThreadUtil.callDelayed({ execute(method, url, headers, params, retryCount + 1, callback) }, 500)
                    return
                }

                Logger.warn("Connection failure\nurl: $url\nmethod: $method\ndata: $params", e)
                // The error constructor leaves data null, so isFailure is true.
                callback?.invoke(HttpResponse(url, statusCode, e))
            }
        })
    }

    fun connect(method: Method, url: String?, headers: Map<String, String>?,
                params: MutableMap<String, Any>?, callback: ((HttpResponse) -> Unit)?) {
        execute(method, url, headers, params, 0, callback)
    }

    /**
     * Only GET with a non-empty map changes the URL; POST and ENCRYPT send params in the body
     * instead.
     */
    private fun buildUrl(method: Method, url: String, params: Map<String, Any>?): URL {
        var url = url

        // Add URL params for GET method.
        if (method === Method.GET && params != null && !params.isEmpty()) {
            url = appendParams(url, params)
        }

        return URL(url)
    }

    private fun appendParams(url: String, params: Map<String, Any>): String {
        // Parse the query string.
        val queryParams = Maps.newHashMap<String, String>()
        val sb: StringBuilder
        if (url.contains("?")) {
            val queryIndex = url.indexOf("?")
            sb = StringBuilder(url.substring(0, queryIndex))
            val queryString = url.substring(queryIndex + 1)
            val querySplitedStrings = queryString.split("&")
            for (querySplitedString in querySplitedStrings) {
                // limit = 2 keeps any further "=" in the value, so "t=a=b" maps t to "a=b"; a
                // segment without "=" gets an empty value.
                val queryKeyValueStrings = querySplitedString.split("=", limit = 2)
                if (queryKeyValueStrings.size == 1) {
                    queryParams.put(queryKeyValueStrings[0], "")
                } else if (queryKeyValueStrings.size == 2) {
                    queryParams.put(queryKeyValueStrings[0], queryKeyValueStrings[1])
                }
            }
        } else {
            sb = StringBuilder(url)
        }

        // Add the custom parameters.
        for ((name, value) in params.entries) {
            try {
                val encodedKey = URLEncoder.encode(name, "utf-8")
                val encodedValue = URLEncoder.encode(value.toString(), "utf-8")
                queryParams.put(encodedKey, encodedValue)
            } catch (e: Exception) {
                // A parameter that fails to encode is logged and skipped; the rest are still
                // added.
                Logger.warn("Cannot create parameter.", e)
            }

        }
        // The first pair gets "?" and later pairs "&"; with no pairs the base URL comes back
        // without "?".
        var isFirstKey = true
        for ((name, value) in queryParams) {
            if (isFirstKey) {
                sb.append("?")
                isFirstKey = false
            } else {
                sb.append("&")
            }
            sb.append(name)
            sb.append("=")
            sb.append(value)
        }

        return sb.toString()
    }

    companion object {
        /**
         * Builds a JSON object string by hand and returns null for a null or empty map. Strings
         * are quoted with JSONObject.quote, numbers and booleans are written as they are, maps are
         * serialized by JSONObject, and other values become null. Example: a to "x", n to 1 and f
         * to listOf(true) gives {"a":"x","n":1,"f":[true]}.
         */
        private fun toJson(parameters: Map<String, Any>?): String? {
            if (parameters != null && !parameters.isEmpty()) {
                val sb = StringBuilder()
                sb.append("{")
                var isFirstKey = true
                for ((key, value) in parameters.entries) {
                    if (isFirstKey) {
                        isFirstKey = false
                    } else {
                        sb.append(",")
                    }
                    sb.append("\"")
                    sb.append(key)
                    sb.append("\"")
                    sb.append(":")
                    if (value is String) {
                        sb.append(JSONObject.quote(value))
                    } else if (value is Number) {
                        sb.append(value)
                    } else if (value is Boolean) {
                        sb.append(value)
                    } else if (value is List<*>) {
                        sb.append("[")
                        var isFirst: Boolean = true
                        for (o in value) {
                            if (isFirst) {
                                isFirst = false
                            } else {
                                sb.append(",")
                            }
                            if (o is String) {
                                sb.append(JSONObject.quote(o))
                            } else if (o is Number) {
                                sb.append(o)
                            } else if (o is Boolean) {
                                sb.append(o)
                            } else if (o is Map<*, *>) {
                                sb.append("{")
                                var isFirstMapKey = true
                                for (entry in (o as Map<String, Any>).entries) {
                                    if (isFirstMapKey) {
                                        isFirstMapKey = false
                                    } else {
                                        sb.append(",")
                                    }
                                    sb.append("\"")
                                    sb.append(entry.key)
                                    sb.append("\"")
                                    sb.append(":")
                                    val item = entry.value
                                    if (item is String) {
                                        sb.append(JSONObject.quote(item))
                                    } else if (item is Number) {
                                        sb.append(item)
                                    } else if (item is Boolean) {
                                        sb.append(item)
                                    }
                                }
                                sb.append("}")
                            }
                        }
                        sb.append("]")
                    } else if (value is Map<*, *>) {
                        sb.append(JSONObject(value).toString())
                    } else {
                        sb.append("null")
                    }
                }
                sb.append("}")

                return sb.toString()
            }

            return null
        }

        /**
         * Masking with 0xFF maps negative bytes to 0..255, so byte -1 gives "ff" and byte 10 gives
         * "a", padded to "0a".
         */
        fun bin2hex(data: ByteArray): String {
            val hex = StringBuffer()
            for (b in data) {
                val digits = Integer.toHexString(b.toInt() and 0xFF)
                if (digits.length == 1) {
                    hex.append("0")
                }
                hex.append(digits)
            }
            return hex.toString()
        }
    }
}
