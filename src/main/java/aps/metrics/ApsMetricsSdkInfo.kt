package aps.metrics

import org.json.JSONObject
import sdkcore.SdkEnvironment

internal data class ApsMetricsSdkInfo(val version: String? = null) {
    /**
     * Serializes the class into a JSONObject that can be included in metrics events.
     */
    fun toJson(): JSONObject {
        // The version and app version keys are omitted when their values are null.
        return JSONObject().apply {
            version?.let { put("cv", it) }
            SdkEnvironment.getAppVersion()?.let { put("av", it) }
        }
    }
}
