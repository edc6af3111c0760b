package com.cydaren.ads

import android.content.Context
import android.util.Log
import app.config.RemoteConfig
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The ad network's app ids and its ad units by name ("Banner", "Definition", "Rewarded").
 */
@Serializable
class AdsConfig(
    val appId: String = "",
    val apsAppId: String = "",
    private val units: List<UnitConfig> = emptyList()
) {
    @Serializable
    class UnitConfig(val name: String, val id: String, val apsSlot: String = "")

    fun getAdUnit(name: String): UnitConfig? = units.firstOrNull { it.name == name }

    companion object {
        private const val KEY = "ads_config"
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * The Remote Config value "ads_config" when set, else the app's resource; null when neither
         * holds an ad unit or the text doesn't parse.
         */
        fun fromRemoteConfigOrResource(context: Context): AdsConfig? {
            val text = RemoteConfig.of(context).getString(KEY).ifBlank { context.getString(R.string.ads_config) }
            return try {
                json.decodeFromString(serializer(), text).takeIf { it.units.isNotEmpty() }
            } catch (e: Exception) {
                Log.w("AdsConfig", "No usable ad config: ${e.message}")
                null
            }
        }
    }
}
