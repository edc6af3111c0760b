/*
 * Collects ad performance values and per-stage error models set while the SDK runs, and turns them
 * into a JSON object for metrics events. Equality and hashing use networkName only, so instances
 * that differ just in bid data or errors compare equal.
 */
package aps.metrics

import org.json.JSONObject

/**
 * Model for tracking values configured during runtime such as bid parameters and errors.
 */
internal class ApsMetricsPerfModel (
    var networkName: String? = null,
) : MetricsModel() {

    var bidInfo: String? = null
    var placement: String? = null
    var videoFilled: Boolean? = null
    var adFormat: String? = null

    override fun getSourceType(): String {
        return "p"
    }

    // Dynamic errors
    var bidError: BidErrorModel? = null
    var fetchError: FetchErrorModel? = null
    var impressionError: ImpressionErrorModel? = null
    var clickError: ClickErrorModel? = null
    var videoCacheError: VideoCacheErrorModel? = null

    // Always null
    val auxError: AuxErrorModel?
        get() = null

    /**
     * Only bidError counts here; fetch, impression, click and video cache errors do not.
     */
    override fun hasBidError(): Boolean {
        return bidError != null
    }

    /**
     * Serializes the class into a JSONObject that can be included in metrics events.
     */
    override fun toJson(): JSONObject {
        // Keys are added only for non-null fields, on top of whatever the base class writes;
        // auxError is never written.
        val json = super.toJson()
        networkName?.let { json.put("nw", it) }
        bidInfo?.let { json.put("bi", it) }
        placement?.let { json.put("ci", it) }
        videoFilled?.let { json.put("vf", it) }
        adFormat?.let { json.put("af", it) }

        bidError?.let { json.put("be", it.toJson()) }
        fetchError?.let { json.put("fe", it.toJson()) }

        impressionError?.let { json.put("ie", it.toJson()) }
        clickError?.let { json.put("ce", it.toJson()) }
        videoCacheError?.let { json.put("vce", it.toJson()) }

        return json
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ApsMetricsPerfModel) return false
        if (networkName != other.networkName) return false

        return true
    }

    /**
     * Matches equals: a null networkName hashes to 0.
     */
    override fun hashCode(): Int {
        return networkName?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "ApsMetricsPerfModel(networkName=$networkName)"
    }
}
