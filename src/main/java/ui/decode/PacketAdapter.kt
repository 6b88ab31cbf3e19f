/*
 * Shows a list of captured packet payloads whose bytes stay in a file on disk, reading each row's
 * bytes only when the row is bound. setData keeps the V1HeaderState list, turns it into
 * ListViewItem rows with BuildListViewItem and opens the file read-only. getView reuses rows:
 * newView inflates a row, caches its child views in a Tag and attaches click listeners once, and
 * bindView fills the row for a position. Popup menus either change a header's view type and
 * rebuild the rows, or copy the shown text, or set targetHeader and then call the Listener. close
 * releases the file.
 */
package ui.decode

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import app.galvonix.sslcapture.R

import capt.V1Header

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder

import java.io.RandomAccessFile

class PacketAdapter(val context: Context) : BaseAdapter() {
    /**
     * Holds the row's child views, looked up once in newView, so bindView can reach them again
     * each time the row is reused.
     */
    data class Tag(val viewHeader: View,
                   val viewDirection: TextView,
                   val viewDecoderNameLayout: View,
                   val viewDecoderName: TextView,
                   val viewText: TextView,
                   val viewMore: View,
                   val viewImage:ImageView)

    /**
     * The host should read targetHeader when this is called, because handleMoreClick sets it just
     * before the call.
     */
    interface Listener {
        fun onSaveDumpClicked()
    }

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Read-only; bindView seeks into it for every row it binds. While it is null, before setData
     * or after close, the row's buffer stays all zero bytes.
     */
    private var file: RandomAccessFile? = null
    /**
     * Kept so the rows can be rebuilt after a view type change.
     */
    private var headers: ArrayList<V1HeaderState>? = null
    /**
     * Rows built from headers; adapter positions index this list.
     */
    private var items: ArrayList<ListViewItem>? = null
    var listener:Listener? = null
    /**
     * Header chosen from the save menu; it stays set until the next save click.
     */
    var targetHeader: V1Header? = null

    /**
     * Item ids are 0 for the pretty view, 1 for text and 2 for hex, and id 0 appears only when the
     * header has a pretty form. The choice is written to the shared V1HeaderState, not to the row,
     * which is why the rows are rebuilt afterwards.
     */
    private fun handleDecoderNameClick(view: View, i: Int) {
        val menu = PopupMenu(context, view)
        val item = items?.get(i)

        if (item?.v1HeaderState?.header?.hasPretty == true) {
            menu.menu.add(Menu.NONE, 0, Menu.NONE, item?.prettyLabel)
        }
        menu.menu.add(Menu.NONE, 1, Menu.NONE, "文本")
        menu.menu.add(Menu.NONE, 2, Menu.NONE, "十六进制")

        menu.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                // The pretty entry becomes IMAGE when the header's prettyLabel is "IMAGE", and
                // PRETTY otherwise.
                0 -> if (item?.v1HeaderState?.header?.prettyLabel == "IMAGE") {
                    item?.v1HeaderState?.viewType = ViewType.IMAGE
                } else {
                    item?.v1HeaderState?.viewType = ViewType.PRETTY
                }

                1 -> item?.v1HeaderState?.viewType = ViewType.文本

                2 -> item?.v1HeaderState?.viewType = ViewType.十六进制
            }

            // Rebuild the rows so the chosen view type takes effect
            this.items = BuildListViewItem(this.headers!!)
            notifyDataSetChanged()
            // Returning true marks the menu click as handled.
            true
        }
        menu.show()
    }

    /**
     * The position comes from the viewMore tag at click time, so it names the item the reused row
     * shows now.
     */
    private fun handleMoreClick(tag: Tag, pos:Int) {
        val menu = PopupMenu(context, tag.viewMore)
        menu.menu.add(Menu.NONE, 0, Menu.NONE, "复制")
        menu.menu.add(Menu.NONE, 1, Menu.NONE, "保存")
        menu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                0 -> {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // Copies the text as rendered, so a row in hex mode copies the hex dump rather
                    // than the raw bytes.
                    val clip = ClipData.newPlainText("packet data", tag.viewText.text.toString())
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(context, "Copied to clipboard", Toast.LENGTH_SHORT).show()
                }
                1 -> {
                    this.targetHeader = items?.get(pos)?.v1HeaderState?.header
                    listener?.onSaveDumpClicked()
                }
            }
            true
        }
        menu.show()
    }

    fun bindView(view: View, i: Int) {
        val tag = view.tag as Tag
        val item = items?.get(i) ?: return

        // Rows are reused for other positions, so the listeners set once in newView read the
        // current position from these tags.
        tag.viewDecoderNameLayout.tag = i
        tag.viewMore.tag = i

        if (item.isParent) {
            tag.viewHeader.visibility = View.VISIBLE
        } else {
            tag.viewHeader.visibility = View.GONE
        }

        if (item.server2App) {
            tag.viewDirection.text = "--->"
            tag.viewText.setTextColor(context.resources.getColor(R.color.serverToAppText))
            tag.viewText.setBackgroundColor(context.resources.getColor(R.color.serverToAppBackground))
            tag.viewImage.setBackgroundColor(context.resources.getColor(R.color.serverToAppBackground))
        } else {
            tag.viewDirection.text = "<---"
            tag.viewText.setTextColor(context.resources.getColor(R.color.appToServerText))
            tag.viewText.setBackgroundColor(context.resources.getColor(R.color.appToServerBackground))
            tag.viewImage.setBackgroundColor(context.resources.getColor(R.color.appToServerBackground))
        }

        when (item.viewType) {
            ViewType.十六进制 -> {
                tag.viewDecoderName.setBackgroundResource(R.drawable.decode_label_hex_stateful)
                tag.viewDecoderName.text = "十六进制"
            }
            ViewType.文本 -> {
                tag.viewDecoderName.setBackgroundResource(R.drawable.decode_label_hex_stateful)
                tag.viewDecoderName.text = "文本"
            }
            ViewType.PRETTY -> {
                tag.viewDecoderName.setBackgroundResource(R.drawable.decode_label_pretty_stateful)
                tag.viewDecoderName.text = item.prettyLabel
            }
            ViewType.IMAGE -> {
                tag.viewDecoderName.setBackgroundResource(R.drawable.decode_label_pretty_stateful)
                tag.viewDecoderName.text = item.prettyLabel
            }
        }

        // The payload is item.size bytes starting at item.fileOffset; for example, offset 100 and
        // size 16 reads bytes 100 to 115. readFully throws EOFException if the file ends first.
        val buf = ByteArray(item.size)
        file?.seek(item.fileOffset)
        file?.readFully(buf)

        when (item.viewType) {
            ViewType.十六进制 -> {
                tag.viewText.text = HexDump(buf)
                tag.viewText.visibility = View.VISIBLE
                tag.viewImage.visibility = View.GONE
                // Clears any bitmap left from an earlier IMAGE binding of this reused row.
                tag.viewImage.setImageBitmap(null)
            }
            ViewType.文本 -> {
                tag.viewText.text = String(buf, Charsets.UTF_8)
                tag.viewText.visibility = View.VISIBLE
                tag.viewImage.visibility = View.GONE
                tag.viewImage.setImageBitmap(null)
            }
            ViewType.PRETTY -> {
                tag.viewText.text = String(buf, Charsets.UTF_8)
                tag.viewText.visibility = View.VISIBLE
                tag.viewImage.visibility = View.GONE
                tag.viewImage.setImageBitmap(null)
            }
            ViewType.IMAGE -> {
                tag.viewText.visibility = View.GONE
                tag.viewImage.visibility = View.VISIBLE
                // Glide decodes the byte array into a bitmap and loads it into the view.
                val glide: RequestBuilder<Bitmap> = Glide.with(tag.viewImage).asBitmap()
                glide.load(buf)
                glide.into(tag.viewImage)
            }
        }
    }

    /**
     * Setting file to null makes later binds skip the read.
     */
    fun close() {
        file?.close()
        file = null
    }

    override fun getCount(): Int {
        // Zero before setData, so an empty list shows.
        return items?.size ?: 0
    }

    override fun getItem(i: Int): Any? {
        return items?.get(i)
    }

    override fun getItemId(i: Int): Long {
        // Ids are plain positions, so they change when the rows are rebuilt.
        return i.toLong()
    }

    override fun getView(i: Int, convertView: View?, parent: ViewGroup): View {
        // A reused row keeps its Tag and listeners, so only bindView runs for it.
        val view = convertView ?: newView(parent)
        bindView(view, i)
        return view
    }

    fun newView(parent: ViewGroup): View {
        // Inflated with no parent, so the root layout parameters of the layout file are not
        // applied.
        val view = inflater.inflate(R.layout.listitem_decode, null)

        val viewHeader = view.findViewById<View>(R.id.header)
        val viewDirection = view.findViewById<TextView>(R.id.direction)
        val viewDecoderNameLayout = view.findViewById<View>(R.id.decoderNameLayout)
        val viewDecoderName = view.findViewById<TextView>(R.id.decoderName)
        val viewText = view.findViewById<TextView>(R.id.text)
        val viewMore = view.findViewById<View>(R.id.more)
        val viewImage = view.findViewById<ImageView>(R.id.image)

        val tag = Tag(viewHeader!!, viewDirection!!, viewDecoderNameLayout!!, viewDecoderName!!, viewText!!, viewMore!!, viewImage!!)
        view.tag = tag

        // The monospace font is loaded from assets for every new row.
        val typeface = Typeface.createFromAsset(context.assets, "DroidSansMono.ttf")
        // Fixed-width glyphs keep the columns of a hex dump lined up.
        tag.viewText.typeface = typeface

        tag.viewDecoderNameLayout.setOnClickListener {
            handleDecoderNameClick(tag.viewDecoderNameLayout, tag.viewDecoderNameLayout.tag as Int)
        }

        tag.viewMore.setOnClickListener{
            handleMoreClick(tag, tag.viewMore.tag as Int)
        }

        return view
    }

    fun setData(fileName: String, headers: ArrayList<V1HeaderState>) {
        // Builds the rows from the headers when the caller has none ready.
        setData(fileName, headers, BuildListViewItem(headers))
    }

    fun setData(fileName: String, headers: ArrayList<V1HeaderState>, items: ArrayList<ListViewItem>) {
        this.headers = headers
        this.items = items

        // Opens the file after headers and items are assigned, so the refresh below reads payloads
        // from this file.
        file = RandomAccessFile(fileName, "r")

        notifyDataSetChanged()
    }
}
