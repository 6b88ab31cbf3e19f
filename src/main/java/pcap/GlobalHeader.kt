/*
 * Writes the 24-byte pcap file header with every field little-endian; build just collects the
 * output of write into an array.
 */
package pcap

import java.io.ByteArrayOutputStream
import java.io.OutputStream

internal data class GlobalHeader(
	val magicNumber: Long = 0xa1b2c3d4L,
	val major: Int = 2, val minor: Int = 4,
	val zone: Long = 0L, val sigFigs: Long = 0L,
	val snapLen: Long = 65535L,
	val dataLinkType: LinkType = LinkType.LINKTYPE_ETHERNET
) {
	fun build(): ByteArray {
		val bao = ByteArrayOutputStream()
		write(bao)
		return bao.toByteArray()
	}

	fun write(out: OutputStream) {
		// Readers check this magic number to learn the byte order of every later field in the
		// file.
		out.write4Le(magicNumber)
		out.write2Le(major)
		out.write2Le(minor)
		out.write4Le(zone)
		out.write4Le(sigFigs)
		out.write4Le(snapLen)
		out.write4Le(dataLinkType.type)
	}
}
