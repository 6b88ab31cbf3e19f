/*
 * Turns a capture file into a pcap stream holding one synthetic TCP connection with the given
 * server address and port. convertCaptToPcap writes the global header, builds MACs and a
 * TcpStreamState, writes a three-way handshake before the first record, then sends each record
 * body as segments in the record's direction. The two data writers share that state: each advances
 * its own side's sequence number and IP id and records lastDir, and two packets in a row in one
 * direction get an empty ACK from the other side between them.
 */
package cmd

import capt.CaptReader
import capt.DIRECTION_APP2SERVER
import capt.DIRECTION_SERVER2APP
import java.io.File
import java.io.OutputStream
import pcap.EthernetFrame
import pcap.GlobalHeader
import pcap.IPProtocol
import pcap.IPv4Packet
import pcap.PacketHeader
import pcap.TCPPacket

    /**
     * Record times are milliseconds. A record whose body is null produces no packets.
     */
    fun convertCaptToPcap(captFile: File, out: OutputStream, serverIp32: Long, serverPort: Int) {
        val capt = CaptReader(captFile)
        val headers = capt.readHeaders()

        val globalHeader = GlobalHeader()
        out.write(globalHeader.build())

        // server MAC is derived from the server IP address
        val serverMac = ByteArray(6) {
            0
        }
        serverMac[0] = 0;
        serverMac[1] = 0;
        serverMac[2] = 0xc;
        // serverIp32 0x0A000105 gives 00:00:0c:0a:00:01; the lowest address byte is not used.
        serverMac[3] = (serverIp32 ushr 24).toByte()
        serverMac[4] = (serverIp32 ushr 16).toByte()
        serverMac[5] = (serverIp32 ushr 8).toByte()
        val localMac = ByteArray(6) {
            0
        }
        localMac[0] = 0;
        localMac[1] = 9;
        localMac[2] = 45;
        localMac[3] = 1;
        localMac[4] = 2;
        localMac[5] = 3;

        val state = TcpStreamState(
            serverIp32, 0xc0a8000a, serverPort, 32763,
            localMac = localMac, serverMac = serverMac
        )

        // With no records only the global header is written. The handshake is timed 1 ms before
        // the first record.
        if (headers.isNotEmpty()) {
            val header = headers[0]
            writeTcpHandshake(header.time - 1, state, out)
        }

        for (header in headers) {
            val data = capt.readBody(header)
            if (data == null) {
                continue
            }

            // split the body into segments of at most 1400 bytes
            var i = 0
            // A 3000-byte body becomes segments of 1400, 1400 and 200 bytes, all with the record's
            // timestamp.
            while (i < data.size) {
                val l = minOf(1400, data.size - i)
                val buf = data.copyOfRange(i, i + l)
                // Any direction other than DIRECTION_APP2SERVER is sent as server to app.
                if (header.dir == DIRECTION_APP2SERVER) {
                    writeTcpDataAppToServer(header.time, state, out, buf)
                } else {
                    writeTcpDataServerToApp(header.time, state, out, buf)
                }

                i += l
            }
        }
    }

    /**
     * The server's sequence number serves as the acknowledgement. The inner call sees lastDir as
     * app-to-server and does not recurse, so at most one empty ACK is inserted.
     */
    fun writeTcpDataAppToServer(timeMSec: Long, state: TcpStreamState, out: OutputStream, data: ByteArray) {
        if (state.lastDir == DIRECTION_APP2SERVER.toInt()) {
            writeTcpDataServerToApp(timeMSec, state, out, ByteArray(0))
        }

        // PUSH only with payload, so the inserted empty ACKs carry ACK alone.
        var tcpFlag = TCPPacket.ACK
        if (data.isNotEmpty()) {
            tcpFlag = tcpFlag or TCPPacket.PUSH
        }

        val tcpPacket = TCPPacket(
            state.localPort, state.serverPort, state.localSeqNo, state.serverSeqNo,
            flags9 = tcpFlag, body = data
        )
        val ipPacket = IPv4Packet(
            identification = state.localIpId, protocol = IPProtocol.TCP,
            srcIp = state.localIp32, dstIp = state.serverIp32, payload = tcpPacket
        )

        // The MAC argument order is the reverse of the server-to-app frame.
        val frame = EthernetFrame(state.serverMac, state.localMac, payload = ipPacket)

        val ethData = frame.build()

        // 12345 ms gives 12 s and 345000 µs; captured and original lengths are equal because whole
        // frames are written.
        val packetHeader = PacketHeader(timeMSec / 1000, timeMSec % 1000 * 1000, ethData.size, ethData.size)
        out.write(packetHeader.build())
        out.write(ethData)
        // Advancing by payload length only means an empty ACK leaves the sequence unchanged, and
        // the next server packet acknowledges exactly these bytes.
        state.localSeqNo += data.size
        state.localIpId += 1
        state.lastDir = DIRECTION_APP2SERVER.toInt()
    }

    /**
     * Mirror of writeTcpDataAppToServer with the roles of the two sides swapped.
     */
    fun writeTcpDataServerToApp(timeMSec: Long, state: TcpStreamState, out: OutputStream, data: ByteArray) {
        if (state.lastDir == DIRECTION_SERVER2APP.toInt()) {
            writeTcpDataAppToServer(timeMSec, state, out, ByteArray(0))
        }

        var tcpFlag = TCPPacket.ACK
        if (data.isNotEmpty()) {
            tcpFlag = tcpFlag or TCPPacket.PUSH
        }
        val tcpPacket = TCPPacket(
            state.serverPort, state.localPort, state.serverSeqNo, state.localSeqNo,
            flags9 = tcpFlag, body = data
        )
        val ipPacket = IPv4Packet(
            identification = state.serverIpId, protocol = IPProtocol.TCP,
            srcIp = state.serverIp32, dstIp = state.localIp32, payload = tcpPacket
        )

        val frame = EthernetFrame(state.localMac, state.serverMac, payload = ipPacket)
        val ethData = frame.build()

        val packetHeader = PacketHeader(timeMSec / 1000, timeMSec % 1000 * 1000, ethData.size, ethData.size)
        out.write(packetHeader.build())
        out.write(ethData)
        state.serverSeqNo += data.size
        state.serverIpId += 1
        state.lastDir = DIRECTION_SERVER2APP.toInt()
    }

    /**
     * SYN, SYN-ACK and ACK get 0, 100 and 200 µs within second secondMs, one second before
     * timeMSec's whole second: timeMSec 4999 gives 4 - 1 = 3.
     */
    fun writeTcpHandshake(timeMSec: Long, state: TcpStreamState, out: OutputStream) {
        val secondMs = timeMSec / 1000 - 1
        // SYN(client)
        val syn1 = TCPPacket(
            state.localPort, state.serverPort, state.localSeqNo, state.serverSeqNo,
            flags9 = TCPPacket.SYN, body = ByteArray(0)
        )
        val syn1ip = IPv4Packet(
            identification = state.localIpId, protocol = IPProtocol.TCP,
            srcIp = state.localIp32, dstIp = state.serverIp32, payload = syn1
        )
        val syn1frame = EthernetFrame(state.serverMac, state.localMac, payload = syn1ip)
        val syn1data = syn1frame.build()

        out.write(PacketHeader(secondMs, 0, syn1data.size, syn1data.size).build())
        out.write(syn1data)
        // A SYN consumes one sequence number, so the SYN-ACK acknowledges localSeqNo + 1.
        state.localSeqNo += 1
        state.localIpId += 1

        // SYN(server)
        val syn2 = TCPPacket(
            state.serverPort, state.localPort, state.serverSeqNo, state.localSeqNo,
            flags9 = TCPPacket.SYN or TCPPacket.ACK, body = ByteArray(0)
        )
        val syn2ip = IPv4Packet(
            identification = 0, protocol = IPProtocol.TCP,
            srcIp = state.serverIp32, dstIp = state.localIp32, payload = syn2
        )
        val syn2frame = EthernetFrame(state.localMac, state.serverMac, payload = syn2ip)
        val syn2data = syn2frame.build()

        out.write(PacketHeader(secondMs, 100, syn2data.size, syn2data.size).build())
        out.write(syn2data)
        // The server's SYN likewise consumes one, so the final ACK acknowledges serverSeqNo + 1.
        state.serverSeqNo += 1
        state.serverIpId += 1

        // ACK(client)
        val syn3 = TCPPacket(
            state.localPort, state.serverPort, state.localSeqNo, state.serverSeqNo,
            flags9 = TCPPacket.ACK, body = ByteArray(0)
        )
        val syn3ip = IPv4Packet(
            identification = state.localIpId, protocol = IPProtocol.TCP,
            srcIp = state.localIp32, dstIp = state.serverIp32, payload = syn3
        )
        val syn3frame = EthernetFrame(state.serverMac, state.localMac, payload = syn3ip)
        val syn3data = syn3frame.build()

        out.write(PacketHeader(secondMs, 200, syn3data.size, syn3data.size).build())
        out.write(syn3data)
        // The final ACK carries no data, so only the IP id advances.
        state.localIpId += 1
        state.lastDir = DIRECTION_APP2SERVER.toInt()
        // Unless a direction constant converts to -1, the first data segment in either direction
        // gets no empty ACK before it.
        state.lastDir = -1
    }
