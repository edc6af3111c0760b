/*
 * Shared JSON codec that skips unknown input keys and omits default-valued properties when
 * encoding.
 */
package supa.compose

import kotlinx.serialization.json.Json

internal val supabaseJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = false
}
