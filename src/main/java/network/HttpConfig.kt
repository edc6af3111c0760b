package network

import engine.HttpEngine

/**
 * HTTP settings of a client; each override is applied to it, in order, when it is built.
 */
class HttpConfig(
    val supabaseKey: String,
    overrides: List<HttpConfig.() -> Unit>,
    var timeout: Long,
    val httpEngine: HttpEngine
) {
    init {
        overrides.forEach { it(this) }
    }
}
