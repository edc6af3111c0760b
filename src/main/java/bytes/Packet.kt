package bytes

/**
 * Raw bytes of a message.
 */
class Packet(val bytes: ByteArray) {
    companion object {
        val Empty = Packet(ByteArray(0))
    }
}
