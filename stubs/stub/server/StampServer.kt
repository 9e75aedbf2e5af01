// Stand-in server paths: see StubServer.kt. The stamp server (keyboard/stamp/ApiClient): the stamp
// list by pages, the recommends by pages, one stamp's detail and the images, from stubs/data/stamp/;
// and the stamp ads server (ApiClient.adBaseURL = baseUrl + "/stamp-ads"), whose request and reply
// are AES-encrypted with the server's keys.
package stub.server

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.msgpack.core.MessagePack

internal fun StubServer.installStampServer() {
    val pageSize = 12
    fun list(name: String): List<Map<String, Any>> =
        Gson().fromJson(data("stamp/$name").readText(), object : TypeToken<List<Map<String, Any>>>() {}.type)
    fun image(name: Any?) = "$baseUrl/stamps/images/$name"
    fun stamp(stamp: Map<String, Any>, detail: Boolean) = mutableMapOf<String, Any>(
        "id" to stamp["id"]!!, "name" to stamp["name"]!!, "thumbnail" to image(stamp["image"])
    ).apply { if (detail) putAll(mapOf("image" to image(stamp["image"]), "creator" to mapOf("copyright" to stamp["copyright"]))) }
    fun json(value: Any) = Response(200, Gson().toJson(value), "application/json; charset=utf-8")
    fun result(page: Int, count: Int) = mapOf("page_now" to page, "page_count" to count)

    route("/stamps\\.json") { request ->
        val stamps = list("stamps.json")
        val pageCount = (stamps.size + pageSize - 1) / pageSize
        val page = request.query["page"]?.toIntOrNull() ?: 1
        if (page !in 1..pageCount) return@route Response(404, "no such page")
        json(mapOf("result" to result(page, pageCount),
            "stamps" to stamps.drop((page - 1) * pageSize).take(pageSize).map { stamp(it, false) }))
    }

    route("/stamps/recommends\\.json") { request ->
        if (request.method != "POST") return@route Response(405, "POST only")
        val stamps = list("stamps.json").associateBy { it["id"] }
        val recommends = list("recommends.json")
        val body = String(request.body, Charsets.UTF_8)
        val page = if (body.isEmpty()) 1 else (Gson().fromJson(body, Map::class.java)["page"] as Number).toInt()
        val recommend = recommends.getOrNull(page - 1) ?: return@route Response(404, "no such page")
        json(mapOf("result" to result(page, recommends.size), "recommends" to listOf(mapOf(
            "id" to recommend["id"], "name" to recommend["name"], "thumbnail" to image(recommend["thumbnail"]),
            "recommend_stamps" to (recommend["stamps"] as List<*>).map { mapOf("stamp" to stamp(stamps.getValue(it), true)) }))))
    }

    route("/stamps/([0-9]+)\\.json") { request ->
        val stamp = list("stamps.json").firstOrNull { it["id"] == request.groups[0] } ?: return@route Response(404, "no such stamp")
        json(mapOf("stamp" to stamp(stamp, true)))
    }

    route("/stamps/images/([a-z_]+\\.(png|gif))") { request ->
        val file = data("stamp/${request.groups[0]}")
        if (file.isFile) Response(200, file.readBytes(), "image/${request.groups[1]}") else Response(404, "not found")
    }

    route("/stamp-ads/api/v3/ads") { request ->
        val params = decrypt(request.body)?.let { Gson().fromJson(it, Map::class.java) }
            ?: return@route Response(400, "not encrypted with the app's keys")
        if (!knownApp(params["s"]?.toString(), params["t"]?.toString())) return@route Response(401, "unknown app")
        val ads = list("ads.json").take((params["n"] as? Number)?.toInt() ?: 1)
        val packer = MessagePack.newDefaultBufferPacker()
        packer.packArrayHeader(ads.size)
        for (ad in ads) {
            packer.packMapHeader(6)
            for (key in listOf("title", "desc")) packer.packString(key).packString(ad[key].toString())
            packer.packString("icon_url").packString(image(ad["icon_url"]))
            packer.packString("banner_url").packString(ad["banner_url"].toString())
            packer.packString("click_url").packString(baseUrl + ad["click_url"])
            val impressions = ad["imp_urls"] as List<*>
            packer.packString("imp_urls").packArrayHeader(impressions.size)
            impressions.forEach { packer.packString(baseUrl + it) }
        }
        encrypted(packer.toByteArray())
    }

    route("/stamp-ads/(imp|click)/([0-9]+)") { request ->
        Response(200, "<html><body>ad ${request.groups[1]} ${request.groups[0]}</body></html>", "text/html; charset=utf-8")
    }
}
