/*
 * Contract for payloads that serialize themselves, such as EthernetFrame's payload.
 */
package pcap

internal interface Builder {
    fun build(): ByteArray
}
