package at.calvivio.weinkeller.api

import android.content.Context
import android.net.Uri
import at.calvivio.weinkeller.data.CATEGORIES
import at.calvivio.weinkeller.data.Wine
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Schickt Fotos und die Kellerliste an die Claude Messages API und liest die erkannten Flaschen. */
class ClaudeClient(private val context: Context) {

    private val json = Json { ignoreUnknownKeys = true }

    /** mode "IN": Flaschen werden eingelagert, "OUT": entnommen. */
    suspend fun identify(apiKey: String, model: String, photos: List<Uri>, wines: List<Wine>, mode: String): DetectionResult =
        withContext(Dispatchers.IO) {
            val body = buildJsonObject {
                put("model", model)
                put("max_tokens", 4096)
                putJsonArray("messages") {
                    addJsonObject {
                        put("role", "user")
                        putJsonArray("content") {
                            photos.forEach { uri ->
                                val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                                addJsonObject {
                                    put("type", "image")
                                    putJsonObject("source") {
                                        put("type", "base64")
                                        put("media_type", "image/jpeg")
                                        put("data", Base64.getEncoder().encodeToString(bytes))
                                    }
                                }
                            }
                            addJsonObject {
                                put("type", "text")
                                put("text", prompt(wines, mode))
                            }
                        }
                    }
                }
            }
            val base = System.getProperty("weinkeller.claude.url") ?: "https://api.anthropic.com"
            val conn = URL("$base/v1/messages").openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 30_000
                conn.readTimeout = 120_000
                conn.setRequestProperty("content-type", "application/json")
                conn.setRequestProperty("x-api-key", apiKey)
                conn.setRequestProperty("anthropic-version", "2023-06-01")
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
                val code = conn.responseCode
                val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.use { it.readText() } ?: ""
                if (code !in 200..299) {
                    val msg = runCatching {
                        json.parseToJsonElement(text).jsonObject["error"]!!.jsonObject["message"]!!.jsonPrimitive.content
                    }.getOrDefault(text)
                    throw IOException("Claude API $code: $msg")
                }
                val answer = json.parseToJsonElement(text).jsonObject["content"]!!.jsonArray
                    .map { it.jsonObject }
                    .first { it["type"]?.jsonPrimitive?.content == "text" }["text"]!!.jsonPrimitive.content
                // The JSON may come wrapped in a code fence; only the outermost object is read.
                json.decodeFromString(DetectionResult.serializer(),
                    answer.substring(answer.indexOf('{'), answer.lastIndexOf('}') + 1))
            } finally {
                conn.disconnect()
            }
        }

    private fun prompt(wines: List<Wine>, mode: String): String = buildString {
        append("Modus: $mode – ")
        append(if (mode == "OUT") "die Flaschen auf den Fotos werden aus dem Keller genommen.\n"
               else "die Flaschen auf den Fotos werden in den Keller gelegt.\n")
        append("Erkenne jede Weinflasche auf den Fotos anhand ihres Etiketts und zähle gleiche Flaschen zusammen.\n\n")
        append("Weine im Keller (id | Produzent | Wein | Jahrgang | Format | Fach):\n")
        wines.forEach { append("- ${it.id} | ${it.producer} | ${it.name} | ${it.vintage} | ${it.format} | ${it.fach}\n") }
        append("\nAntworte NUR mit JSON in dieser Form, ohne weiteren Text:\n")
        append("{\"bottles\":[{\"producer\":\"\",\"wine\":\"\",\"vintage\":\"2019\",\"format\":\"0,75 l\",")
        append("\"country\":\"Österreich\",\"region\":\"Wachau\",\"category\":\"Trocken\",\"count\":1,")
        append("\"matchId\":null,\"confidence\":0.9,\"notes\":\"\"}]}\n")
        append("category ist eine von: ${CATEGORIES.joinToString(", ")}. ")
        append("matchId ist die id des Weins mit gleichem Produzent, Wein und Jahrgang aus der Liste, sonst null. ")
        append("vintage ist \"?\", wenn kein Jahrgang lesbar ist.")
    }
}
