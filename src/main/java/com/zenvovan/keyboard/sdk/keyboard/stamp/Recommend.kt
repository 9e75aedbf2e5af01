/*
 * Parses a recommendation's id, name and thumbnail, plus a list of Stamp objects built from the
 * stamp object nested in each recommend_stamps entry.
 */
package com.zenvovan.keyboard.sdk.keyboard.stamp

import org.json.JSONArray
import org.json.JSONObject

class Recommend(json: JSONObject) {
    val id: String = json.optString("id")
    val name: String = json.optString("name")
    val thumbnail: String = json.optString("thumbnail")
    val stamps: MutableList<Stamp>

    init {
        val stampList: MutableList<Stamp> = ArrayList()
        val arrayStamps: JSONArray? = json.optJSONArray("recommend_stamps")
        if (arrayStamps != null) {
            val n: Int = arrayStamps.length()
            for (i in 0 until n) {
                // Entries lacking a stamp object are skipped, so [{"stamp":{}}, {}] yields one
                // Stamp.
                val stampJson: JSONObject? = arrayStamps.optJSONObject(i)?.optJSONObject("stamp")
                if (stampJson != null) {
                    stampList.add(Stamp(stampJson))
                }
            }
        }
        stamps = stampList
    }
}
