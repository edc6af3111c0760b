/*
 * Builds a client from a host, key and options: construction logs an alpha warning, derives the
 * base URL, runs each plugin instantiator, then builds the HTTP configuration. Properties
 * initialise in declaration order, so plugins see the URL but not the HTTP configuration.
 */
package supa.compose

import engine.HttpEngine
import logging.Logger
import network.HttpConfig
import plugins.PluginRegistry

class SupabaseClientImpl(
    val supabaseUrl: String,
    val supabaseKey: String,
    plugins: Map<String, SupabaseClient.() -> Any>,
    httpConfigOverrides: List<HttpConfig.() -> Unit>,
    private val secure: Boolean,
    timeout: Long,
    httpEngine: HttpEngine
) : SupabaseClient {

    init {
        Logger.warn { "Warning! You are using a alpha version of SupaCompose. " + "Don't use it in a production environment. " + "Please report any bugs you find." }
    }

    override val url = if (secure) "https://${supabaseUrl}" else "http://${supabaseUrl}"

    val isSecure: Boolean get() = secure

    /**
     * Each instantiator runs once, receiving this client, and its result is registered under the
     * same key.
     */
    override val plugins = PluginRegistry(plugins.mapValues { (_, instantiator) ->
        instantiator(this)
    })

    private val httpConfig = HttpConfig(
        supabaseKey,
        httpConfigOverrides,
        timeout = timeout,
        httpEngine
    )
}
