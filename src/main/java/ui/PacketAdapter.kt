/*
 * Lists captured packets from a header list, reading each packet's body through the CaptReader
 * only when its row is bound. getView reuses a recycled row or builds one with newView, which
 * caches the row's four text views in a Tag. bindView then fills in the number, direction arrow,
 * colors, timestamp and body, shown either as text or as a hex dump. setData and setHexMode change
 * the shared state and call notifyDataSetChanged so that visible rows are rebound.
 */
package ui

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import app.galvonix.sslcapture.R

import capt.CaptHeader
import capt.CaptReader
import capt.DIRECTION_SERVER2APP

import java.text.SimpleDateFormat
import java.util.Date

internal class PacketAdapter(context: Context, reader: CaptReader) :
    BaseAdapter() {
    private val context: Context
    private val inflater: LayoutInflater
    private val reader: CaptReader
    /**
     * Null until setData is called. getCount treats null as empty, but bindView dereferences it
     * with !!.
     */
    private var headers: ArrayList<CaptHeader>? = null
    private val sdf: SimpleDateFormat
    /**
     * Chosen through setHexMode; decides which body rendering bindView uses.
     */
    private var isHexMode: Boolean = false
    /**
     * Holder kept in each row's view tag, so rebinding needs no findViewById lookups.
     */
    data class Tag(val viewNumber: TextView, val viewDirection: TextView, val viewTime: TextView, val viewText: TextView)

    /**
     * position must be a valid index into headers. The body is read from reader again on every
     * bind and is not cached.
     */
    fun bindView(view: View, position: Int) {
        val tag: Tag
        tag = view.tag as Tag
        val header = headers!![position]
        val digits = arrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')
        val colorBg: Int
        val colorText: Int
        /**
         * Shown one-based, so position 0 displays as "#1".
         */
        tag.viewNumber.text = """#${position + 1}"""
        /**
         * Only server-to-app headers get the right arrow and server colors; any other dir value
         * takes the app-to-server branch.
         */
        if (header.dir == DIRECTION_SERVER2APP) {
            tag.viewDirection.text = """--->"""
            colorBg = context.resources.getColor(R.color.serverToAppBackground)
            colorText = context.resources.getColor(R.color.serverToAppText)
        } else {
            tag.viewDirection.text = """<---"""
            colorBg = context.resources.getColor(R.color.appToServerBackground)
            colorText = context.resources.getColor(R.color.appToServerText)
        }
        tag.viewText.setTextColor(colorText)
        tag.viewText.setBackgroundColor(colorBg)


        /**
         * header.time is passed to Date, so it is read as milliseconds since the epoch.
         */
        tag.viewTime.setText(sdf.format(java.util.Date(header.time)))
        val buf = reader.readBody(header)
        if (buf == null) {
            tag.viewText.setText("no data")
        } else if (isHexMode) {
            var i: Int
            // one row: 16 hex bytes with a gap after the 8th, the ASCII column, then a newline
            val ch = CharArray(16 * 4 + 4)
            var j: Int
            var u: Int
            val sb = StringBuilder()

            i = 0
            while (i < buf.size) {
                // The row is reset on every pass, so a short final row shows blanks instead of
                // bytes left from the previous row.
                ch.fill(' ')
                ch[ch.size - 1] = '\n'
                j = 0
                while (j < 16) {
                    // Ends the last row early when buf.size is not a multiple of 16.
                    if (i + j >= buf.size) {
                        break
                    }
                    // Masking turns the signed Byte into 0..255, so byte -1 becomes 255 and prints
                    // as "ff".
                    u = buf[i + j].toInt() and 0xFF
                    // Three chars per byte plus one extra gap char from the 9th byte on: j=0 gives
                    // 0, j=7 gives 21, j=8 gives 25, j=15 gives 46.
                    val off = (if (j >= 8) 1 else 0) + 3 * j
                    ch[off] = digits[u ushr 4]
                    ch[off + 1] = digits[u and 0xF]
                    if (u in 0x20..127) {
                        // The ASCII column starts at index 50 and has the same one-char gap after
                        // byte 8. j=15 lands at 66, which leaves the last index, 67, for the
                        // newline.
                        ch[16 * 3 + 2 + j + (if (j >= 8) 1 else 0)] = u.toChar()
                    } else {
                        ch[16 * 3 + 2 + j + (if (j >= 8) 1 else 0)] = '.'
                    }
                    j++
                }
                sb.append(ch)
                i += 16
            }
            tag.viewText.setText(sb.toString())
        } else {
            // String(buf) decodes with the platform default charset.
            tag.viewText.setText(String(buf))
        }
    }

    override fun getCount(): Int {
        return if (headers == null) 0 else headers!!.size
    }

    override fun getItem(i: Int): Any? {
        if (headers == null || i < 0) return null
        // An out-of-range index returns null instead of throwing.
        return if (i >= headers!!.size) null else headers!![i]
    }

    override fun getItemId(i: Int): Long {
        // The row id is simply the position.
        return i.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled view must come from newView, because bindView casts its tag to Tag.
        val newv = if (convertView == null) newView(parent) else convertView
        bindView(newv, position)
        return newv
    }

    fun newView(parent: ViewGroup): View {
        val view: View
        val viewTag: Tag
        val viewNumber: TextView
        val viewDirection: TextView
        val viewTime: TextView
        val viewText: TextView
        view = inflater.inflate(R.layout.listitem_dump, null)
        viewNumber = view.findViewById(R.id.number)!!
        viewDirection = view.findViewById(R.id.direction)!!
        viewTime = view.findViewById(R.id.time)!!
        viewText = view.findViewById(R.id.text)!!
        viewTag = Tag(viewNumber, viewDirection, viewTime, viewText)
        view.tag = viewTag

        // The font is loaded once per newly built row, not once per bind. DroidSansMono.ttf must
        // exist in the app's assets.
        val tx = Typeface.createFromAsset(context.assets, "DroidSansMono.ttf")
        view.findViewById<TextView>(R.id.text)!!.setTypeface(tx)

        return view
    }

    fun setData(headers: ArrayList<CaptHeader>?) {
        this.headers = headers
        notifyDataSetChanged()
    }

    fun setHexMode(hexMode: Boolean) {
        // Skips a full rebind when the mode is unchanged.
        if (isHexMode == hexMode) return
        isHexMode = hexMode
        notifyDataSetChanged()
    }


    init {
        this.context = context
        this.inflater = LayoutInflater.from(context)
        this.reader = reader
        // Month-day plus time, with no year. Shown code uses it only from bindView.
        this.sdf = SimpleDateFormat("MM-dd HH:mm:ss")
    }
}
