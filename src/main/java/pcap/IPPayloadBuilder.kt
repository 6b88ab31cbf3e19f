/*
 * Payload contract; IPv4Packet calls it with its own source and destination addresses.
 */
package pcap

internal interface IPPayloadBuilder {
	fun build(
		srcIp32: Long,
		dstIp32: Long
	): ByteArray
}
