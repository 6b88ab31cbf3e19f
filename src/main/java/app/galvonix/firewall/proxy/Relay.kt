package app.galvonix.firewall.proxy

import android.content.ContentValues
import android.content.Context
import android.util.Log
import app.galvonix.provider.Contract.Capture
import app.ssldecryptor.CACertGenerator
import app.ssldecryptor.HostKeyManager
import capt.CaptWriter
import pcap.IPProtocol
import setting.AppSetting
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.SequenceInputStream
import java.net.InetAddress
import java.net.Socket
import java.security.cert.X509Certificate
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread

/**
 * Relays the connections of one capture run to their servers and records what passes: each
 * recorded connection gets a capture file and a Capture row under the run's set.
 */
class Relay(private val ctx: Context, private val setId: String) {
    private val counter = AtomicInteger()

    /**
     * Relays a TCP connection until both sides have ended. app stands for the app's side of the
     * flow, server is connected to dstIp:dstPort. A connection to port 443 or to a port of
     * AppSetting.sslPorts is decrypted while the app has a CA.
     */
    fun tcp(app: Socket, server: Socket, dstIp: String, dstPort: Int, uid: Int) {
        var appSide = app
        var serverSide = server
        var writer: CaptWriter? = null
        try {
            var proxyType = Capture.CAPTURE_PROXY_TYPE_NORMAL
            val ca = if (dstPort == 443 || dstPort in AppSetting.sslPorts) CACertGenerator.loadCert(ctx) else null
            if (ca != null) {
                // the ClientHello names the host to make a certificate for; the handshake reads it again
                val record = readTlsRecord(app.getInputStream())
                val host = HostKeyManager.serverName(record) ?: dstIp
                val appContext = SSLContext.getInstance("TLS")
                appContext.init(arrayOf(HostKeyManager(ca, host)), null, null)
                val appSsl = appContext.socketFactory.createSocket(PrefixedSocket(app, record), host, dstPort, true) as SSLSocket
                appSsl.useClientMode = false
                appSide = appSsl
                appSsl.startHandshake()
                // the server is asked for the same name
                val serverSsl = trustAll.socketFactory.createSocket(server, host, dstPort, true) as SSLSocket
                serverSide = serverSsl
                serverSsl.startHandshake()
                proxyType = Capture.CAPTURE_PROXY_TYPE_SSL
            }
            writer = record(uid, dstIp, dstPort, IPProtocol.TCP.number, proxyType)
            val rec = writer
            val appIn = appSide.getInputStream()
            val serverOut = serverSide.getOutputStream()
            val up = thread(name = "relay up $dstIp:$dstPort") {
                copy(appIn, serverOut) { b, n -> rec?.writeApp2Server(b, 0, n) }
                if (serverSide !is SSLSocket) shutdownOutput(serverSide)
            }
            copy(serverSide.getInputStream(), appSide.getOutputStream()) { b, n -> rec?.writeServer2App(b, 0, n) }
            if (appSide is SSLSocket) appSide.close() else shutdownOutput(appSide)
            up.join()
        } catch (e: Exception) {
            Log.i(TAG, "relay to $dstIp:$dstPort ended: $e")
        } finally {
            writer?.close()
            for (s in listOf(appSide, serverSide, app, server)) {
                try { s.close() } catch (e: IOException) { }
            }
        }
    }

    /**
     * Starts the record of a connection whose app is a capture target: its capture file and its
     * Capture row. Null when the app is not recorded.
     */
    fun record(uid: Int, dstIp: String, dstPort: Int, protocol: Int, proxyType: Int): CaptWriter? {
        if (!CaptureTarget.isCaptureTarget(uid)) return null
        val pm = ctx.packageManager
        val pkgs = (if (uid >= 0) pm.getPackagesForUid(uid) else null) ?: emptyArray()
        val names = pkgs.map {
            try { pm.getApplicationInfo(it, 0).loadLabel(pm).toString() } catch (e: Exception) { it }
        }
        val dir = File(ctx.filesDir, "capture")
        dir.mkdirs()
        val file = File(dir, setId + "_" + counter.incrementAndGet() + ".capt")
        val writer = CaptWriter(file)
        val v = ContentValues()
        v.put(Capture.CAPTURE_TIME, System.currentTimeMillis())
        v.put(Capture.CAPTURE_FILE_NAME, file.absolutePath)
        v.put(Capture.CAPTURE_SERVER_IP, dstIp)
        v.put(Capture.CAPTURE_SERVER_PORT, dstPort)
        v.put(Capture.CAPTURE_APP_NAME_MAIN, names.firstOrNull() ?: "")
        v.put(Capture.CAPTURE_APP_NAME_ALL, names.joinToString(","))
        v.put(Capture.CAPTURE_PROXY_TYPE, proxyType)
        v.put(Capture.CAPTURE_PROTOCOL_NO, protocol)
        v.put(Capture.CAPTURE_PKG_NAME_ALL, pkgs.joinToString(","))
        v.put(Capture.CAPTURE_SET_ID, setId)
        ctx.contentResolver.insert(Capture.CONTENT_URI, v)
        return writer
    }

    private fun copy(input: InputStream, output: OutputStream, rec: (ByteArray, Int) -> Unit) {
        val buf = ByteArray(16384)
        try {
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                rec(buf, n)
                output.write(buf, 0, n)
                output.flush()
            }
        } catch (e: IOException) {
        }
    }

    private fun shutdownOutput(s: Socket) {
        try { s.shutdownOutput() } catch (e: IOException) { }
    }

    companion object {
        private const val TAG = "Relay"

        // the relay opens the server's side whatever certificate the server shows
        private val trustAll: SSLContext by lazy {
            val context = SSLContext.getInstance("TLS")
            context.init(null, arrayOf(object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
                override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
            }), null)
            context
        }
    }
}

/**
 * A connected socket whose input starts again with bytes already read from it.
 */
internal class PrefixedSocket(private val inner: Socket, prefix: ByteArray) : Socket() {
    private val input = SequenceInputStream(ByteArrayInputStream(prefix), inner.getInputStream())
    override fun getInputStream(): InputStream = input
    override fun getOutputStream(): OutputStream = inner.getOutputStream()
    override fun isConnected() = true
    override fun getInetAddress(): InetAddress = inner.inetAddress
    override fun getPort() = inner.port
    override fun getSoTimeout() = inner.soTimeout
    override fun setSoTimeout(timeout: Int) { inner.soTimeout = timeout }
    override fun close() = inner.close()
}

/**
 * One TLS record, its 5-byte header included.
 */
internal fun readTlsRecord(input: InputStream): ByteArray {
    val din = DataInputStream(input)
    val header = ByteArray(5)
    din.readFully(header)
    val record = header + ByteArray((header[3].toInt() and 0xff shl 8) or (header[4].toInt() and 0xff))
    din.readFully(record, 5, record.size - 5)
    return record
}
