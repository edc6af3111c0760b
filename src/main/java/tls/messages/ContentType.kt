package tls.messages

/**
 * The type of a TLS record.
 */
enum class ContentType {
    Handshake
}
