/*
 * Tests PacketActivity on a capture file written by CaptWriter, holding one HTTP request and one
 * JSON response. launch packs the file, package, protocol, server port and address into a
 * DecodeArg and starts the activity with a title. Port 5000 gives a list of raw records, and port
 * 80 gives decoded blocks. Rows are read through adapter.getView, and each asynchronous step waits
 * with idleUntil.
 */
package ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.TextView
import app.galvonix.sslcapture.R
import capt.CaptWriter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import testkit.idleUntil
import ui.decode.DecodeArg
import ui.folder.FolderChooserActivity
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PacketTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val request = "GET /a HTTP/1.1\r\nHost: example\r\n\r\n"
    private val body = "{\"k\":1}"
    /**
     * Content-Length 7 matches the seven characters of body.
     */
    private val response = "HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: 7\r\n\r\n$body"

    private fun capture(): File {
        val file = File(ctx.filesDir, "capt")
        val w = CaptWriter(file)
        // App-to-server data is written before server-to-app, and the raw view numbers records in
        // that order. Lengths equal byte counts because every character is ASCII.
        w.writeApp2Server(request.toByteArray(), 0, request.length)
        w.writeServer2App(response.toByteArray(), 0, response.length)
        w.close()
        return file
    }

    private fun launch(port: Int, file: File): ActivityController<PacketActivity> {
        val arg = DecodeArg(file.path, "com.example.browser", 6, port, "127.0.0.1")
        return Robolectric.buildActivity(PacketActivity::class.java, PacketActivity.getStartingIntent(ctx, "Browser", arg)).setup()
    }

    /**
     * Each call rewrites the same capt file before launching.
     */
    private fun packet(port: Int) = launch(port, capture()).get()

    /**
     * getView with no recycled view builds a new row from the adapter's current data.
     */
    private fun ListView.row(i: Int) = adapter.getView(i, null, this)

    private fun ListView.text(row: Int, id: Int) = row(row).findViewById<TextView>(id)!!.text.toString()

    @Test
    fun rawViewShowsEachRecordAsTextOrHex() {
        val activity = packet(5000)
        val list = activity.findViewById<ListView>(R.id.list)!!
        idleUntil { list.adapter.count == 2 }
        // The request row shows "<---" and the response row "--->".
        assertEquals(listOf("#1", "<---", request), listOf(R.id.number, R.id.direction, R.id.text).map { list.text(0, it) })
        assertEquals(listOf("#2", "--->", response), listOf(R.id.number, R.id.direction, R.id.text).map { list.text(1, it) })

        val raw = activity.supportFragmentManager.findFragmentById(R.id.content)!!
        val menu = RoboMenu(activity)
        raw.onCreateOptionsMenu(menu, activity.menuInflater)
        assertTrue(menu.findItem(R.id.text).isChecked)
        raw.onOptionsItemSelected(menu.findItem(R.id.hex))
        // A hex row holds 16 bytes in two groups of eight, then the same bytes as characters. The
        // trailing CR shows as a dot.
        idleUntil { list.text(0, R.id.text).startsWith("47 45 54 20 2f 61 20 48  54 54 50 2f 31 2e 31 0d  GET /a H TTP/1.1.") }
    }

    @Test
    fun theChosenDecoderIsStillCheckedAfterRecreation() {
        val controller = launch(80, capture())
        // Raw decoding is picked on port 80, where HTTP is otherwise shown. The choice must
        // survive recreation to be checked in the rebuilt menu.
        controller.get().onOptionsItemSelected(RoboMenuItem(R.id.decodeAsRaw))
        controller.recreate()
        val menu = RoboMenu(controller.get())
        controller.get().onCreateOptionsMenu(menu)
        // Both menu callbacks run, as the framework runs them before showing the menu.
        controller.get().onPrepareOptionsMenu(menu)
        assertTrue(menu.findItem(R.id.decodeAsRaw).isChecked)
    }

    @Test
    fun aCaptureThatCannotBeDecodedShowsTheErrorAndLeavesNoTempFile() {
        val activity = launch(80, File(ctx.filesDir, "gone")).get()
        val empty = activity.findViewById<TextView>(R.id.empty)!!
        // A missing file shows the exception text in the empty view.
        idleUntil { empty.visibility == View.VISIBLE && empty.text.startsWith("java.io.FileNotFoundException") }
        // After the failure, no file whose name starts with v1dat remains in filesDir.
        assertEquals(listOf<String>(), ctx.filesDir.list()!!.filter { it.startsWith("v1dat") })
    }

    private fun popup(row: View, id: Int, item: Int) {
        row.findViewById<View>(id)!!.performClick()
        // The popup opened by the click just made.
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        // Selects the item through the listener. idleUntil { true } then drains the looper once.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        testkit.idleUntil { true }
    }

    @Test
    fun httpViewShowsDecodedBlocksToSwitchCopyAndSave() {
        val activity = packet(80)
        val list = activity.findViewById<ListView>(R.id.list)!!
        // Three blocks: the request at 0 and the JSON body, pretty-printed, at 2.
        idleUntil { list.adapter.count == 3 }
        assertEquals(request, list.text(0, R.id.text))
        assertEquals(listOf("JSON", "{\n  \"k\": 1\n}"), listOf(list.text(2, R.id.decoderName), list.text(2, R.id.text)))

        // Item 2 of the decoder popup switches block 2 to a hex view. Its first 20 characters are
        // the seven body bytes.
        popup(list.row(2), R.id.decoderNameLayout, 2)
        assertEquals(listOf("十六进制", "7b 22 6b 22 3a 31 7d"), listOf(list.text(2, R.id.decoderName), list.text(2, R.id.text).substring(0, 20)))

        // Item 0 of the more popup copies the block's text to the clipboard. Item 1 saves it
        // through the folder chooser.
        popup(list.row(0), R.id.more, 0)
        assertEquals(request, (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)

        popup(list.row(2), R.id.more, 1)
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(FolderChooserActivity::class.java.name, chooser.intent.component!!.className)
        val out = File(ctx.filesDir, "block")
        // The chooser is not run. Its result, with fileName, is handed back directly.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().putExtra("fileName", out.path))
        idleUntil { ShadowToast.getTextOfLatestToast() == "Saved" }
        // Saving block 2 writes only the body.
        assertEquals(body, out.readText())
    }

    @Test
    fun streamsAndPcapAreSavedWhereTheFolderChooserSays() {
        val activity = packet(5000)
        val menu = RoboMenu(activity)
        activity.onCreateOptionsMenu(menu)
        // Each save item opens the chooser, and its result names a separate out file per item.
        val saved = listOf(R.id.saveUpstream, R.id.saveDownstream, R.id.saveBoth, R.id.savePcap).map { item ->
            activity.onOptionsItemSelected(menu.findItem(item))
            val chooser = shadowOf(activity).nextStartedActivityForResult
            val out = File(ctx.filesDir, "out$item")
            shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().putExtra("fileName", out.path))
            idleUntil { ShadowToast.getTextOfLatestToast() == "Saved" }
            // Clears the toast so the next wait cannot match the previous "Saved".
            ShadowToast.reset()
            out.readBytes()
        }
        // Upstream is the request, downstream the response, and both is the two joined.
        assertEquals(listOf(request, response, request + response), saved.take(3).map { String(it) })
        // the pcap: its magic, the handshake's three packets and the two records'
        assertArrayEquals(byteArrayOf(0xd4.toByte(), 0xc3.toByte(), 0xb2.toByte(), 0xa1.toByte()), saved[3].copyOf(4))
        // 24 + 5 × (16 + 54) = 374 bytes, plus 34 for the request and 77 for the response, gives
        // 485 bytes.
        assertEquals(24 + 5 * (16 + 54) + request.length + response.length, saved[3].size)
    }
}
