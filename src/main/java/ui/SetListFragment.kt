/*
 * Shows capture sets newest first, loaded from the CaptureSet provider through a CursorLoader into
 * SetListAdapter. onCreate builds the adapter. onCreateView wires the list, its empty view, a
 * click handler that opens the stream list and swipe-to-dismiss. onActivityCreated then starts the
 * loader, whose callbacks swap the adapter's cursor. A swipe removes rows from the adapter first,
 * then deletes the matching rows from the provider.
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

import app.galvonix.firewall.swipetodismiss.SwipeDismissListViewTouchListener
import app.galvonix.provider.Contract.CaptureSet
import app.galvonix.sslcapture.R

public class SetListFragment : Fragment() {
    /**
     * Loader id, unique within this fragment's LoaderManager.
     */
    private val LOADER_CAPTURE_SET : Int = 0
    private var adapter : SetListAdapter? = null
    private var viewList : ListView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Created before onCreateView so the list can attach it; requires the fragment to be
        // attached to an activity.
        adapter =  SetListAdapter(activity!!)
    }


    private val loaderCallback = object : LoaderManager.LoaderCallbacks<Cursor> {
        override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
            // The projection includes _ID, which supplies the row ids used for deletion. Rows are
            // ordered by start time, newest first.
            return CursorLoader(activity!!, CaptureSet.CONTENT_URI, arrayOf(CaptureSet._ID, CaptureSet.CAPTURE_SET_ID,
                    CaptureSet.CAPTURE_START_TIME, CaptureSet.CAPTURE_NUM),
                    null, null, CaptureSet.CAPTURE_START_TIME + " DESC")
        }

        override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
            adapter?.changeCursor(cursor)
        }

        override fun onLoaderReset(loader: Loader<Cursor>) {
            // Drops the adapter's cursor when the loader's data is reset.
            adapter?.changeCursor(null)
        }

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super<Fragment>.onActivityCreated(savedInstanceState)
        // Starts the loader, or reconnects to an existing one with the same id.
        loaderManager.initLoader(LOADER_CAPTURE_SET, null, loaderCallback)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.frag_capture_set_list, null)
        v.findViewById<View>(R.id.progressBar)

        viewList = v.findViewById(R.id.list)
        viewList?.adapter = adapter
        viewList?.emptyView = v.findViewById(R.id.empty)
        viewList?.setOnItemClickListener(object: AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The tag comes from SetListAdapter.newView; the next screen opens only when both
                // set id and time were bound.
                val tag = view!!.tag as SetListAdapter.Tag
                val setId = tag.setId
                val time = tag.time
                if (activity != null && setId != null && time != null)
                    startActivity(StreamListActivity.getStartingIntent(activity!!, setId, time))
            }
        })

        val ctx = activity!!.applicationContext // needed for delete
        val swipeListener = SwipeDismissListViewTouchListener(viewList, object : SwipeDismissListViewTouchListener.DismissCallbacks {
            override fun canDismiss(position: Int): Boolean {
                // Every row may be swiped away.
                return true
            }

            override fun onDismiss(listView: ListView?, reverseSortedPositions: IntArray?) {
                reverseSortedPositions ?: return

                val ad = adapter
                ad ?: return

                val sb = StringBuilder()
                // Builds one "?" placeholder per dismissed row plus matching id strings; for
                // example, positions [5, 2] give "?,?" and two ids.
                val ids = Array(reverseSortedPositions.size, {i -> ""})
                for (i in reverseSortedPositions.indices) {
                    // Ids are read before ad.delete, while the positions still match the adapter's
                    // rows.
                    val id = ad.getItemId(reverseSortedPositions[i])
                    if (i > 0) sb.append(",")
                    sb.append('?')
                    ids[i] = java.lang.Long.toString(id)
                }

                ad.delete(reverseSortedPositions)

                // The selection becomes "_ID in (?,?)" with the collected ids bound as arguments,
                // so ids are never spliced into the SQL text.
                ctx.contentResolver.delete(CaptureSet.CONTENT_URI,  CaptureSet._ID + " in (" + sb.toString() + ")",ids)
            }
        })

        viewList?.setOnTouchListener(swipeListener)
        viewList?.setOnScrollListener(swipeListener.makeScrollListener())

        return v
    }
}
