package aps.metrics

import org.json.JSONObject

/**
 * Base of the metrics models: each one names its source type, which [toJson] writes under "st".
 */
abstract class MetricsModel {

    abstract fun getSourceType(): String

    open fun hasBidError(): Boolean = false

    /**
     * Serializes the parent's own fields into a new JSONObject; subclasses add theirs to it.
     */
    open fun toJson(): JSONObject {
        return JSONObject().put("st", getSourceType())
    }
}
