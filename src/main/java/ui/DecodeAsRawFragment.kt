/*
 * Fragment that lists the packets of one capture file as text or hex. onCreate builds a
 * PacketAdapter over a CaptReader for the file named in the decodeArg argument and restores the
 * hex flag. onCreateView attaches that adapter to the list, and onActivityCreated then loads the
 * headers in the background and hands them to the adapter. The options menu toggles the hex flag,
 * which is saved across recreation.
 */
package ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import app.galvonix.sslcapture.R

import capt.CaptHeader
import capt.CaptReader

import java.io.File

import ui.decode.DecodeArg

class DecodeAsRawFragment : Fragment() {
    private var viewList: ListView? = null
    private var adapter: PacketAdapter? = null
    private var isHexMode = false

    /**
     * Throws if the fragment was created without arguments; newFragment is what stores the
     * "decodeArg" entry.
     */
    private val argDecodeArg: DecodeArg
        get() = arguments!!.getSerializable("decodeArg") as DecodeArg

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // doInBackground runs off the main thread, while onPostExecute runs on the main thread,
        // where the adapter can safely be given the loaded headers.
        object: CaptureLoader() {
            override fun onPostExecute(result: ArrayList<CaptHeader>?) {
                super.onPostExecute(result)
                adapter?.setData(result)
            }
        }.execute(argDecodeArg.captFile)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        val ctx = activity!!

        val file = File(argDecodeArg.captFile)
        val rd = CaptReader(file)

        adapter = PacketAdapter(ctx, rd)

        if (null != savedInstanceState) {
            isHexMode = savedInstanceState.getBoolean("isHexMode")
            // Restores the mode chosen before recreation, so the list and the menu check mark
            // agree.
            adapter?.setHexMode(isHexMode)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        if ((menu != null) && (inflater != null)) {
            inflater.inflate(R.menu.packet_action, menu)

            val txt = menu.findItem(R.id.text)
            val hex = menu.findItem(R.id.hex)

            // Checks the item that matches isHexMode, so a mode restored in onCreate is also
            // reflected in the menu.
            if (isHexMode) {
                hex.isChecked = true
            } else {
                txt.isChecked = true
            }

            super.onCreateOptionsMenu(menu, inflater)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without a parent, so layout params from container are not applied to root.
        val root = inflater.inflate(R.layout.frag_capture_dump_list, null)

        @Suppress("UNUSED_VARIABLE")
        val progress = root.findViewById<View>(R.id.progressBar)
        val empty = root.findViewById<View>(R.id.empty)

        viewList = root.findViewById<ListView>(R.id.list)!!
        if (viewList != null) viewList!!.adapter = adapter
        // The ListView shows this view while the adapter reports no items, for example before
        // loading finishes.
        if (viewList != null) viewList!!.emptyView = empty

        return root
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The event is consumed without action while the fragment is detached from an activity.
        if (activity == null) {
            return true
        }

        val id = item?.itemId
        if (id == R.id.hex) {
            adapter?.setHexMode(true)
            isHexMode = true
            item?.isChecked = true
            return true
        } else if (id == R.id.text) {
            adapter?.setHexMode(false)
            isHexMode = false
            item?.isChecked = true
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putBoolean("isHexMode", isHexMode)
    }

    companion object {
        fun newFragment(decodeArg: DecodeArg): DecodeAsRawFragment {
            val ret = DecodeAsRawFragment()
            val args = Bundle()
            args.putSerializable("decodeArg", decodeArg)
            ret.arguments = args
            return ret
        }
    }
}
