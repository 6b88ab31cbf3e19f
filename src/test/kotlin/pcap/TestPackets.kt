/*
 * Gives the tests a reader for IPv4 packets that does not go through the pcap classes, and two
 * builders that do. tcpPacket and udpPacket build bytes with IPv4Packet, TCPPacket and UDPPacket.
 * parseIp reads those bytes back using only u16, u32 and sum. It asserts the header form, the
 * total length and both checksums before returning an IpPacket. A builder that agrees with itself
 * but not with the byte layout therefore fails here.
 */
package pcap

import org.junit.Assert.assertEquals

/**
 * An IPv4 packet with its TCP or UDP header, read by the tests independently of pcap/.
 */
class IpPacket(val src: Long, val dst: Long, val protocol: Int, val srcPort: Int, val dstPort: Int,
               val seq: Long, val ack: Long, val flags: Int, val window: Int, val data: ByteArray)

/**
 * Big-endian unsigned 16-bit read. For example, bytes 0x01, 0xbb at i give 443.
 */
fun u16(b: ByteArray, i: Int) = (b[i].toInt() and 0xff shl 8) or (b[i + 1].toInt() and 0xff)
/**
 * Joins two u16 reads into a Long, so values up to 0xffffffff stay positive.
 */
fun u32(b: ByteArray, i: Int) = (u16(b, i).toLong() shl 16) or u16(b, i + 2).toLong()

// one's complement sum of 16-bit words; a valid checksum makes the sum 0xffff
private fun sum(vararg parts: ByteArray): Int {
    var s = 0
    for (p in parts) {
        for (i in p.indices step 2) {
            // An odd-length part gets a zero low byte for its last word. Each part is padded on
            // its own, so only the last part may have an odd length without shifting the words
            // after it.
            s += (p[i].toInt() and 0xff shl 8) or (if (i + 1 < p.size) p[i + 1].toInt() and 0xff else 0)
        }
    }
    /**
     * Folds carries back into 16 bits. For example, 0x1fffe becomes 0xfffe + 1 = 0xffff.
     */
    while (s > 0xffff) s = (s and 0xffff) + (s ushr 16)
    return s
}

/**
 * Parses a packet and checks its lengths and checksums.
 */
fun parseIp(ip: ByteArray): IpPacket {
    assertEquals(0x45, ip[0].toInt())
    assertEquals(ip.size, u16(ip, 2))
    // The header checksum covers only the first 20 bytes, the fixed header that 0x45 requires.
    assertEquals(0xffff, sum(ip.copyOf(20)))
    val protocol = ip[9].toInt()
    val l4 = ip.copyOfRange(20, ip.size)
    // The pseudo-header is the two addresses, a zero byte, the protocol and the layer-4 length.
    // Summed with the segment, a correct checksum totals 0xffff.
    val pseudo = ip.copyOfRange(12, 20) + byteArrayOf(0, protocol.toByte(), (l4.size shr 8).toByte(), l4.size.toByte())
    assertEquals(0xffff, sum(pseudo, l4))
    return if (protocol == 6) {
        // The TCP data offset must be 5 words, so the payload starts at byte 20 of the segment.
        assertEquals(5, l4[12].toInt() ushr 4)
        IpPacket(u32(ip, 12), u32(ip, 16), protocol, u16(l4, 0), u16(l4, 2), u32(l4, 4), u32(l4, 8),
                l4[13].toInt(), u16(l4, 14), l4.copyOfRange(20, l4.size))
    } else {
        assertEquals(17, protocol)
        // The UDP length field must equal the whole segment, header included.
        assertEquals(l4.size, u16(l4, 4))
        IpPacket(u32(ip, 12), u32(ip, 16), protocol, u16(l4, 0), u16(l4, 2), 0, 0, 0, 0, l4.copyOfRange(8, l4.size))
    }
}

fun tcpPacket(src: Long, srcPort: Int, dst: Long, dstPort: Int, seq: Long, ack: Long, flags: Int, window: Int, data: ByteArray) =
        IPv4Packet(identification = 1, protocol = IPProtocol.TCP, srcIp = src, dstIp = dst,
                payload = TCPPacket(srcPort, dstPort, seq, ack, flags9 = flags, windowSize16 = window, body = data)).build()

fun udpPacket(src: Long, srcPort: Int, dst: Long, dstPort: Int, data: ByteArray) =
        IPv4Packet(identification = 1, protocol = IPProtocol.UDP, srcIp = src, dstIp = dst,
                payload = UDPPacket(srcPort, dstPort, data)).build()
