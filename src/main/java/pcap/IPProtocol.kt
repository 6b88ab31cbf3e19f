/*
 * IPv4 protocol numbers, which IPv4Packet writes into the header's protocol byte.
 */
package pcap

internal enum class IPProtocol(val number: Int) {
	UDP(0x11),
	TCP(0x06)
}
