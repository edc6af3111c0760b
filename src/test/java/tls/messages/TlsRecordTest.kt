package tls.messages

import org.junit.Assert.assertEquals
import org.junit.Test

class TlsRecordTest {
    @Test
    fun defaultRecordIsAnEmptyTls12HandshakeWithWireCodes() {
        val record = TlsRecord()
        assertEquals(ContentType.Handshake, record.type)
        assertEquals(ProtocolVersion.TLS12, record.version)
        assertEquals(0, record.packet.bytes.size)
        assertEquals(listOf(20, 21, 22, 23), ContentType.entries.map { it.code })
        assertEquals(listOf(0x0300, 0x0301, 0x0302, 0x0303), ProtocolVersion.entries.map { it.code })
    }
}
