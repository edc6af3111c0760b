/*
 * Fetches word definitions over HTTP and decodes the JSON reply into a list of Definition objects,
 * skipping unknown fields. getDefinitions sends a GET with query parameters to the URL template
 * after replacing {word}. getDefinitionsRPC posts a JSON params object to the same template and
 * sends the key in a header. Both calls throw ApiException on any status other than 200, and both
 * share one HTTP client that is created lazily on the first request.
 */
package com.cydaren.anagram

import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.util.Locale

class WordApi(
    private var apiUrl: String = WORDNIK_URL,
    private var apiKey: String = WORDNIK_API_KEY
) {
    /**
     * Built on first use and then reused by both request methods.
     */
    private val ktorClient by lazy {
        HttpClient(CIO) {
            install(ContentNegotiation) {
                json(Json { ignoreUnknownKeys = true })
            }
        }
    }

    init {
        if(apiUrl.isBlank()) {
            // fall back to the default endpoint and key when no URL is given
            apiUrl = WORDNIK_URL
            // The given key is replaced as well, so a custom key passed with a blank URL is
            // discarded.
            apiKey = WORDNIK_API_KEY
        }
    }

    private val dictionaries = "all"

    suspend fun getDefinitions(word: String, scrabbleMode: Boolean): List<Definition> {
        // Locale.ROOT keeps the lowercasing the same on every device locale; outside scrabble mode
        // the word keeps its case.
        val lWord = if (scrabbleMode) word.lowercase(Locale.ROOT) else word

        // Literal, case-sensitive replacement of every {word}; a template without the placeholder
        // is used unchanged.
        val url = apiUrl.replace("{word}", lWord, false)
        val response: HttpResponse = ktorClient.get(url) {
            parameter("api_key", apiKey)
            parameter("sourceDictionaries", dictionaries)
            // Canonical forms are requested only when scrabble mode is off.
            parameter("useCanonical", (!scrabbleMode).toString())
            parameter("includeTags", true)
            parameter("includeRelated", true)
            parameter("limit", ITEM_RETRIEVAL_SIZE)
        }
        if(response.status == HttpStatusCode.OK) {
            // A body that cannot be decoded into the list makes the serializer throw.
            return response.body()
        } else {
            Log.w("WordAPI", response.bodyAsText())
            // The exception message is the raw response body.
            throw ApiException(response.bodyAsText())
        }
    }

    suspend fun getDefinitionsRPC(word: String, scrabbleMode: Boolean): List<Definition> {
        val lWord = if (scrabbleMode) word.lowercase(Locale.ROOT) else word
        val url = apiUrl.replace("{word}", lWord, false)

        val payload = buildJsonObject {
            putJsonObject("params") {
                put("word", word)
                put("lang", "en")
                put("scrabble_mode", scrabbleMode)
                put("row_limit", ITEM_RETRIEVAL_SIZE)
            }
        };
        Log.d("WordAPI", payload.toString())
        val response: HttpResponse = ktorClient.post(url) {
            headers {
                append(HttpHeaders.ContentType, "application/json")
                append("apiKey", apiKey)
            }
            contentType(ContentType.Application.Json)
            setBody(payload)
        }
        if(response.status == HttpStatusCode.OK) {
            return response.body()
        } else {
            // The message holds the status code and its description, such as "404: Not Found", and
            // the body is only logged.
            val error = "${response.status.value}: ${response.status.description}"
            Log.w("WordAPI", error)
            Log.w("WordAPI", response.bodyAsText())
            throw ApiException(error)
        }
    }

    companion object {
        private const val WORDNIK_URL = "https://api.wordnik.com/v4/word.json/{word}/definitions"
        private const val WORDNIK_API_KEY = "YOUR_WORDNIK_API_KEY"
        /**
         * Caps results at 4 items, used as limit in GET requests and row_limit in RPC requests.
         */
        private const val ITEM_RETRIEVAL_SIZE = 4
    }
}
