package signatures

/**
 * A pair of hash and signature algorithms, as sent in TLS messages.
 */
class SignatureAndHashAlgorithm
