package signatures

/**
 * A pair of hash and signature algorithm codes, as sent in TLS messages.
 */
data class SignatureAndHashAlgorithm(val hash: Byte, val sign: Byte)
