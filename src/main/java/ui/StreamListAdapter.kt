/*
 * Turns rows of a capture cursor into list items: newView inflates each row layout once and caches
 * its child views in a Tag, and bindView, called for every row shown, reads the capture columns
 * into that Tag and its views. The Tag also keeps the app name and a DecodeArg built from the row,
 * so a click handler can read them straight from the view later. Host names come from DnsCache,
 * either at once or through a callback that first checks the row still shows the same IP.
 */
package ui

import android.content.Context
import android.database.Cursor
import android.text.TextUtils
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CursorAdapter
import android.widget.ImageView
import android.widget.TextView

import app.galvonix.firewall.app.AppInfo
import app.galvonix.firewall.app.PackageNames
import app.galvonix.firewall.cache.DnsCache
import app.galvonix.provider.Contract.Capture
import app.galvonix.sslcapture.R

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

import kotlin.properties.Delegates

import pcap.IPProtocol

import ui.decode.DecodeArg

class StreamListAdapter(context: Context) : CursorAdapter(context, null, 0) {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Month-day and 24-hour time with no year; this one formatter is shared by every bindView
     * call.
     */
    private val sdf: SimpleDateFormat = SimpleDateFormat("MM-dd HH:mm:ss")

    /**
     * View holder that newView stores in each row's tag; bindView and the list's click handler
     * cast the tag back to it.
     */
    data class Tag(
            val viewIcon: ImageView,
            val viewName: TextView,
            val viewIp: TextView,
            val viewPort: TextView,
            val viewHostName: TextView,
            val viewTime: TextView,
            val viewProtNo: TextView,
            val viewProxyType: TextView,
            val viewFileSize: TextView) {

        var appName: String? = null
        // Has no value until bindView first runs for this row; reading it earlier throws
        // IllegalStateException.
        var decodeArg : DecodeArg by Delegates.notNull()
    }

    override fun bindView(view: View, context: Context, c: Cursor) {

        // Get the view holder
        val tag = view.tag as Tag

        // Read the data from the cursor
        val ip = c.getString(c.getColumnIndexOrThrow(Capture.CAPTURE_SERVER_IP))
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks a column, so
        // the query must return every column read here.
        val port = c.getInt(c.getColumnIndexOrThrow(Capture.CAPTURE_SERVER_PORT))
        val protNo = c.getInt(c.getColumnIndexOrThrow(Capture.CAPTURE_PROTOCOL_NO))
        val proxyType = c.getInt(c.getColumnIndexOrThrow(Capture.CAPTURE_PROXY_TYPE))
        // Passed to PackageNames as a comma list; only the entry at index 0 chooses the icon.
        val pkgNameAll = c.getString(c.getColumnIndexOrThrow(Capture.CAPTURE_PKG_NAME_ALL))
        val fileName = c.getString(c.getColumnIndexOrThrow(Capture.CAPTURE_FILE_NAME))

        tag.appName = c.getString(c.getColumnIndexOrThrow(Capture.CAPTURE_APP_NAME_ALL))
        // Rebuilt on every bind because a recycled view still holds the previous row's Tag.
        tag.decodeArg = DecodeArg(fileName, pkgNameAll, protNo, port, ip)

        // Update view components
        tag.viewName.text = tag.appName
        tag.viewIp.text = ip
        tag.viewPort.text = port.toString()
        tag.viewProtNo.text = getProtNoStr(protNo)
        tag.viewIcon.setImageDrawable(AppInfo.getIcon(view.context, PackageNames.newInstanceFromCommaList(pkgNameAll).getAt(0)))
        tag.viewTime.text = sdf.format(Date(c.getLong(c.getColumnIndexOrThrow(Capture.CAPTURE_TIME))))

        // Only the SSL proxy type gets a label; the normal type and any unknown value leave the
        // field blank.
        tag.viewProxyType.text = when (proxyType) {
            Capture.CAPTURE_PROXY_TYPE_NORMAL -> ""
            Capture.CAPTURE_PROXY_TYPE_SSL -> "SSL"
            else -> ""
        }

        val f = File(fileName)
        // A missing file and an empty file both show the fixed no-data text; otherwise the length
        // is shown in short form with units.
        if (f.exists() && f.length() != 0L) {
            tag.viewFileSize.text = Formatter.formatShortFileSize(context, f.length())
        } else {
            tag.viewFileSize.text = "无数据"
        }

        // A returned hostname is shown at once; the callback may fill the field in later.
        val hostName = DnsCache.getInstance().resolveNameFromIpForUiThread(ip,
                object : DnsCache.ResolveNameResult {
                    override fun onFinish(ipPara: String, name: String) {
                        if (tag.viewIp.text.toString().equals(ipPara)) {
                            tag.viewHostName.text = name
                        }
                    }
                })
        // Clears any name left over from the row this view showed before.
        if (hostName == null || TextUtils.isEmpty(hostName.hostname)) {
            tag.viewHostName.text = ""
        } else {
            tag.viewHostName.text = hostName.hostname
        }
    }

    /**
     * protNo is an IP protocol number; any protocol but TCP and UDP shows "???".
     */
    fun getProtNoStr(protNo: Int): String {
        return when (protNo) {
            IPProtocol.TCP.number -> "TCP"
            IPProtocol.UDP.number -> "UDP"
            else -> "???"
        }
    }

    override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
        // Inflated without a parent; the data is filled in later by bindView.
        val view = inflater.inflate(R.layout.listitem_capture, null)

        val viewIcon = view.findViewById<ImageView>(R.id.icon)
        val viewName = view.findViewById<TextView>(R.id.name)
        val viewIp = view.findViewById<TextView>(R.id.ip)
        val viewPort = view.findViewById<TextView>(R.id.port)
        val viewHostName = view.findViewById<TextView>(R.id.hostName)
        val viewTime = view.findViewById<TextView>(R.id.time)
        val viewProtNo = view.findViewById<TextView>(R.id.protNo)
        val viewProxyType = view.findViewById<TextView>(R.id.status)
        val viewFileSize = view.findViewById<TextView>(R.id.fileSize)

        // Each !! throws if the layout lacks that id; keeping the views in the holder spares
        // bindView these lookups for every row.
        view.tag = Tag(viewIcon!!, viewName!!, viewIp!!, viewPort!!, viewHostName!!, viewTime!!, viewProtNo!!,
                viewProxyType!!, viewFileSize!!)

        return view
    }
}
