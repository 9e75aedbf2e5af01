/*
 * Converts both ways between dated id lists and that JSON; Date(1000) with ids [3, 4] becomes
 * {"1000":[3,4]} and back again. Any failure is logged and gives null rather than a partial
 * result.
 */
package com.norbemex.sdk.util

import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

/**
 * Stock keywords as JSON: {"<time in ms>": [id, ...], ...}.
 */
object AdKeywordUtil {

    fun convertToMap(json: String?): Map<Date, List<Long>>? {
        try {
            // A null input returns null here, without parsing or logging.
            val jsonObject = JSONObject(json ?: return null)
            val map = LinkedHashMap<Date, List<Long>>()
            for (time in jsonObject.keys()) {
                val ids = jsonObject.getJSONArray(time)
                // A key that is not a number throws, so the whole map becomes null.
                map[Date(time.toLong())] = List(ids.length()) { ids.getLong(it) }
            }
            return map
        } catch (e: Exception) {
            Logger.error("AdKeywordUtil convertToMap: $e", e)
            return null
        }
    }

    fun convertToJson(map: Map<Date, List<Long>>): String? {
        try {
            val jsonObject = JSONObject()
            for ((date, ids) in map) {
                jsonObject.put(date.time.toString(), JSONArray(ids))
            }
            return jsonObject.toString()
        } catch (e: Exception) {
            Logger.error("AdKeywordUtil convertToJson: $e", e)
            return null
        }
    }
}
