package plugins

/**
 * The plugins installed in a client, by key.
 */
class PluginRegistry(private val plugins: Map<String, Any>)
