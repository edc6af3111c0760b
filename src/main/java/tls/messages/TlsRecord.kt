package tls.messages

import bytes.Packet

/**
 * A simple algebraic data structure to describe TLS records
 *
 * @property [type] type of the TLS record
 * @property [version] version of the TLS record
 * @property [packet] raw data of the TLS record as [Packet]
 */
class TlsRecord(val type: ContentType = ContentType.Handshake,
                val version: ProtocolVersion = ProtocolVersion.TLS12,
                val packet: Packet = Packet.Empty)
