package app.galvonix.firewall.proxy

import android.content.Context
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Build
import android.util.Log
import app.galvonix.provider.Contract.Capture
import capt.CaptWriter
import pcap.IPProtocol
import pcap.IPv4Packet
import pcap.IPPayloadBuilder
import pcap.TCPPacket
import pcap.UDPPacket
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.random.Random

/**
 * Reads the IPv4 packets that apps send into the VPN tunnel, relays each TCP and UDP flow to its
 * server through a protected socket, and writes the answers back into the tunnel as packets.
 * TCP is a minimal endpoint for a local tunnel that loses nothing: no retransmission, no options.
 */
class ProxyWorker private constructor() {
    @Volatile
    private var session: Session? = null

    val isRunning: Boolean
        get() = session != null

    /**
     * Starts relaying the tunnel's packets; what is recorded goes under the capture set setId.
     */
    @Synchronized
    fun start(vpn: VpnService, tunIn: InputStream, tunOut: OutputStream, setId: String) {
        if (session != null) return
        val s = Session(vpn, tunIn, tunOut, setId)
        session = s
        thread(name = "ProxyWorker") {
            s.readLoop()
            synchronized(this) { if (session === s) stop() }
        }
    }

    /**
     * Closes every flow and socket.
     */
    @Synchronized
    fun stop() {
        session?.close()
        session = null
    }

    private class Session(val vpn: VpnService, val tunIn: InputStream, val tunOut: OutputStream, setId: String) {
        val relay = Relay(vpn, setId)
        val tcpFlows = ConcurrentHashMap<String, TcpFlow>()
        val udpFlows = ConcurrentHashMap<String, UdpFlow>()
        val closeables: MutableSet<Closeable> = Collections.newSetFromMap(ConcurrentHashMap())
        val ipId = AtomicInteger()
        @Volatile
        var running = true

        fun readLoop() {
            val buf = ByteArray(65536)
            var len = 0
            try {
                while (running) {
                    val n = tunIn.read(buf, len, buf.size - len)
                    if (n < 0 || !running) break
                    len += n
                    // a tunnel read gives one packet; a stream may give several, or part of one
                    var off = 0
                    while (len - off >= 20) {
                        val total = u16(buf, off + 2)
                        if (total < 20) {
                            off = len
                        } else if (len - off >= total) {
                            handle(buf.copyOfRange(off, off + total))
                            off += total
                        } else {
                            break
                        }
                    }
                    System.arraycopy(buf, off, buf, 0, len - off)
                    len -= off
                }
            } catch (e: IOException) {
                Log.i(TAG, "tunnel closed: $e")
            }
        }

        fun close() {
            running = false
            for (c in closeables + tcpFlows.values.mapNotNull { it.bridge } + udpFlows.values.map { it.socket } + listOf(tunIn, tunOut)) {
                try { c.close() } catch (e: IOException) { }
            }
            tcpFlows.clear()
            udpFlows.clear()
        }

        private fun handle(p: ByteArray) {
            if (p[0].toInt() ushr 4 != 4) return
            val ihl = (p[0].toInt() and 0xf) * 4
            val src = u32(p, 12)
            val dst = u32(p, 16)
            when (p[9].toInt()) {
                IPProtocol.TCP.number -> handleTcp(p, ihl, src, dst)
                IPProtocol.UDP.number -> handleUdp(p, ihl, src, dst)
            }
        }

        private fun write(protocol: IPProtocol, src: Long, dst: Long, payload: IPPayloadBuilder) {
            val packet = IPv4Packet(identification = ipId.incrementAndGet() and 0xffff, protocol = protocol,
                    srcIp = src, dstIp = dst, payload = payload).build()
            synchronized(tunOut) {
                tunOut.write(packet)
                tunOut.flush()
            }
        }

        private fun handleTcp(p: ByteArray, ihl: Int, src: Long, dst: Long) {
            val srcPort = u16(p, ihl)
            val dstPort = u16(p, ihl + 2)
            val seq = u32(p, ihl + 4)
            val ack = u32(p, ihl + 8)
            val flags = p[ihl + 13].toInt() and 0x3f
            val window = u16(p, ihl + 14)
            val payload = p.copyOfRange(ihl + (p[ihl + 12].toInt() and 0xff ushr 4) * 4, p.size)
            val key = "$src:$srcPort-$dst:$dstPort"
            val flow = tcpFlows[key]
            if (flow == null) {
                if (flags and SYN != 0 && flags and ACK == 0) {
                    val f = TcpFlow(key, src, srcPort, dst, dstPort, (seq + 1) and MASK, window)
                    tcpFlows[key] = f
                    thread(name = "tcp $key") { connect(f) }
                }
                return
            }
            if (flags and RST != 0) {
                flow.close()
                return
            }
            synchronized(flow) {
                if (flags and ACK != 0) {
                    if ((ack - flow.appAcked) and MASK in 1L..0x7fffffffL) flow.appAcked = ack
                    flow.appWindow = window
                    (flow as Object).notifyAll()
                }
                if (payload.isNotEmpty() || flags and FIN != 0) receive(flow, seq, flags, payload)
                // both sides have sent FIN and the app has acknowledged ours
                if (flow.finSent && flow.finReceived && flow.appAcked == flow.ourSeq) flow.close()
            }
        }

        private fun receive(flow: TcpFlow, seq: Long, flags: Int, payload: ByteArray) {
            if (seq != flow.appNext || flow.bridge == null) {
                flow.send(ACK, ByteArray(0))
                return
            }
            try {
                if (payload.isNotEmpty()) flow.bridge!!.getOutputStream().write(payload)
                if (flags and FIN != 0) flow.bridge!!.shutdownOutput()
            } catch (e: IOException) {
                flow.send(RST or ACK, ByteArray(0))
                flow.close()
                return
            }
            flow.appNext = (flow.appNext + payload.size + (if (flags and FIN != 0) 1 else 0)) and MASK
            if (flags and FIN != 0) flow.finReceived = true
            flow.send(ACK, ByteArray(0))
        }

        private fun connect(flow: TcpFlow) {
            val dstIp = ipString(flow.dstIp)
            val server = Socket()
            closeables.add(server)
            val bridgeEnd: Socket
            try {
                vpn.protect(server)
                server.connect(InetSocketAddress(dstIp, flow.dstPort), 10000)
                // the relay sees the app's side of the flow as a local socket
                val lo = InetAddress.getLoopbackAddress()
                bridgeEnd = ServerSocket(0, 1, lo).use { ss -> Socket(lo, ss.localPort).also { flow.bridge = ss.accept() } }
                closeables.add(bridgeEnd)
            } catch (e: IOException) {
                Log.i(TAG, "cannot connect to $dstIp:${flow.dstPort}: $e")
                closeables.remove(server)
                server.close()
                synchronized(flow) { flow.send(RST or ACK, ByteArray(0)) }
                flow.close()
                return
            }
            val uid = ownerUid(IPProtocol.TCP.number, flow.appIp, flow.appPort, flow.dstIp, flow.dstPort)
            synchronized(flow) {
                flow.send(SYN or ACK, ByteArray(0))
                flow.ourSeq = (flow.ourSeq + 1) and MASK
                flow.appAcked = flow.ourSeq
            }
            thread(name = "tcp pump ${flow.key}") { pump(flow) }
            relay.tcp(bridgeEnd, server, dstIp, flow.dstPort, uid)
            closeables.remove(server)
            closeables.remove(bridgeEnd)
        }

        /**
         * Sends what the relay answers to the app, in segments within the app's window, then FIN.
         */
        private fun pump(flow: TcpFlow) {
            val buf = ByteArray(SEGMENT)
            try {
                val input = flow.bridge!!.getInputStream()
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    var off = 0
                    while (off < n) {
                        synchronized(flow) {
                            var space = flow.appWindow - ((flow.ourSeq - flow.appAcked) and MASK).toInt()
                            while (space <= 0) {
                                if (flow.closed) throw IOException("flow closed")
                                (flow as Object).wait(1000)
                                space = flow.appWindow - ((flow.ourSeq - flow.appAcked) and MASK).toInt()
                            }
                            val len = minOf(n - off, space)
                            flow.send(ACK or PSH, buf.copyOfRange(off, off + len))
                            flow.ourSeq = (flow.ourSeq + len) and MASK
                            off += len
                        }
                    }
                }
                synchronized(flow) {
                    if (!flow.closed) {
                        flow.send(FIN or ACK, ByteArray(0))
                        flow.ourSeq = (flow.ourSeq + 1) and MASK
                        flow.finSent = true
                    }
                }
            } catch (e: IOException) {
            }
        }

        private inner class TcpFlow(val key: String, val appIp: Long, val appPort: Int, val dstIp: Long, val dstPort: Int,
                                    var appNext: Long, var appWindow: Int) {
            var ourSeq = Random.nextLong(0, MASK)
            var appAcked = ourSeq
            @Volatile
            var bridge: Socket? = null
            var finSent = false
            var finReceived = false
            @Volatile
            var closed = false

            fun send(flags: Int, data: ByteArray) {
                if (!running) return
                write(IPProtocol.TCP, dstIp, appIp, TCPPacket(dstPort, appPort, ourSeq, appNext,
                        flags9 = flags, windowSize16 = 65535, body = data))
            }

            fun close() {
                closed = true
                tcpFlows.remove(key, this)
                try { bridge?.close() } catch (e: IOException) { }
                synchronized(this) { (this as Object).notifyAll() }
            }
        }

        private class UdpFlow(val socket: DatagramSocket, val writer: CaptWriter?)

        private fun handleUdp(p: ByteArray, ihl: Int, src: Long, dst: Long) {
            val srcPort = u16(p, ihl)
            val dstPort = u16(p, ihl + 2)
            val end = minOf(p.size, ihl + u16(p, ihl + 4))
            if (end < ihl + 8) return
            val payload = p.copyOfRange(ihl + 8, end)
            val key = "$src:$srcPort-$dst:$dstPort"
            try {
                var flow = udpFlows[key]
                if (flow == null) {
                    val socket = DatagramSocket()
                    vpn.protect(socket)
                    socket.connect(InetSocketAddress(ipString(dst), dstPort))
                    socket.soTimeout = UDP_IDLE_MS
                    val uid = ownerUid(IPProtocol.UDP.number, src, srcPort, dst, dstPort)
                    val f = UdpFlow(socket, relay.record(uid, ipString(dst), dstPort, IPProtocol.UDP.number, Capture.CAPTURE_PROXY_TYPE_NORMAL))
                    udpFlows[key] = f
                    thread(name = "udp $key") { receiveUdp(key, f, src, srcPort, dst, dstPort) }
                    flow = f
                }
                flow.writer?.writeApp2Server(payload, 0, payload.size)
                flow.socket.send(DatagramPacket(payload, payload.size))
            } catch (e: IOException) {
                Log.i(TAG, "udp $key: $e")
            }
        }

        /**
         * Passes the server's datagrams back to the app until the flow is idle for UDP_IDLE_MS.
         */
        private fun receiveUdp(key: String, flow: UdpFlow, app: Long, appPort: Int, dst: Long, dstPort: Int) {
            val buf = ByteArray(65507)
            try {
                while (running) {
                    val packet = DatagramPacket(buf, buf.size)
                    flow.socket.receive(packet)
                    val data = buf.copyOf(packet.length)
                    flow.writer?.writeServer2App(data, 0, data.size)
                    write(IPProtocol.UDP, dst, app, UDPPacket(dstPort, appPort, data))
                }
            } catch (e: IOException) {
            } finally {
                udpFlows.remove(key, flow)
                flow.socket.close()
                flow.writer?.close()
            }
        }

        /**
         * The uid of the app that owns a flow, -1 when unknown.
         */
        private fun ownerUid(protocol: Int, src: Long, srcPort: Int, dst: Long, dstPort: Int): Int {
            return try {
                if (Build.VERSION.SDK_INT >= 29) {
                    val cm = vpn.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    cm.getConnectionOwnerUid(protocol, InetSocketAddress(ipString(src), srcPort), InetSocketAddress(ipString(dst), dstPort))
                } else {
                    procNetUid(protocol, src, srcPort)
                }
            } catch (e: Exception) {
                -1
            }
        }
    }

    companion object {
        private const val TAG = "ProxyWorker"
        private const val FIN = 1
        private const val SYN = 2
        private const val RST = 4
        private const val PSH = 8
        private const val ACK = 16
        private const val MASK = 0xffffffffL
        private const val SEGMENT = 1400
        private const val UDP_IDLE_MS = 60000

        private val instance = ProxyWorker()

        @JvmStatic
        fun getInstance(): ProxyWorker = instance

        private fun u16(b: ByteArray, i: Int) = (b[i].toInt() and 0xff shl 8) or (b[i + 1].toInt() and 0xff)
        private fun u32(b: ByteArray, i: Int) = (u16(b, i).toLong() shl 16) or u16(b, i + 2).toLong()
        private fun ipString(ip: Long) = "${ip ushr 24}.${ip ushr 16 and 0xff}.${ip ushr 8 and 0xff}.${ip and 0xff}"

        /**
         * Before API 29: the uid column of the socket whose local address is ip:port in
         * /proc/net/tcp(6) or udp(6), where an IPv4 address is 8 hex digits, lowest byte first.
         */
        fun procNetUid(protocol: Int, ip: Long, port: Int, dir: File = File("/proc/net")): Int {
            val local = "%02X%02X%02X%02X:%04X".format(ip and 0xff, ip ushr 8 and 0xff, ip ushr 16 and 0xff, ip ushr 24, port)
            val name = if (protocol == IPProtocol.TCP.number) "tcp" else "udp"
            for (table in listOf(name, name + "6")) {
                val lines = try { File(dir, table).readLines() } catch (e: IOException) { continue }
                for (line in lines.drop(1)) {
                    val cols = line.trim().split(Regex("\\s+"))
                    if (cols.size > 7 && cols[1].endsWith(local)) return cols[7].toInt()
                }
            }
            return -1
        }
    }
}
