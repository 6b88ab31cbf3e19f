package app.galvonix.firewall.app

import android.content.ContentValues
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import app.galvonix.firewall.app.debuglog.PersistentLog
import app.galvonix.firewall.proxy.ProxyWorker
import app.galvonix.provider.Contract.CaptureSet
import app.galvonix.sslcapture.R
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetAddress
import java.util.UUID

/**
 * The VPN: the extra "cmd" 1 establishes the tunnel, opens a new capture set and starts ProxyWorker
 * on it; 2 stops ProxyWorker and closes the tunnel.
 */
class MyVpnService : VpnService() {
    private var tunnel: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.getIntExtra("cmd", 0)) {
            1 -> startCapture()
            2 -> stopCapture()
        }
        return START_NOT_STICKY
    }

    private fun startCapture() {
        val log = PersistentLog.getInstance(this)
        if (ProxyWorker.getInstance().isRunning) {
            log.i("capture is already running")
            return
        }
        val tun = Builder()
                .setSession(getString(R.string.app_name))
                .setMtu(1500)
                .addAddress(InetAddress.getByName("10.8.0.2"), 32)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .establish()
        if (tun == null) {
            log.i("VPN tunnel could not be established")
            return
        }
        tunnel = tun
        val setId = UUID.randomUUID().toString()
        val v = ContentValues()
        v.put(CaptureSet.CAPTURE_SET_ID, setId)
        v.put(CaptureSet.CAPTURE_START_TIME, System.currentTimeMillis())
        contentResolver.insert(CaptureSet.CONTENT_URI, v)
        log.i("capture started, set $setId")
        ProxyWorker.getInstance().start(this, FileInputStream(tun.fileDescriptor), FileOutputStream(tun.fileDescriptor), setId)
    }

    private fun stopCapture() {
        ProxyWorker.getInstance().stop()
        try {
            tunnel?.close()
        } catch (e: IOException) {
        }
        tunnel = null
        PersistentLog.getInstance(this).i("capture stopped")
        stopSelf()
    }
}
