package tls.messages

/**
 * A TLS protocol version; [code] is the two version bytes as one number (major first).
 */
enum class ProtocolVersion(val major: Int, val minor: Int) {
    SSL3(3, 0),
    TLS10(3, 1),
    TLS11(3, 2),
    TLS12(3, 3);

    val code: Int get() = (major shl 8) or minor
}
