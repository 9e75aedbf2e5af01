// Stand-in server paths: see StubServer.kt. The keyboard SDK's own API (com.zenvovan.keyboard.sdk.ApiClient):
// config, first keyboard activation, login bonus and lottery, answered in msgpack from
// stubs/data/sdk/. Rewards are kept per user while the server runs.
package stub.server

import com.google.gson.Gson
import org.msgpack.core.MessagePack
import java.time.LocalDate
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap

internal fun StubServer.installSdkApi() {
    val activated = ConcurrentHashMap.newKeySet<String>()
    val loginBonusDays = ConcurrentHashMap<String, MutableList<LocalDate>>()

    fun properties(name: String) = Properties().apply { data("sdk/$name").reader().use { load(it) } }

    fun points(name: String) = properties("points.properties").getProperty(name).split(",").map { it.trim().toInt() }

    /** The request's parameters (query or JSON body); null when s/t do not name a known app. */
    fun params(request: Request): Map<String, String>? {
        val params = if (request.body.isEmpty()) request.query
        else Gson().fromJson(String(request.body, Charsets.UTF_8), Map::class.java)
            .entries.associate { (k, v) -> k.toString() to (if (v is Double && v % 1 == 0.0) v.toLong().toString() else v.toString()) }
        return params.takeIf { knownApp(it["s"], it["t"]) }
    }

    fun pointAnswer(point: Int): Response {
        val packer = MessagePack.newDefaultBufferPacker()
        packer.packMapHeader(1).packString("get_point").packInt(point)
        return Response(200, packer.toByteArray())
    }

    route("/sdk/pages/([a-z_]+\\.html)") { request ->
        val page = data("sdk/pages/${request.groups[0]}")
        if (page.isFile) Response(200, page.readBytes(), "text/html; charset=utf-8") else Response(404, "not found")
    }

    route("/api/config") { request ->
        params(request) ?: return@route Response(401, "unknown app")
        val entries = properties("config.properties")
        val packer = MessagePack.newDefaultBufferPacker()
        packer.packArrayHeader(entries.size)
        for (name in entries.stringPropertyNames().sorted()) {
            packer.packMapHeader(2).packString("k").packString(name)
                .packString("v").packString(entries.getProperty(name).replace("{base}", baseUrl))
        }
        Response(200, packer.toByteArray())
    }

    route("/api/first_activate_keyboard") { request ->
        val params = params(request) ?: return@route Response(401, "unknown app")
        val user = params["u"].takeUnless { it.isNullOrEmpty() } ?: return@route Response(400, "no user")
        if (!activated.add(user)) return@route Response(409, "already rewarded")
        pointAnswer(points("first_activate")[0])
    }

    route("/api/login_bonus") { request ->
        val params = params(request) ?: return@route Response(401, "unknown app")
        val user = params["u"].takeUnless { it.isNullOrEmpty() } ?: return@route Response(400, "no user")
        val today = LocalDate.now()
        val days = loginBonusDays.getOrPut(user) { mutableListOf() }
        if (today in days) return@route Response(204, ByteArray(0))
        days.add(today)
        var streak = 1
        while (today.minusDays(streak.toLong()) in days) streak++
        val table = points("login_bonus")
        pointAnswer(table[minOf(streak, table.size) - 1])
    }

    route("/api/lottery") { request ->
        val params = params(request) ?: return@route Response(401, "unknown app")
        val user = params["u"].takeUnless { it.isNullOrEmpty() } ?: return@route Response(400, "no user")
        val number = params["n"]?.toIntOrNull()?.takeIf { it > 0 } ?: return@route Response(400, "no lottery left")
        val prizes = points("lottery")
        pointAnswer(prizes[Math.floorMod("$user/$number".hashCode(), prizes.size)])
    }
}
