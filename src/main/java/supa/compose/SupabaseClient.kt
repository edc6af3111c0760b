/*
 * A client described only by its base URL and plugin registry.
 */
package supa.compose

import plugins.PluginRegistry

interface SupabaseClient {
    val url: String
    val plugins: PluginRegistry
}
