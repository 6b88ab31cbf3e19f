/*
 * Serializes an Ethernet II frame as destination MAC, then source MAC, then a 16-bit type, then
 * the payload's own bytes.
 */
package pcap

import java.io.ByteArrayOutputStream

internal data class EthernetFrame(
	val destMac48: ByteArray,
	val srcMac48: ByteArray,
	val etherType16: EtherType = EtherType.IPV4,
	val payload: Builder
) {
	fun build(): ByteArray {
		val os = ByteArrayOutputStream()
		os.write(destMac48)
		os.write(srcMac48)
		os.write2(etherType16.type)
		os.write(payload.build())
		return os.toByteArray()
	}
}
