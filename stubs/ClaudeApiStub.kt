// Stand-in for the Anthropic Messages API (POST /v1/messages), for tests and the start command.
// It reads the label text that each photo carries in its JPEG comment segment (one bottle a line:
// Producer; Wine; Vintage; Country; Region; Weinart; Count) and matches it against the prompt's
// wine lines ("- id | producer | name | vintage | ..."), ignoring case.
package at.calvivio.weinkeller

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Serves POST /v1/messages on a free loopback port from construction until close, answering wrong
 * methods or blank keys with error bodies and otherwise with one text block holding a bottles
 * JSON. Unlike the real API, it ignores model, max_tokens, system and the anthropic-version
 * header, and its reply carries no model or usage fields.
 */
class ClaudeApiStub : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/v1/messages") { ex ->
            val (code, body) = if (ex.requestMethod != "POST") {
                405 to error("invalid_request_error", "Method not allowed")
            } else if (ex.requestHeaders.getFirst("x-api-key").isNullOrBlank()) {
                // Any non-blank key passes here, while the real API returns 401 for a key it does
                // not recognise.
                401 to error("authentication_error", "invalid x-api-key")
            } else {
                200 to answer(ex.requestBody.readBytes().decodeToString())
            }
            val bytes = body.toByteArray()
            ex.responseHeaders.add("content-type", "application/json")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun error(type: String, message: String) = buildJsonObject {
        put("type", "error")
        putJsonObject("error") { put("type", type); put("message", message) }
    }.toString()

    private fun answer(request: String): String {
        val content = Json.parseToJsonElement(request).jsonObject["messages"]!!.jsonArray
            .flatMap { it.jsonObject["content"]!!.jsonArray }.map { it.jsonObject }
        val wines = content.filter { it["type"]?.jsonPrimitive?.content == "text" }
            .flatMap { it["text"]!!.jsonPrimitive.content.lines() }
            .filter { it.startsWith("- ") }
            .map { it.removePrefix("- ").split(" | ").map(String::trim) }
        val bottles = buildJsonArray {
            content.filter { it["type"]?.jsonPrimitive?.content == "image" }.forEach { img ->
                val data = img["source"]!!.jsonObject["data"]!!.jsonPrimitive.content
                jpegComment(Base64.getDecoder().decode(data)).lines().filter { it.isNotBlank() }.forEach { line ->
                    val f = line.split(";").map(String::trim)
                    val match = wines.firstOrNull { w ->
                        w.size >= 4 && (1..3).all { i -> w[i].equals(f.getOrElse(i - 1) { "" }, ignoreCase = true) }
                    }
                    addJsonObject {
                        put("producer", f[0])
                        put("wine", f.getOrElse(1) { "" })
                        put("vintage", f.getOrElse(2) { "?" })
                        f.getOrNull(3)?.let { put("country", it) }
                        f.getOrNull(4)?.let { put("region", it) }
                        f.getOrNull(5)?.let { put("category", it) }
                        put("count", f.getOrNull(6)?.toIntOrNull() ?: 1)
                        put("matchId", match?.let { JsonPrimitive(it[0]) } ?: JsonNull)
                        put("confidence", if (match != null) 0.95 else 0.8)
                    }
                }
            }
        }
        val text = buildJsonObject { put("bottles", bottles) }.toString()
        return buildJsonObject {
            put("id", "msg_stub")
            put("type", "message")
            put("role", "assistant")
            putJsonArray("content") { addJsonObject { put("type", "text"); put("text", text) } }
            put("stop_reason", "end_turn")
        }.toString()
    }

    /** The text of the first COM segment (0xFFFE) before the image data, or "" without one. */
    private fun jpegComment(b: ByteArray): String {
        var i = 2
        while (i + 4 <= b.size && b[i] == 0xFF.toByte()) {
            val marker = b[i + 1].toInt() and 0xFF
            val len = ((b[i + 2].toInt() and 0xFF) shl 8) or (b[i + 3].toInt() and 0xFF)
            if (marker == 0xFE) return String(b, i + 4, len - 2, Charsets.UTF_8)
            if (marker == 0xDA) break
            i += 2 + len
        }
        return ""
    }
}
