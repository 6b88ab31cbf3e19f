/*
 * A Robolectric test that seeds capture set "s1" with two captures and checks how
 * StreamListActivity lists them. open() starts a new activity from its starting intent, checks the
 * action-bar title, and returns the list. Rows fill asynchronously, so each check first waits with
 * idleUntil for the expected row count or text. The test clicks a row and inspects the next
 * intent, then commits the show-own-packets preference and opens the activity again.
 */
package ui

import android.preference.PreferenceManager
import android.widget.ListView
import android.widget.TextView
import app.galvonix.provider.Contract.Capture
import app.galvonix.sslcapture.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testkit.idleUntil
import testkit.insertCapture
import testkit.insertSet
import ui.decode.DecodeArg
import java.io.File
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class StreamListTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private fun open(): ListView {
        val activity = Robolectric.buildActivity(StreamListActivity::class.java,
                StreamListActivity.getStartingIntent(ctx, "s1", "12-16 10:00:00")).setup().get()
        assertEquals("12-16 10:00:00", activity.supportActionBar!!.title)
        return activity.findViewById(R.id.list)!!
    }

    /**
     * getChildAt only sees rows that have been laid out, so callers wait on childCount before
     * reading.
     */
    private fun ListView.text(row: Int, id: Int) = getChildAt(row).findViewById<TextView>(id)!!.text.toString()

    @Test
    fun connectionsShowTheirFieldsAndOpenThePacketScreen() {
        insertSet(ctx, "s1", 1000)
        val file = File(ctx.filesDir, "c1")
        // The 2048 bytes are expected to show as "2.0 kB" (2048 / 1024).
        file.writeBytes(ByteArray(2048))
        insertCapture(ctx, "s1", file, pkgs = "com.example.browser", appName = "Browser")
        insertCapture(ctx, "s1", File(ctx.filesDir, "own").apply { writeText("") }, pkgs = "app.galvonix.sslcapture", appName = "SSL Capture",
                port = 53, protocol = 17, proxyType = Capture.CAPTURE_PROXY_TYPE_NORMAL)
        val list = open()
        // Only one row is expected, because the second capture belongs to this app and the
        // preference is still unset.
        idleUntil { list.childCount == 1 }
        assertEquals(listOf("Browser", "127.0.0.1", "443", "TCP", "SSL", "2.0 kB"),
                listOf(R.id.name, R.id.ip, R.id.port, R.id.protNo, R.id.status, R.id.fileSize).map { list.text(0, it) })
        // the host name comes from a reverse lookup
        val host = InetAddress.getByName("127.0.0.1").canonicalHostName
        // The expected host is computed with the same lookup, so the test does not depend on a
        // fixed resolver answer.
        idleUntil { list.text(0, R.id.hostName) == host }

        list.performItemClick(list.getChildAt(0), 0, 0)
        val next = shadowOf(list.context as StreamListActivity).nextStartedActivity
        assertEquals("Browser", next.getStringExtra("appName"))
        // The 6 is the protocol number for TCP, matching the "TCP" shown for this row.
        assertEquals(DecodeArg(file.path, "com.example.browser", 6, 443, "127.0.0.1"), next.getSerializableExtra("decodeArg"))

        // this app's own connections show only when the setting says so
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(SettingsActivity.PREF_KEY_SHOW_PACKETS_FROM_THIS_APP, true).commit()
        val all = open()
        idleUntil { all.childCount == 2 }
        // Row 1 is the capture of this app, with protocol 17 (UDP) and an empty file.
        assertEquals(listOf("UDP", "无数据"), listOf(all.text(1, R.id.protNo), all.text(1, R.id.fileSize)))
    }
}
