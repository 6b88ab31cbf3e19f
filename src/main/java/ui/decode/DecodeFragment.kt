package ui.decode

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import app.galvonix.sslcapture.R

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile

import ui.folder.FolderChooserActivity

class DecodeFragment : Fragment(), PacketAdapter.Listener, RetainedFragment.Listener {
    private var retainFragment: RetainedFragment? = null
    private var adapter: PacketAdapter? = null
    private var viewProgress: View? = null
    private var viewList: ListView? = null

    private val
    argDecodeArg: DecodeArg
        get() {
            // Set only by newFragment; this throws if the fragment was created without arguments.
            return arguments!!.getSerializable("decodeArg") as DecodeArg
        }


    private val
    argHeuristic: Boolean get() = arguments!!.getBoolean("heuristic")


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        adapter = PacketAdapter(activity!!)
        adapter?.listener = this

        // Reuse the existing decoding fragment if there is one; otherwise create it and start decoding
        val fm = fragmentManager!!
        retainFragment = fm.findFragmentByTag("retain") as RetainedFragment?
        if (retainFragment == null) {
            retainFragment = RetainedFragment.newFragment()
            fm.beginTransaction().add(retainFragment!!, "retain").commit()
            retainFragment?.startDecoding(argDecodeArg, argHeuristic)
        } else if (savedInstanceState == null) {
            retainFragment?.startDecoding(argDecodeArg, argHeuristic)
        }

    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.frag_decode, null as ViewGroup?)
        viewProgress = v.findViewById(R.id.progressBar)
        viewList = v.findViewById(R.id.list)
        viewList?.divider = null
        viewList?.setAdapter(adapter)
        viewList?.setEmptyView(v.findViewById(R.id.empty))
        return v
    }

    override
    fun onResume() {
        super.onResume()
        // The listener is attached only while resumed, so state changes are delivered only while
        // the views are usable.
        retainFragment?.listener = this
    }


    override fun onPause() {
        super.onPause()
        retainFragment?.listener = null
    }

    override fun onDestroy() {
        super.onDestroy()
        adapter?.close()
    }

    override fun onStateChanged(state: RetainedFragment.State) {
        when (state) {
            RetainedFragment.State.STATE_DECODED -> {
                val headerStates = retainFragment?.headerStates
                val decodedV1File = retainFragment?.decodedV1File
                val absolutePath = decodedV1File?.absolutePath
                // If either value is missing, the progress bar stays visible.
                if (headerStates != null && absolutePath != null) {
                    adapter?.setData(absolutePath, headerStates)
                    viewProgress?.visibility = View.GONE
                    viewList?.visibility = View.VISIBLE
                }
            }

            RetainedFragment.State.STATE_ERROR -> {
                val tv = view?.findViewById<TextView>(R.id.empty)
                tv?.let {
                    val error = retainFragment?.error
                    // The fallback text is shown when no error was recorded.
                    it.text = error?.toString() ?: "unknown error"
                }
                tv?.visibility = View.VISIBLE
                viewProgress?.visibility = View.GONE
                viewList?.visibility = View.GONE
            }

            else -> {
                viewProgress?.visibility = View.VISIBLE
                viewList?.visibility = View.GONE
            }
        }

    }

    override fun onSaveDumpClicked() {
        val intent = FolderChooserActivity.getStartingIntent(activity!!)
        startActivityForResult(intent, 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 0 matches the one used in onSaveDumpClicked. A result without a "fileName"
        // extra is ignored.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            val outFile = data?.getStringExtra("fileName")
                    ?: return
            val inFile = retainFragment?.decodedV1File
            val targetHeader = adapter?.targetHeader

            // With nothing selected or no decoded file there is nothing to copy.
            if (targetHeader == null || inFile == null) {
                return
            }
            saveAsync(outFile, inFile, targetHeader.rawFileOffset, targetHeader.rawDataSize)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }






    fun saveAsync(outFile: String, inFile: File, offset: Int, size: Int) {
        val task = object : AsyncTask<Void, Void, Exception?>() {
            // Failures are returned rather than thrown so that onPostExecute, on the UI thread,
            // can report them.
            override fun doInBackground(vararg params: Void?): Exception? {
                try {
                    // The target file is overwritten. Exactly the bytes from offset through offset
                    // + size - 1 are requested; for example, offset 100 and size 50 copies bytes
                    // 100–149.
                    RandomAccessFile(inFile, "r").channel.use { inCh ->
                        FileOutputStream(outFile).channel.use { outCh ->
                            inCh.transferTo(offset.toLong(), size.toLong(), outCh)
                        }
                    }
                    return null
                } catch (e: Exception) {
                    return e
                }
            }

            override fun onPostExecute(result: Exception?) {
                // The fragment may be detached by the time the copy finishes. The file is still
                // written, but no toast is shown.
                val act = activity
                if (act != null) {
                    if (result == null) {
                        Toast.makeText(act, "Saved", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(act, "Cannot save to " + outFile + "\n" + result.toString(), Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
        task.execute()
    }


    companion object {
        /**
         * The bundle keys must match those read by argDecodeArg and argHeuristic.
         */
        fun newFragment(decodeArg: DecodeArg, heuristic: Boolean): DecodeFragment {
            val f = DecodeFragment()

            val bundle = Bundle()
            bundle.putSerializable("decodeArg", decodeArg)
            bundle.putBoolean("heuristic", heuristic)
            f.arguments = bundle

            return f
        }
    }
}
