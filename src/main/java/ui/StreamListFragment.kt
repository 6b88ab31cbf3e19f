/*
 * Shows the captures of one capture set, newest first, through a CursorLoader whose cursor feeds
 * StreamListAdapter. The set id travels in the arguments written by newFragment and is read when
 * the loader is created, so the fragment must be built that way. The adapter is made in onCreate,
 * attached to the list in onCreateView, and loading starts in onActivityCreated; the load and
 * reset callbacks swap the adapter's cursor. Tapping a row opens PacketActivity with the app name
 * and DecodeArg kept in that row's Tag.
 */
package ui

import android.database.Cursor
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.LoaderManager
import android.support.v4.content.CursorLoader
import android.support.v4.content.Loader
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView

import app.galvonix.provider.Contract.Capture
import app.galvonix.sslcapture.R

/**
 * A list fragment displaying all the captures from a selected CaptureSet
 */
class StreamListFragment : Fragment() {

    /**
     * Id under which the capture loader is registered with the LoaderManager.
     */
    private val LOADER_CAPTURE_SET = 0

    private var adapter: StreamListAdapter? = null
    private var viewList: ListView? = null

    /**
     * Once the activity is created, start loading the captures
     */
    override fun onActivityCreated(savedState: Bundle?) {
        super.onActivityCreated(savedState)
        // initLoader reuses an existing loader with this id, for example after a configuration
        // change, instead of querying again.
        loaderManager.initLoader(LOADER_CAPTURE_SET, null, loaderCallback)
    }

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        setHasOptionsMenu(true)

        // Setup the adapter for the list view
        adapter = StreamListAdapter(activity!!)
    }

    companion object {
        fun newFragment(setId: String): StreamListFragment {
            val f = StreamListFragment()
            val b = Bundle()
            b.putString("setId", setId)
            f.arguments = b
            return f
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.frag_capture_set_list, null)

        val progressBar = v.findViewById<View>(R.id.progressBar)

        // Setup the list view with the adapter
        viewList = v.findViewById(R.id.list)
        if (viewList != null) {
            viewList!!.adapter = adapter
        }
        // The empty view appears while the adapter has no rows, which includes the time before the
        // first load finishes.
        viewList?.setEmptyView(v.findViewById(R.id.empty))

        viewList?.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(adapter: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val activity = activity
                // Row views carry the Tag that StreamListAdapter.newView set on them.
                val tag =  view?.tag as StreamListAdapter.Tag
                val appName = tag.appName
                val captFile = tag.decodeArg.captFile
                // Nothing opens when the fragment is detached or the row has no capture file.
                if (activity == null || captFile == null) {
                    return
                }

                /*
                  Open up the packet activity to a specific packet selected   
                 */
                val intent = PacketActivity.getStartingIntent(activity, appName, tag.decodeArg)
                startActivity(intent)
            }
        }

        return v
    }

    private val loaderCallback = object  : LoaderManager.LoaderCallbacks<Cursor> {
        override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {

            val uri = Capture.CONTENT_URI
            val where: String
            val whereArgs: Array<String?>

            // Unless this app's own packets are wanted, rows whose package-list column equals this
            // app's package name are filtered out; the set id comes from the arguments in both
            // cases.
            if (showPacketsFromThisApp(activity!!)) {
                where = Capture.CAPTURE_SET_ID + "=?"
                whereArgs = arrayOfNulls(1)
                whereArgs[0] = arguments!!.getString("setId")!!
            } else {
                where = (Capture.CAPTURE_SET_ID + "=?"
                        + " AND " + Capture.CAPTURE_PKG_NAME_ALL + "<>?")
                whereArgs = arrayOfNulls(2)
                whereArgs[0] = arguments!!.getString("setId")!!
                whereArgs[1] = "app.galvonix.sslcapture"
            }
            // Newest captures first, ordered by the same time shown in each row.
            val order = Capture.CAPTURE_TIME + " DESC"

            // A null projection returns every column, which covers all the columns the adapter
            // reads.
            return CursorLoader(activity!!, uri, null, where, whereArgs, order)
        }

        override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
            if (adapter != null) {
                // changeCursor also closes the cursor it replaces.
                adapter!!.changeCursor(data)
            }
        }

        override fun onLoaderReset(loader: Loader<Cursor>) {
            if (adapter != null) {
                // Drops the cursor the loader is about to close so the list stops reading from it.
                adapter!!.changeCursor(null)
            }
        }
    }
}
