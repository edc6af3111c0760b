package tls.messages

/**
 * A TLS protocol version.
 */
enum class ProtocolVersion {
    TLS12
}
