/*
 * Checks that convertCaptToPcap turns a capture's records into a classic pcap file. The file holds
 * Ethernet frames that carry a made-up TCP conversation between a fixed app address and the given
 * server and port. parse reads the little-endian global header and each record header, strips the
 * 14-byte Ethernet header and parses the IP packet, keeping timestamps and TCP fields. The test
 * writes 3000 bytes up and 100 plus 50 bytes down. It then checks the handshake, the split of the
 * upload, the empty ACKs after each data packet, sequence and acknowledgement numbers, and
 * timestamps.
 */
package cmd

import capt.CaptReader
import capt.CaptWriter
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import pcap.IpPacket
import pcap.parseIp
import pcap.u16
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class PcapExportTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Copies the fields under test together with the record's timestamp.
     */
    class Packet(val sec: Long, val usec: Long, ip: IpPacket) {
        val src = ip.src; val dst = ip.dst; val srcPort = ip.srcPort; val dstPort = ip.dstPort
        val seq = ip.seq; val ack = ip.ack; val flags = ip.flags; val data = ip.data
    }

    private fun parse(pcap: ByteArray): List<Packet> {
        val le = ByteBuffer.wrap(pcap).order(ByteOrder.LITTLE_ENDIAN)
        // These fields are the standard pcap global header: magic, version 2.4, snapshot length
        // 65535 and link type 1 for Ethernet.
        assertEquals(0xa1b2c3d4.toInt(), le.getInt(0))
        assertEquals(2, le.getShort(4).toInt())
        assertEquals(4, le.getShort(6).toInt())
        assertEquals(65535, le.getInt(16))
        assertEquals(1, le.getInt(20))
        val packets = ArrayList<Packet>()
        var pos = 24
        while (pos < pcap.size) {
            val len = le.getInt(pos + 8)
            // The captured length must equal the original length, so no frame is cut.
            assertEquals(len, le.getInt(pos + 12))
            val frame = pcap.copyOfRange(pos + 16, pos + 16 + len)
            // The EtherType at frame offset 12 must be IPv4.
            assertEquals(0x0800, u16(frame, 12))
            packets.add(Packet(le.getInt(pos).toLong(), le.getInt(pos + 4).toLong(), parseIp(frame.copyOfRange(14, frame.size))))
            pos += 16 + len
        }
        return packets
    }

    @Test
    fun tcpCaptureExportsAsPcap() {
        val f = tmp.newFile()
        val w = CaptWriter(f)
        val up = ByteArray(3000) { it.toByte() }
        w.writeApp2Server(up, 0, up.size)
        w.writeServer2App(ByteArray(100), 0, 100)
        w.writeServer2App(ByteArray(50), 0, 50)
        w.close()
        // This is the first record's time in milliseconds, the base for every timestamp checked
        // below.
        val t0 = CaptReader(f).readHeaders()[0].time

        val out = ByteArrayOutputStream()
        val server = 0x5db8d822L // 93.184.216.34
        convertCaptToPcap(f, out, server, 443)
        val p = parse(out.toByteArray())

        val app = 0xc0a8000aL
        val SYN = 2; val ACK = 16; val PSH = 8
        // handshake, one second before the first record's second
        assertEquals(listOf(SYN, SYN or ACK, ACK), p.take(3).map { it.flags })
        // The handshake packets lie 0, 100 and 200 µs into their second.
        assertEquals(listOf(0L, 100L, 200L), p.take(3).map { it.usec })
        // For t0 = 5000 the handshake sits at second 3; for t0 = 5001 it sits at second 4, while
        // the first record falls at 5.001 s.
        assertEquals((t0 - 1) / 1000 - 1, p[0].sec)
        assertEquals(listOf(app, server, 32763, 443), listOf(p[0].src, p[0].dst, p[0].srcPort.toLong(), p[0].dstPort.toLong()))
        assertEquals(listOf(server, app), listOf(p[1].src, p[1].dst))
        // Numbers are relative and start at 0, and the SYN counts as one, so data starts at 1.
        assertEquals(listOf(0L, 0L, 1L), p.take(3).map { it.seq })
        assertEquals(listOf(0L, 1L, 1L), p.take(3).map { it.ack })

        // 3000 bytes up: 1400, 1400, 200, with the server's empty ACKs between; then 100 down,
        // the app's empty ACK, 50 down
        val rest = p.drop(3)
        assertEquals(listOf(1400, 0, 1400, 0, 200, 100, 0, 50), rest.map { it.data.size })
        assertEquals(listOf(app, server, app, server, app, server, app, server), rest.map { it.src })
        // The app's sequence advances 1, 1401, 2801 and reaches 3001. The server's moves from 1 to
        // 101 after its 100 bytes.
        assertEquals(listOf(1L, 1L, 1401L, 1L, 2801L, 1L, 3001L, 101L), rest.map { it.seq })
        assertEquals(listOf(1L, 1401L, 1L, 2801L, 1L, 3001L, 101L, 3001L), rest.map { it.ack })
        assertEquals(listOf(ACK or PSH, ACK), rest.take(2).map { it.flags })
        assertEquals(up.toList(), (rest[0].data + rest[2].data + rest[4].data).toList())
        // The first data packet keeps the record's own time: t0 = 5123 gives 5 s and 123000 µs.
        assertEquals(t0 / 1000, rest[0].sec)
        assertEquals(t0 % 1000 * 1000, rest[0].usec)
    }
}
