/*
 * Builds an IPv4 packet with a 20-byte header, building the payload first so the header can carry
 * the total length and its own checksum.
 */
package pcap

import java.io.ByteArrayOutputStream

internal data class IPv4Packet(
	val version4: Int = 4, val headerWords4: Int = 5,
	val dscpEcn: Int = 0,
	val identification: Int, val flags4: Int = 0, val fragmentOffset12: Int = 0,
	val ttl8: Int = 0x40,
	val protocol: IPProtocol,
	val srcIp: Long, val dstIp: Long,
	val payload: IPPayloadBuilder
) : Builder {
	override fun build(): ByteArray {

		val dataBytes = payload.build(srcIp, dstIp)

		val os = ByteArrayOutputStream()
		os.write((version4 shl 4) or headerWords4)
		os.write(dscpEcn)
		// Total length adds the 20 header bytes, so a 100-byte payload gives 120.
		os.write2(dataBytes.size + 20)
		os.write2(identification)
		// flags take the top 3 bits of the byte holding the high part of the fragment offset
		os.write((flags4 shl 5) or (fragmentOffset12 shr 8))
		os.write(fragmentOffset12)
		os.write(ttl8)
		os.write(protocol.number)
		// The checksum field is zero while the header is summed, and bytes 10 and 11 are
		// overwritten afterwards.
		os.write2(0x0000)
		os.write4(srcIp)
		os.write4(dstIp)
		val checksum = checksum(os.toByteArray())
		os.write(dataBytes)
		val bytes = os.toByteArray()
		bytes[10] = (checksum ushr 8).toByte()
		bytes[11] = (checksum        ).toByte()
		return bytes
	}
}
