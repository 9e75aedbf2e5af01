package com.norbemex.sdk.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.IOException

@Entity
@JsonIgnoreProperties(ignoreUnknown = true)
class Animation {
    @PrimaryKey
    @JsonProperty("k")
    var id: Long = 0

    @JsonProperty("v")
    var keyword: String? = null

    @JsonProperty("t")
    var type: Int = 0

    /**
     * The column is spelled image_pathes, and the DAO queries and migration SQL use that same
     * name.
     */
    @ColumnInfo(name = "image_pathes")
    @JsonProperty("i")
    var imagePaths: String? = null

    /**
     * imagePaths holds a JSON string array, e.g. ["a.png","b.png"] gives two URLs. If it is null
     * or parsing fails, the result is an empty array.
     */
    fun getImageUrls() : Array<String> {
        val mapper = ObjectMapper()
        var urls = arrayOf<String>()
        try {
            urls = mapper.readValue(this.imagePaths ?: return urls, Array<String>::class.java)
        } catch (e : IOException) {
            e.printStackTrace()
        }
        return urls
    }

    @ColumnInfo(name = "is_preset")
    @JsonProperty("p")
    var isPreset: Boolean = false
}
