// Stand-in server paths: see StubServer.kt. The points (PoiKey) server of com.norbemex.sdk
// (net.PoikeyHTTPClient, base URL baseUrl + "/poikey/api"): maintenance info, the events' modals,
// the any-point and gacha-point draws and the keyboard startup event, as JSON. The keyboard token
// (Authorization: Bearer) and the device id (Device-Id header, or device_id of the startup body)
// must be a pair of stubs/data/points/devices.properties; events come from events.json there, each
// shown at keyboard startup to the devices of its "startup" list.
package stub.server

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.util.Properties

internal fun StubServer.installPointsServer() {
    val mapper = ObjectMapper()
    fun json(node: JsonNode) = Response(200, mapper.writeValueAsString(node), "application/json; charset=utf-8")
    fun events() = mapper.readTree(data("points/events.json").readText().replace("{base}", baseUrl))
    fun event(id: String) = events().firstOrNull { it["event_id"].asText() == id }

    /** The device id of the request's keyboard token; null when the token is unknown or given to another device. */
    fun device(request: Request, deviceId: String? = request.header("Device-Id")): String? {
        val devices = Properties().apply { data("points/devices.properties").reader().use { load(it) } }
        val device = devices.getProperty(request.header("Authorization")?.removePrefix("Bearer ") ?: return null) ?: return null
        return device.takeIf { deviceId == null || deviceId == it }
    }

    route("/poikey/api/force_update_maintenance") { json(mapper.readTree(data("points/maintenance.json"))) }

    route("/poikey/api/gacha_details/([0-9]+)/modals") { request ->
        device(request) ?: return@route Response(401, "unknown keyboard token")
        val event = event(request.groups[0]) ?: return@route Response(404, "no such event")
        json(mapper.createObjectNode().apply {
            for (name in listOf("event_id", "title", "description", "image_url", "gacha_image_url", "transition_url", "button_ng", "button_ok")) {
                set<JsonNode>(name, event[name])
            }
        })
    }

    route("/poikey/api/events/([0-9]+)/get/anypoint") { request ->
        if (request.method != "POST") return@route Response(405, "POST only")
        device(request) ?: return@route Response(401, "unknown keyboard token")
        val event = event(request.groups[0]) ?: return@route Response(404, "no such event")
        json(mapper.createObjectNode().apply {
            set<JsonNode>("event_id", event["event_id"])
            for (name in listOf("button_ng", "button_ok", "description", "image_url", "title", "transition_url")) {
                set<JsonNode>("modals_$name", event[name])
            }
        })
    }

    // a draw picks one of the event's results from the device and the event
    route("/poikey/api/events/([0-9]+)/gachapoint") { request ->
        if (request.method != "POST") return@route Response(405, "POST only")
        val device = device(request) ?: return@route Response(401, "unknown keyboard token")
        val results = event(request.groups[0])?.get("results") ?: return@route Response(404, "no such event")
        json(mapper.createObjectNode().put("result_image_urls",
            results[Math.floorMod((device + request.groups[0]).hashCode(), results.size())].asText()))
    }

    // the event shown when the keyboard of the device starts
    route("/poikey/api/keyboard_startup") { request ->
        if (request.method != "POST") return@route Response(405, "POST only")
        val body = mapper.readTree(request.body)
        val device = device(request, body.path("device_id").asText()) ?: return@route Response(401, "unknown keyboard token")
        val event = events().firstOrNull { e -> e["startup"].any { it.asText() == device } } ?: return@route json(mapper.createObjectNode())
        json(mapper.createObjectNode().put("event_id", event["event_id"].asText()).put("modal_image_url", event["image_url"].asText()))
    }

    route("/poikey/images/([\\w.-]+\\.png)") { request ->
        val file = data("points/${request.groups[0]}")
        if (file.isFile) Response(200, file.readBytes(), "image/png") else Response(404, "not found")
    }
}
