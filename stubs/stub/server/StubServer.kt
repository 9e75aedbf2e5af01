// Stand-in for every server the SDK calls (the SDK API, the ad and suggest server, the stamp server
// and the points server): one JDK HttpServer on 127.0.0.1, answering from the request and the data
// files under stubs/data. Each server's paths are installed by its own file beside this one.
package stub.server

import com.fasterxml.jackson.databind.JsonNode
import com.norbemex.sdk.util.CryptUtil
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.msgpack.core.MessagePack
import org.msgpack.core.MessagePacker

class StubServer(val key: String, val iv: String, val dataDir: File = File("stubs/data")) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val routes = CopyOnWriteArrayList<Pair<Regex, (Request) -> Response>>()

    /** Every request received, in order. */
    val requests = CopyOnWriteArrayList<Request>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    /** [path] is a regex matched against the whole request path; its groups reach the handler. */
    fun route(path: String, handler: (Request) -> Response) {
        routes.add(Regex(path) to handler)
    }

    fun start(): StubServer {
        installSdkApi()
        installAdServer()
        installAdKeyboardServer()
        installStampServer()
        installPointsServer()
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    fun data(name: String): File = File(dataDir, name)

    /** Whether symbol and token name an app of stubs/data/sdk/apps.properties. */
    fun knownApp(symbol: String?, token: String?): Boolean {
        val apps = Properties().apply { data("sdk/apps.properties").reader().use { load(it) } }
        return token != null && apps.getProperty(symbol ?: return false) == token
    }

    fun encrypt(text: String): ByteArray = CryptUtil.encrypt(text, key, iv)!!

    fun decrypt(body: ByteArray): String? = CryptUtil.decrypt(body, key, iv)?.toString(Charsets.UTF_8)

    /** The bytes encrypted with the server's keys. */
    fun encrypted(bytes: ByteArray): Response {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES"), IvParameterSpec(iv.toByteArray()))
        return Response(200, cipher.doFinal(bytes))
    }

    /** The JSON tree as MessagePack, encrypted with the server's keys; null gives an empty reply. */
    fun msgpackReply(node: JsonNode?): Response {
        node ?: return Response(200, ByteArray(0))
        val packer = MessagePack.newDefaultBufferPacker()
        pack(node, packer)
        return encrypted(packer.toByteArray())
    }

    private fun pack(node: JsonNode, packer: MessagePacker) {
        when {
            node.isArray -> { packer.packArrayHeader(node.size()); node.forEach { pack(it, packer) } }
            node.isObject -> {
                packer.packMapHeader(node.size())
                node.fields().forEach { (k, v) -> packer.packString(k); pack(v, packer) }
            }
            node.isIntegralNumber -> packer.packLong(node.asLong())
            node.isBoolean -> packer.packBoolean(node.asBoolean())
            node.isNull -> packer.packNil()
            else -> packer.packString(node.asText())
        }
    }

    private fun handle(exchange: HttpExchange) {
        val uri = exchange.requestURI
        val request = Request(exchange.requestMethod, uri.path, parseQuery(uri.rawQuery),
            exchange.requestHeaders.mapValues { it.value.firstOrNull().orEmpty() }, exchange.requestBody.readBytes())
        requests.add(request)
        val response = try {
            routes.firstNotNullOfOrNull { (regex, handler) ->
                regex.matchEntire(request.path)?.let { request.groups = it.groupValues.drop(1); handler(request) }
            } ?: Response(404, "not found")
        } catch (e: Exception) {
            Response(500, e.toString())
        }
        exchange.responseHeaders.add("Content-Type", response.contentType)
        exchange.sendResponseHeaders(response.status, if (response.body.isEmpty()) -1 else response.body.size.toLong())
        if (response.body.isNotEmpty()) exchange.responseBody.use { it.write(response.body) }
        exchange.close()
    }

    private fun parseQuery(query: String?): Map<String, String> =
        query.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            val parts = it.split("=", limit = 2)
            URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
        }
}

class Request(val method: String, val path: String, val query: Map<String, String>,
              val headers: Map<String, String>, val body: ByteArray) {
    /** The regex groups of the matched route. */
    var groups: List<String> = emptyList()

    fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, true) }?.value
}

class Response(val status: Int, val body: ByteArray, val contentType: String = "application/octet-stream") {
    constructor(status: Int, text: String, contentType: String = "text/plain; charset=utf-8") :
            this(status, text.toByteArray(Charsets.UTF_8), contentType)
}
