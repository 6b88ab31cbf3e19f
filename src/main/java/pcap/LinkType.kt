/*
 * pcap link-layer type codes; value 1 marks Ethernet frames in GlobalHeader.
 */
package pcap

internal enum class LinkType(val type: Long) {
	LINKTYPE_ETHERNET(1L);
}
