/*
 * Writes the 16-byte pcap record header that precedes each frame, giving seconds, microseconds,
 * stored length and original length, all little-endian.
 */
package pcap

import java.io.ByteArrayOutputStream
import java.io.OutputStream

internal data class PacketHeader(
	val timestampSec: Long,
	val timestampUsec: Long,
	val includedLen: Int,
	val originalLen: Int,
	) {
	fun build(): ByteArray {
		val bao = ByteArrayOutputStream()
		write(bao)
		return bao.toByteArray()
	}

	fun write(out: OutputStream) {
		out.write4Le(timestampSec)
		out.write4Le(timestampUsec)
		out.write4Le(includedLen.toLong())
		out.write4Le(originalLen.toLong())
	}
}
