// Stand-in server paths: see StubServer.kt. The keyboard's paths of the com.norbemex.sdk ad server
// (net.API through net.HTTPClient): the keyboard-shown log, the ad for the keyword ids sent and the
// suggest ads for the suggest keyword ids sent. Each request body is JSON encrypted with the server's
// key and iv, each reply MessagePack encrypted the same way (empty when nothing matches), answered
// from stubs/data/ad/; and the ads' images and tracking pages.
package stub.server

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

internal fun StubServer.installAdKeyboardServer() {
    val mapper = ObjectMapper()

    /** The decrypted request; null when it cannot be decrypted or s/t name no known app. */
    fun params(request: Request): JsonNode? {
        val params = decrypt(request.body)?.let { mapper.readTree(it) } ?: return null
        return params.takeIf { knownApp(it.path("s").asText(), it.path("t").asText()) }
    }

    fun items(name: String): JsonNode = mapper.readTree(data("ad/$name").readText().replace("{base}", baseUrl))

    fun keywordIds(params: JsonNode) = params.path("ks").map { it.asLong() }.toSet()

    // the app's input type and the ids of its users' keywords, as one-pair maps
    route("/api/v2/idfv_log") { request ->
        val params = params(request) ?: return@route Response(401, "unknown app")
        val log = items("idfv_log.json").path(params["s"].asText())
        val array = mapper.createArrayNode()
        array.addObject().put("clientStatus", "OK")
        array.addObject().put("inputtype", log.path("inputtype").asText("unknown"))
        if (log.has("keywords")) array.addObject().put("keywords", log["keywords"].joinToString(",") { it.asText() })
        msgpackReply(array)
    }

    // the first ad for any of the keyword ids sent
    route("/api/v3/ads") { request ->
        val ids = keywordIds(params(request) ?: return@route Response(401, "unknown app"))
        msgpackReply(items("ads.json").firstOrNull { ad -> ad["ks"].any { it.asLong() in ids } }?.get("ad"))
    }

    // the suggest ads whose suggest keyword id ("k") was sent
    route("/api/v3/suggest_ad") { request ->
        val ids = keywordIds(params(request) ?: return@route Response(401, "unknown app"))
        val ads = items("suggest_ads.json").filter { it["k"].asLong() in ids }
        msgpackReply(if (ads.isEmpty()) null else mapper.createArrayNode().addAll(ads))
    }

    route("/ad/images/([\\w.-]+\\.png)") { request ->
        val file = data("ad/${request.groups[0]}")
        if (file.isFile) Response(200, file.readBytes(), "image/png") else Response(404, "not found")
    }

    route("/ad/(imp|click)/([0-9]+)") { request ->
        Response(200, "<html><body>ad ${request.groups[1]} ${request.groups[0]}</body></html>", "text/html; charset=utf-8")
    }
}
