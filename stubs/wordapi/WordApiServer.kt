// A small stand-in for the outside dictionary/word API servers: a Wordnik-style REST API
// (GET .../{word}/definitions) and a Supabase RPC (POST .../rpc/definitions). It serves the
// definitions of a local JSON file, so the app can be run and tested without the network.
package wordapi

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * Serves the definitions in [dataFile] (a JSON array of Definition objects with a `word` field)
 * on localhost; [port] 0 takes any free port.
 */
class WordApiServer(
    private val dataFile: File = File(System.getProperty("wordapi.data", "stubs/wordapi/definitions.json")),
    port: Int = 0
) {
    private val address = InetSocketAddress("localhost", port)
    private var definitions: List<JsonObject> = emptyList()

    /** Loads the data file, starts serving and returns the bound port. */
    fun start(): Int {
        definitions = Json.parseToJsonElement(dataFile.readText()).jsonArray.map { it.jsonObject }
        val httpServer = HttpServer.create(address, 0)
        httpServer.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        httpServer.start()
        return httpServer.address.port
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when {
            exchange.requestMethod == "POST" && path.contains("supabase") -> handleRpc(exchange)
            exchange.requestMethod == "GET" -> handleRest(exchange, path.split('/').filter { it.isNotEmpty() })
            else -> exchange.reply(404, errorBody("Not Found", "no route for ${exchange.requestMethod} $path"))
        }
    }

    /** GET .../{word}/definitions?api_key=..&limit=.. */
    private fun handleRest(exchange: HttpExchange, segments: List<String>) {
        if (segments.size < 2 || segments.last() != "definitions") {
            return exchange.reply(404, errorBody("Not Found", "expected .../{word}/definitions"))
        }
        val query = parseQuery(exchange.requestURI.rawQuery)
        if (query["api_key"].isNullOrBlank()) {
            return exchange.reply(401, errorBody("Unauthorized", "api_key is required"))
        }
        val limit = query["limit"]?.toIntOrNull() ?: DEFAULT_LIMIT
        exchange.reply(200, lookUp(segments[segments.size - 2], limit))
    }

    /** POST {"params":{"word":..,"lang":..,"scrabble_mode":..,"row_limit":..}} with an apiKey header. */
    private fun handleRpc(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("apiKey").isNullOrBlank()) {
            return exchange.reply(401, errorBody("Unauthorized", "apiKey header is required"))
        }
        val params = runCatching {
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            Json.parseToJsonElement(body).jsonObject.getValue("params").jsonObject
        }.getOrNull()
        val word = params?.get("word")?.let { runCatching { it.jsonPrimitive.contentOrNull }.getOrNull() }
        if (params == null || word == null) {
            return exchange.reply(400, errorBody("Bad Request", "expected {\"params\":{\"word\":...}}"))
        }
        val limit = params["row_limit"]?.let { runCatching { it.jsonPrimitive.intOrNull }.getOrNull() }
        exchange.reply(200, lookUp(word, limit ?: DEFAULT_LIMIT))
    }

    /** The definitions of [word], any case, in file order, at most [limit] of them. */
    private fun lookUp(word: String, limit: Int): JsonArray = JsonArray(
        definitions
            .filter { it["word"]?.jsonPrimitive?.contentOrNull.equals(word, ignoreCase = true) }
            .take(limit.coerceAtLeast(0))
    )

    private fun parseQuery(rawQuery: String?): Map<String, String> =
        rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val parts = pair.split('=', limit = 2).map { URLDecoder.decode(it, Charsets.UTF_8) }
            parts[0] to parts.getOrElse(1) { "" }
        }

    private fun errorBody(error: String, message: String) = buildJsonObject {
        put("error", error)
        put("message", message)
    }

    private fun HttpExchange.reply(status: Int, body: JsonElement) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.write(bytes)
    }

    companion object {
        const val DEFAULT_LIMIT = 4
    }
}

/** Runs the server on the port given as first argument (default 8089) until the process is stopped. */
fun main(args: Array<String>) {
    val port = WordApiServer(port = args.firstOrNull()?.toInt() ?: 8089).start()
    println("Word API stand-in running. Set word_api_url to one of:")
    println("  http://localhost:$port/v4/word.json/{word}/definitions")
    println("  http://localhost:$port/supabase/rest/v1/rpc/definitions")
    Thread.currentThread().join()
}
