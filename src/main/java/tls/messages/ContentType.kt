package tls.messages

/**
 * The type of a TLS record, with its wire [code].
 */
enum class ContentType(val code: Int) {
    ChangeCipherSpec(20),
    Alert(21),
    Handshake(22),
    ApplicationData(23)
}
