/*
 * Serializes an error to JSON with "et" always and "em" only for a non-null message; the
 * subclasses add no members and differ only in class, giving bid, fetch, impression, click,
 * video-cache and Aux errors separate types.
 */
package aps.metrics

import org.json.JSONObject

/**
 * An error recorded in a metrics model: its type under "et" and, when set, its message under "em".
 */
open class MetricsErrorModel(val errorType: String, val message: String? = null) {

    open fun toJson(): JSONObject {
        return JSONObject().apply {
            put("et", errorType)
            // A null message leaves the key out instead of writing JSON null: ("b") gives
            // {"et":"b"}.
            message?.let { put("em", it) }
        }
    }
}

class BidErrorModel(errorType: String, message: String? = null) : MetricsErrorModel(errorType, message)

class FetchErrorModel(errorType: String, message: String? = null) : MetricsErrorModel(errorType, message)

class ImpressionErrorModel(errorType: String, message: String? = null) : MetricsErrorModel(errorType, message)

class ClickErrorModel(errorType: String, message: String? = null) : MetricsErrorModel(errorType, message)

class VideoCacheErrorModel(errorType: String, message: String? = null) : MetricsErrorModel(errorType, message)

class AuxErrorModel(errorType: String, message: String? = null) : MetricsErrorModel(errorType, message)
