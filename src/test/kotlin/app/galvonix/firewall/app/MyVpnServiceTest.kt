package app.galvonix.firewall.app

import android.content.Intent
import app.galvonix.firewall.proxy.ProxyWorker
import app.galvonix.firewall.proxy.ShadowTunnelBuilder
import app.galvonix.firewall.proxy.ShadowTunnelVpnService
import app.galvonix.firewall.proxy.TestTunnel
import app.galvonix.provider.Contract.CaptureSet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pcap.udpPacket
import java.io.File
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunnelVpnService::class, ShadowTunnelBuilder::class])
class MyVpnServiceTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private fun sets() = ctx.contentResolver.query(CaptureSet.CONTENT_URI, null, null, null, null)!!.use { it.count }

    private fun command(cmd: Int) =
            Robolectric.buildService(MyVpnService::class.java, Intent().putExtra("cmd", cmd)).create().startCommand(0, cmd)

    @Test
    fun startOpensASetAndRunsTheWorkerUntilStop() {
        ShadowTunnelBuilder.tunnel = ShadowTunnelBuilder.fifo(ctx.cacheDir)
        val service = command(1)
        Thread.sleep(100)
        assertEquals(1, sets())
        assertTrue(ProxyWorker.getInstance().isRunning)
        // a second start while running opens no other set
        command(1)
        assertEquals(1, sets())
        // the stop reaches the instance that started
        service.withIntent(Intent().putExtra("cmd", 2)).startCommand(0, 2)
        assertFalse(ProxyWorker.getInstance().isRunning)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertTrue(ctx.filesDir.resolve("debug.log").readText().contains("capture stopped"))
        // a datagram that the tunnel still gives after stop goes nowhere
        val server = DatagramSocket(0, InetAddress.getLoopbackAddress())
        server.soTimeout = 500
        FileOutputStream(File(ctx.cacheDir, "tunnel")).use {
            it.write(udpPacket(TestTunnel.APP, 5353, TestTunnel.SERVER, server.localPort, "late".toByteArray()))
        }
        assertThrows(SocketTimeoutException::class.java) { server.receive(DatagramPacket(ByteArray(100), 100)) }
    }

    @Test
    fun noTunnelStartsNothing() {
        ShadowTunnelBuilder.tunnel = null
        command(1)
        assertEquals(0, sets())
        assertFalse(ProxyWorker.getInstance().isRunning)
        assertTrue(ctx.filesDir.resolve("debug.log").readText().contains("could not be established"))
    }
}
