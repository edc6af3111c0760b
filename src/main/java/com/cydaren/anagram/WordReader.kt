package com.cydaren.anagram

import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream

// XORs every byte of the buffer with the given key, in place
fun xorBy(data: ByteArray, key: Byte) {
	for (i in data.indices) {
		data[i] = (data[i].toInt() xor key.toInt()).toByte()
	}
}

/**
 * Each record is len word bytes followed by a two-byte little-endian flag, and it matches when
 * every bit of mask is set.
 */
class WordReader(private val stream: InputStream, private val len: Int, private val mask: Int) {
	fun close() {
		try {
			stream.close()
		} catch (ex: IOException) {
			ex.printStackTrace()
		}
	}

	// Words are stored obfuscated; the matching one is decoded before returning
	fun read(): ByteArray? {
		var result: ByteArray? = null
		val reader = DataInputStream(stream)
		try {
			val buffer = ByteArray(len)
			while (-1 != reader.read(buffer, 0, 1)) {
				// A read may stop short of the record, so the rest of it is read in full.
				reader.readFully(buffer, 1, len - 1)
				// Flag bytes 0x05 then 0x01 give 0x0105.
				var flag = reader.readByte().toInt().and(0xFF) or (reader.readByte().toInt().and(0xFF)
					.shl(8))
				if (flag.and(mask) == mask) {
					xorBy(buffer, 'a'.code.toByte())
					result = buffer
					break
				}
			}
		} catch (ex: IOException) {
			ex.printStackTrace()
		}
		return result
	}

	fun seek(letter: Byte): ByteArray? {
		var result: ByteArray? = null
		val reader = DataInputStream(stream)
		try {
			val wordData = ByteArray(len)
			while (-1 != reader.read(wordData, 0, 1)) {
				reader.readFully(wordData, 1, len - 1)
				val flag = reader.readByte().toInt().and(0xFF) or (reader.readByte().toInt().and(0xFF)
					.shl(8))
				// The record is decoded before its first letter is compared and returned.
				xorBy(wordData, 'a'.code.toByte())
				if (letter >= wordData[0] && flag.and(mask) == mask) {
					result = wordData
					break
				}
			}
		} catch (ex: IOException) {
			ex.printStackTrace()
		}
		return result
	}

}
