/*
 * Gives Robolectric tests a packet-level tunnel and the platform hooks a VPN worker needs.
 * TestTunnel joins two in-memory pipes. The worker reads the app's crafted packets from workerIn
 * and writes its replies to workerOut. A daemon thread splits that reply stream into IP packets by
 * their length field and queues them for read(). exchange plays one whole TCP connection through
 * these helpers and checks sequence numbers, ACKs and the window as it goes. The shadows make
 * protect(DatagramSocket) succeed, make establish() return whatever ShadowTunnelBuilder.tunnel
 * holds, and report ownerUid for every connection. Tests set those companion fields before the
 * worker runs.
 */
package app.galvonix.firewall.proxy

import android.net.ConnectivityManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowVpnService
import pcap.IpPacket
import pcap.parseIp
import pcap.tcpPacket
import pcap.udpPacket
import java.io.DataInputStream
import java.io.File
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.channels.Channels
import java.nio.channels.Pipe
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Stands for the VPN tunnel, a device that Robolectric lacks: the test writes the app's packets
 * into it and reads what ProxyWorker answers.
 */
class TestTunnel {
    /**
     * The test writes into this pipe's sink through out, and the worker reads its source through
     * workerIn.
     */
    private val toWorker = Pipe.open()
    /**
     * The worker writes into this pipe's sink through workerOut, and the reader thread below
     * drains its source.
     */
    private val fromWorker = Pipe.open()
    val workerIn = Channels.newInputStream(toWorker.source())!!
    val workerOut = Channels.newOutputStream(fromWorker.sink())!!
    private val out = Channels.newOutputStream(toWorker.sink())
    /**
     * Filled only by the reader thread and drained by read() and nothingMore(), so packets are
     * seen once, in arrival order.
     */
    private val received = LinkedBlockingQueue<IpPacket>()

    init {
        // A daemon thread, so it never keeps the JVM alive. Any exception, such as end of stream
        // when the pipe closes, ends the loop silently, and later read() calls then time out.
        thread(isDaemon = true) {
            val input = DataInputStream(Channels.newInputStream(fromWorker.source()))
            try {
                while (true) {
                    val head = ByteArray(4)
                    input.readFully(head)
                    // The IPv4 total length is bytes 2 and 3, big-endian, and includes the 4 bytes
                    // already read. For example, 0x00 0x3c gives 60, so 56 more bytes are read. A
                    // length below 4 throws and stops the reader.
                    val packet = head + ByteArray((head[2].toInt() and 0xff shl 8 or (head[3].toInt() and 0xff)) - 4)
                    input.readFully(packet, 4, packet.size - 4)
                    received.add(parseIp(packet))
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Each call writes one whole packet from APP to SERVER. It has an empty payload and a 65535
     * window unless these are given.
     */
    fun tcp(srcPort: Int, dstPort: Int, seq: Long, ack: Long, flags: Int, data: ByteArray = ByteArray(0), window: Int = 65535) =
            out.write(tcpPacket(APP, srcPort, SERVER, dstPort, seq, ack, flags, window, data))

    fun udp(srcPort: Int, dstPort: Int, data: ByteArray) = out.write(udpPacket(APP, srcPort, SERVER, dstPort, data))

    /**
     * Waits up to 10 s and fails as an assertion, so a silent worker shows up as a test failure.
     */
    fun read(): IpPacket = received.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no packet from the tunnel")

    /**
     * Only checks the next 300 ms; a later packet would still be queued for the next read().
     */
    fun nothingMore() = assertEquals(null, received.poll(300, TimeUnit.MILLISECONDS))

    /**
     * Plays an app's TCP connection: SYN, the request in the given segments, FIN; acknowledges what
     * the server sends within window; returns it once the server's FIN has come.
     */
    fun exchange(port: Int, vararg segments: ByteArray, window: Int = 65535): ByteArray {
        // The SYN starts at sequence 1000, so the SYN-ACK must acknowledge 1001.
        tcp(APP_PORT, port, 1000, 0, SYN, window = window)
        val synAck = read()
        assertEquals(SYN or ACK, synAck.flags)
        assertEquals(1001L, synAck.ack)
        // serverNext is the next server sequence number expected; lastAck is the highest one
        // acknowledged so far.
        var serverNext = synAck.seq + 1
        var lastAck = serverNext
        var seq = 1001L
        tcp(APP_PORT, port, seq, serverNext, ACK, window = window)
        for (s in segments) {
            tcp(APP_PORT, port, seq, serverNext, ACK or PSH, s, window)
            seq += s.size
            // Each segment must be acknowledged before the next is sent. Segments of 5 and 7 bytes
            // expect ACKs 1006 and then 1013.
            assertEquals(seq, read().ack)
        }
        // The FIN takes one sequence number, so every later ACK from the app uses seq + 1.
        tcp(APP_PORT, port, seq, serverNext, FIN or ACK, window = window)
        val answer = java.io.ByteArrayOutputStream()
        while (true) {
            val p = read()
            // Every packet from here on must come from SERVER to APP on this connection's ports.
            assertEquals(listOf(SERVER, APP, port.toLong(), APP_PORT.toLong()), listOf(p.src, p.dst, p.srcPort.toLong(), p.dstPort.toLong()))
            if (p.data.isNotEmpty()) {
                // Data must start exactly where the last data ended. Each data packet is
                // acknowledged at once, so lastAck equals p.seq below. The check thus caps each
                // payload at the window: 1000 bytes pass a 1000 window, 1001 fail.
                assertEquals(serverNext, p.seq)
                // never more in flight than the app's window
                assertTrue(p.seq + p.data.size - lastAck <= window)
                answer.write(p.data)
                serverNext += p.data.size
                lastAck = serverNext
                tcp(APP_PORT, port, seq + 1, serverNext, ACK, window = window)
            }
            // A FIN may ride on a data packet; its data is taken first, so serverNext counts both.
            if (p.flags and FIN != 0) {
                assertEquals(seq + 1, p.ack)
                serverNext += 1
                tcp(APP_PORT, port, seq + 1, serverNext, ACK, window = window)
                // Returns only once the FIN has come, so the answer holds everything the server
                // sent before closing.
                return answer.toByteArray()
            }
        }
    }

    companion object {
        /**
         * Bit values of the TCP header's flags byte.
         */
        const val FIN = 1
        const val SYN = 2
        const val RST = 4
        const val PSH = 8
        const val ACK = 16
        const val APP = 0x0a080002L // the tunnel's own address
        const val SERVER = 0x7f000001L // test servers listen on this machine
        const val APP_PORT = 40000
    }
}

/**
 * protect(DatagramSocket), which Robolectric lacks, and the tunnel that establish() hands out.
 */
@Implements(VpnService::class)
class ShadowTunnelVpnService : ShadowVpnService() {
    /**
     * Returns true without touching the socket.
     */
    @Implementation
    protected fun protect(socket: DatagramSocket) = true
}

@Implements(VpnService.Builder::class)
class ShadowTunnelBuilder {
    /**
     * Returns whatever the test stored, or null if nothing was set.
     */
    @Implementation
    protected fun establish(): ParcelFileDescriptor? = tunnel

    companion object {
        /**
         * Shared by every test in the JVM, so each test sets the tunnel it needs.
         */
        var tunnel: ParcelFileDescriptor? = null

        /**
         * A tunnel whose reads wait, as a device's do (Robolectric's pipes end at once): a FIFO.
         */
        fun fifo(dir: File): ParcelFileDescriptor {
            // Needs a host with a mkfifo command; the FIFO is named "tunnel" inside dir.
            val fifo = File(dir, "tunnel")
            ProcessBuilder("mkfifo", fifo.path).start().waitFor()
            // Opening a FIFO read-write doesn't block on Linux waiting for a second party, unlike
            // opening only one end.
            return ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE)
        }
    }
}

/**
 * The owner of every connection is ownerUid.
 */
@Implements(ConnectivityManager::class)
class ShadowOwnerConnectivityManager : ShadowConnectivityManager() {
    /**
     * Ignores protocol and both addresses.
     */
    @Implementation
    protected fun getConnectionOwnerUid(protocol: Int, local: InetSocketAddress, remote: InetSocketAddress) = ownerUid

    companion object {
        /**
         * Stays -1 until a test sets it.
         */
        var ownerUid = -1
    }
}
