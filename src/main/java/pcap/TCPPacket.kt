/*
 * Serializes a TCP segment into bytes for an IP packet. It writes the header with a zero checksum,
 * then builds a pseudo-header from the addresses, protocol number and segment length. The checksum
 * of pseudo-header, header and body is patched into the header before the body is appended.
 */
package pcap

import java.io.ByteArrayOutputStream

internal data class TCPPacket(
        private val srcPort16: Int,
        private val dstPort16: Int,
        private val seqNo32: Long,
        private val ackNo32: Long,
        private val headerWords4: Int = 5,
        private val flags9: Int,
        private val windowSize16: Int = 4096,
        private val urgentPointer16: Int = 0,
        private val body: ByteArray
) : IPPayloadBuilder {
    override fun build(srcAddress: Long, dstAddress: Long): ByteArray {
        val stream = ByteArrayOutputStream()
        write2(stream, srcPort16)
        write2(stream, dstPort16)
        write4(stream, seqNo32)
        write4(stream, ackNo32)

        //header length | 3 rsvd | flags
        stream.write(headerWords4 shl 4 or (flags9 ushr 8))
        // write keeps only the low 8 bits, so with five header words and SYN or ACK (18) the two
        // bytes are 0x50 and 0x12.
        stream.write(flags9)
        write2(stream, windowSize16)

        // The offset is 16 here and is kept so the checksum can be patched later.
        val checksumIdx = stream.size()
        write2(stream, 0) //checksum
        write2(stream, urgentPointer16)

        val header = stream.toByteArray()

        val pseudoHeader = ByteArrayOutputStream()

        // This is the TCP length: a 20-byte header with a 100-byte body gives 120.
        val length = stream.size() + body.size
        write4(pseudoHeader, srcAddress)
        write4(pseudoHeader, dstAddress)
        pseudoHeader.write(0)
        pseudoHeader.write(IPProtocol.TCP.number)
        write2(pseudoHeader, length)

        val pseudoBytes = pseudoHeader.toByteArray()
        val checksum = checksum(pseudoBytes, header, body)
        // The high byte goes first, then the low byte.
        header[checksumIdx] = (checksum ushr 8).toByte()
        header[checksumIdx + 1] = checksum.toByte()

        val ret = ByteArrayOutputStream()
        ret.write(header)
        ret.write(body)

        return ret.toByteArray()
    }

    /**
     * These are bit values for flags9 and can be combined with or.
     */
    companion object {
        const val SYN = 2
        const val PUSH = 8
        const val ACK = 16
    }
}
