package pcap

import java.io.ByteArrayOutputStream

internal data class UDPPacket(
        private val srcPort16: Int,
        private val dstPort16: Int,
        private val body: ByteArray
) : IPPayloadBuilder {
    override fun build(srcAddress: Long, dstAddress: Long): ByteArray {
        val length = 8 + body.size
        val stream = ByteArrayOutputStream()
        stream.write2(srcPort16)
        stream.write2(dstPort16)
        stream.write2(length)
        stream.write2(0)
        stream.write(body)
        val bytes = stream.toByteArray()

        val pseudoHeader = ByteArrayOutputStream()
        pseudoHeader.write4(srcAddress)
        pseudoHeader.write4(dstAddress)
        pseudoHeader.write(0)
        pseudoHeader.write(IPProtocol.UDP.number)
        pseudoHeader.write2(length)
        // 0 means "no checksum" in UDP, so a computed 0 is sent as 0xffff
        val checksum = checksum(pseudoHeader.toByteArray(), bytes).let { if (it == 0) 0xffff else it }
        bytes[6] = (checksum ushr 8).toByte()
        bytes[7] = checksum.toByte()
        return bytes
    }
}
