/*
 * Ethernet type codes, written big-endian by EthernetFrame; only IPv4 is defined.
 */
package pcap

internal enum class EtherType(val type: Int) {
	IPV4(0x0800);
}
