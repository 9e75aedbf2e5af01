// Stand-in server paths: see StubServer.kt. The ad server of com.norbemex.sdk (net.API, through
// net.HTTPClient): each request body is JSON encrypted with the server's key and iv, and each
// reply is MessagePack encrypted the same way, answered from stubs/data/ad/.
package stub.server

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Properties

internal fun StubServer.installAdServer() {
    // preset theme backgrounds (the "bg" of /api/custom_theme), files under stubs/data/themes/
    route("/themes/([\\w.-]+)") { req ->
        val file = data("themes/${req.groups[0]}")
        if (file.exists()) Response(200, file.readBytes(), "image/png") else Response(404, "not found")
    }

    val mapper = ObjectMapper()

    /** The decrypted request; null when it cannot be decrypted or s/t name no known app. */
    fun params(request: Request): JSONObject? {
        val params = decrypt(request.body)?.let { JSONObject(it) } ?: return null
        return params.takeIf { knownApp(it.optString("s"), it.optString("t")) }
    }

    /** The items of a data file whose "k" is above the request's "i" (the largest id the SDK has). */
    fun after(request: Request, name: String, value: (JsonNode) -> JsonNode = { it }): Response {
        val params = params(request) ?: return Response(401, "unknown app")
        val items = mapper.createArrayNode()
        mapper.readTree(data("ad/$name").readText().replace("{base}", baseUrl)).filter { it["k"].asLong() > params.optLong("i") }.forEach { items.add(value(it)) }
        return msgpackReply(items)
    }

    route("/api/v2/config") { request ->
        params(request) ?: return@route Response(401, "unknown app")
        val entries = Properties().apply { data("ad/config.properties").reader().use { load(it) } }
        val array = mapper.createArrayNode()
        for (name in entries.stringPropertyNames().sorted()) {
            array.addObject().put("k", name).put("v", entries.getProperty(name).replace("{base}", baseUrl))
        }
        msgpackReply(array)
    }

    // keywords are sent as the hex MD5 of their UTF-8 text
    route("/api/v2/keywords") { request ->
        after(request, "keywords.json") { item ->
            val md5 = MessageDigest.getInstance("MD5").digest(item["v"].asText().toByteArray(Charsets.UTF_8))
            mapper.createObjectNode().put("k", item["k"].asLong()).put("v", md5.joinToString("") { "%02x".format(it) })
        }
    }

    route("/api/suggest_keywords") { request -> after(request, "suggest_keywords.json") }

    route("/api/animation") { request -> after(request, "animations.json") }

    route("/api/custom_theme") { request ->
        params(request) ?: return@route Response(401, "unknown app")
        msgpackReply(mapper.readTree(data("ad/custom_themes.json").readText().replace("{base}", baseUrl)))
    }

    route("/api/v3/action_log") { request ->
        params(request) ?: return@route Response(401, "unknown app")
        Response(200, ByteArray(0))
    }
}
