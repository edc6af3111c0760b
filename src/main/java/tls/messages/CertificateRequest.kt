package tls.messages

import signatures.SignatureAndHashAlgorithm

/**
 * A simple algebraic data structure to describe a certificate request
 *
 * @property [types] types of certificate as [ByteArray]
 * @property [hashAndSign] types of signature algorithm
 * @property [authorities] set of certificate authorities
 */
class CertificateRequest(private val types: ByteArray,
                         private val hashAndSign: Array<SignatureAndHashAlgorithm>,
                         private val authorities: Set<Any>)
