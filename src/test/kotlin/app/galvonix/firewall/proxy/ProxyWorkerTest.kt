package app.galvonix.firewall.proxy

import android.preference.PreferenceManager
import app.galvonix.firewall.app.MyVpnService
import app.galvonix.firewall.proxy.TestTunnel.Companion.APP_PORT
import app.galvonix.provider.Contract.Capture
import capt.CaptReader
import capt.DIRECTION_APP2SERVER
import capt.DIRECTION_SERVER2APP
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.spongycastle.asn1.x500.X500Name
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import setting.AppSetting
import testkit.install
import app.ssldecryptor.CACertGenerator
import app.ssldecryptor.HostKeyManager
import java.io.File
import java.math.BigInteger
import java.net.Socket
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunnelVpnService::class, ShadowOwnerConnectivityManager::class])
class ProxyWorkerTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val worker = ProxyWorker.getInstance()
    private val tunnel = TestTunnel()
    private val lo = InetAddress.getLoopbackAddress()
    private val appUid = 10123

    @Before
    fun setUp() {
        install(ctx, "com.example.browser", "Browser", appUid)
        shadowOf(ctx.packageManager).setPackagesForUid(appUid, "com.example.browser")
        ShadowOwnerConnectivityManager.ownerUid = appUid
        worker.start(Robolectric.setupService(MyVpnService::class.java), tunnel.workerIn, tunnel.workerOut, "set1")
    }

    @After
    fun tearDown() = worker.stop()

    /**
     * An HTTP server that answers one request with body, after the request's end.
     */
    private fun httpServer(body: ByteArray): ServerSocket {
        val server = ServerSocket(0, 5, lo)
        thread(isDaemon = true) {
            server.accept().use { s ->
                val request = String(s.getInputStream().readBytes())
                s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: ${body.size}\r\nX-Request-Length: ${request.length}\r\n\r\n").toByteArray() + body)
            }
        }
        return server
    }

    private fun captures() = ctx.contentResolver.query(Capture.CONTENT_URI, null, Capture.CAPTURE_SET_ID + "=?", arrayOf("set1"), null)!!

    @Test
    fun tcpConnectionIsRelayedAndRecorded() {
        val body = ByteArray(5000) { ('a' + it % 26).code.toByte() }
        val server = httpServer(body)
        val part1 = "GET / HTTP/1.1\r\nHo".toByteArray()
        val part2 = "st: example\r\n\r\n".toByteArray()
        val answer = tunnel.exchange(server.localPort, part1, part2, window = 2000)
        val head = "HTTP/1.1 200 OK\r\nContent-Length: 5000\r\nX-Request-Length: 33\r\n\r\n".toByteArray()
        assertArrayEquals(head + body, answer)

        captures().use { c ->
            assertEquals(1, c.count)
            c.moveToFirst()
            fun s(col: String) = c.getString(c.getColumnIndexOrThrow(col))
            assertEquals("127.0.0.1", s(Capture.CAPTURE_SERVER_IP))
            assertEquals(server.localPort.toString(), s(Capture.CAPTURE_SERVER_PORT))
            assertEquals("Browser", s(Capture.CAPTURE_APP_NAME_MAIN))
            assertEquals("Browser", s(Capture.CAPTURE_APP_NAME_ALL))
            assertEquals("com.example.browser", s(Capture.CAPTURE_PKG_NAME_ALL))
            assertEquals("6", s(Capture.CAPTURE_PROTOCOL_NO))
            assertEquals(Capture.CAPTURE_PROXY_TYPE_NORMAL.toString(), s(Capture.CAPTURE_PROXY_TYPE))
            val reader = CaptReader(File(s(Capture.CAPTURE_FILE_NAME)))
            val headers = reader.readHeaders()
            fun stream(dir: Byte) = headers.filter { it.dir == dir }.flatMap { reader.readBody(it)!!.toList() }.toByteArray()
            assertArrayEquals(part1 + part2, stream(DIRECTION_APP2SERVER))
            assertArrayEquals(head + body, stream(DIRECTION_SERVER2APP))
        }
    }

    @Test
    fun udpDatagramAndItsAnswer() {
        val echo = DatagramSocket(0, lo)
        thread(isDaemon = true) {
            val p = DatagramPacket(ByteArray(100), 100)
            echo.receive(p)
            echo.send(DatagramPacket("re:".toByteArray() + p.data.copyOf(p.length), p.length + 3, p.socketAddress))
        }
        tunnel.udp(5353, echo.localPort, "query".toByteArray())
        val answer = tunnel.read()
        assertEquals(listOf(17, echo.localPort, 5353), listOf(answer.protocol, answer.srcPort, answer.dstPort))
        assertEquals("re:query", String(answer.data))
        captures().use { c ->
            c.moveToFirst()
            assertEquals(17, c.getInt(c.getColumnIndexOrThrow(Capture.CAPTURE_PROTOCOL_NO)))
        }
    }

    @Test
    fun otherAppsTrafficFlowsUnrecorded() {
        CaptureTarget.setCaptureTarget(appUid + 1)
        val server = httpServer("ok".toByteArray())
        val answer = String(tunnel.exchange(server.localPort, "GET / HTTP/1.1\r\n\r\n".toByteArray()))
        assertEquals(true, answer.endsWith("\r\n\r\nok"))
        captures().use { assertEquals(0, it.count) }
    }

    @Test
    fun refusedConnectionIsReset() {
        val closed = ServerSocket(0, 1, lo).also { it.close() }.localPort
        tunnel.tcp(APP_PORT, closed, 1000, 0, TestTunnel.SYN)
        assertEquals(TestTunnel.RST or TestTunnel.ACK, tunnel.read().flags)
    }

    @Test
    fun ownerBeforeApi29IsReadFromProcNet() {
        val dir = File(ctx.filesDir, "net")
        dir.mkdirs()
        val head = "  sl  local_address rem_address   st tx_queue rx_queue tr tm->when retrnsmt   uid  timeout inode\n"
        File(dir, "tcp").writeText(head + "   0: 0200080A:9C41 0100007F:0050 01 00000000:00000000 00:00000000 00000000 10055 0 1 1\n")
        File(dir, "tcp6").writeText(head + "   0: 0000000000000000FFFF00000200080A:9C40 0000000000000000FFFF00000100007F:01BB 01 00000000:00000000 00:00000000 00000000 10077 0 2 1\n")
        // 10.8.0.2:40000 is in tcp6 as an IPv4-mapped address
        assertEquals(10077, ProxyWorker.procNetUid(6, TestTunnel.APP, APP_PORT, dir))
        assertEquals(10055, ProxyWorker.procNetUid(6, TestTunnel.APP, APP_PORT + 1, dir))
        assertEquals(-1, ProxyWorker.procNetUid(17, TestTunnel.APP, APP_PORT, dir))
    }

    @Test
    fun stopClosesTheFlows() {
        val server = ServerSocket(0, 5, lo)
        tunnel.tcp(APP_PORT, server.localPort, 1000, 0, TestTunnel.SYN)
        val accepted = server.accept()
        tunnel.read()
        worker.stop()
        assertEquals(false, worker.isRunning)
        // the server's side of the relayed connection ends
        assertEquals(-1, accepted.getInputStream().read())
        tunnel.nothingMore()
    }

    private fun sslContext(keys: KeyStore?, trust: KeyStore?): SSLContext {
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, "pw".toCharArray())
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(trust)
        val context = SSLContext.getInstance("TLS")
        context.init(if (keys == null) null else kmf.keyManagers, if (trust == null) null else tmf.trustManagers, null)
        return context
    }

    @Test
    fun sslIsDecryptedWithTheAppsCa() {
        val ca = CACertGenerator.generateFsCertStore(ctx)!!
        // the HTTPS server has a certificate of its own
        val gen = KeyPairGenerator.getInstance("RSA")
        gen.initialize(2048)
        val pair = gen.generateKeyPair()
        val name = X500Name("CN=server")
        val serverCert = CACertGenerator.sign(JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date(),
                Date(System.currentTimeMillis() + 86400000L), name, pair.public), pair.private)
        val serverKeys = KeyStore.getInstance("PKCS12")
        serverKeys.load(null, null)
        serverKeys.setKeyEntry("server", pair.private, "pw".toCharArray(), arrayOf(serverCert))
        val httpsContext = sslContext(serverKeys, null)
        val httpsServer = ServerSocket(0, 5, lo)
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("pref_key_custom_ssl_port", "993, ${httpsServer.localPort}").commit()
        AppSetting.notifyPrefChanged()
        var serverName: String? = null
        thread(isDaemon = true) {
            val plain = httpsServer.accept()
            // the name that the relay asks the server for
            val hello = readTlsRecord(plain.getInputStream())
            serverName = HostKeyManager.serverName(hello)
            (httpsContext.socketFactory.createSocket(PrefixedSocket(plain, hello), null, 0, true) as SSLSocket).use { s ->
                s.useClientMode = false
                val input = s.getInputStream()
                var request = ""
                while (!request.endsWith("\r\n\r\n")) request += input.read().toChar()
                s.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\nsecret".toByteArray())
            }
        }

        // the app's side of the flow, as the relay sees it
        val listener = ServerSocket(0, 1, lo)
        val appSocket = Socket(lo, listener.localPort)
        val relaySide = listener.accept()
        val server = Socket(lo, httpsServer.localPort)
        thread(isDaemon = true) { Relay(ctx, "set1").tcp(relaySide, server, "127.0.0.1", httpsServer.localPort, appUid) }

        // the app trusts only the app's CA, and checks the name
        val trust = KeyStore.getInstance("PKCS12")
        trust.load(null, null)
        trust.setCertificateEntry("ca", ca.cert)
        appSocket.soTimeout = 10000
        val client = sslContext(null, trust).socketFactory.createSocket(appSocket, "www.example.com", 443, true) as SSLSocket
        val params = client.sslParameters
        params.endpointIdentificationAlgorithm = "HTTPS"
        client.sslParameters = params
        client.getOutputStream().write("GET / HTTP/1.1\r\n\r\n".toByteArray())
        assertEquals("HTTP/1.1 200 OK\r\n\r\nsecret", String(client.getInputStream().readBytes()))
        assertEquals("www.example.com", serverName)

        captures().use { c ->
            c.moveToFirst()
            assertEquals(Capture.CAPTURE_PROXY_TYPE_SSL, c.getInt(c.getColumnIndexOrThrow(Capture.CAPTURE_PROXY_TYPE)))
            val reader = CaptReader(File(c.getString(c.getColumnIndexOrThrow(Capture.CAPTURE_FILE_NAME))))
            assertEquals(listOf("GET / HTTP/1.1\r\n\r\n", "HTTP/1.1 200 OK\r\n\r\nsecret"),
                    reader.readHeaders().map { String(reader.readBody(it)!!) })
        }
    }
}
