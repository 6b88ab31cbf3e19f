/*
 * Builds list rows for capture sets, each showing a start time and a capture count. getView takes
 * the cursor that getAdjustedCursor positions for the row, creates a row with newView when none is
 * recycled, then binds it. bindView copies the set id and formatted time into the row's Tag, so
 * the list's click handler can read them straight from the clicked view.
 */
package ui

import android.content.Context
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import app.galvonix.provider.Contract.CaptureSet
import app.galvonix.sslcapture.R

import java.text.SimpleDateFormat
import java.util.Date

internal class SetListAdapter(private val context: Context) : AfterImageCursorAdapter(context) {

    data class Tag(val viewTime: TextView, val viewStatus: TextView, val viewProgress: View) {
        /**
         * Filled on each bind; SetListFragment's click listener reads these to open the chosen
         * set.
         */
        var setId: String? = null
        var time: String? = null

    }

    private val inflater: LayoutInflater
    private val sdf: SimpleDateFormat

    fun bindView(view: View, context: Context, c: Cursor) {
        val tag = view.tag as Tag
        tag.setId = c.getString(c.getColumnIndexOrThrow(CaptureSet.CAPTURE_SET_ID))
        tag.time = sdf.format(Date(c.getLong(c.getColumnIndexOrThrow(CaptureSet.CAPTURE_START_TIME))))
        tag.viewTime.text = tag.time
        // Capture count followed by a fixed suffix label.
        tag.viewStatus.text = c.getInt(c.getColumnIndexOrThrow(CaptureSet.CAPTURE_NUM)).toString() + "捕获"
        // The progress view is hidden on every bind.
        tag.viewProgress.visibility = View.INVISIBLE
    }

    override fun getItem(position: Int): Any? {
        // Returns 0 for every position; callers read row data through the Tag instead.
        return 0
    }

    override fun getView(position: Int, v: View?, parent: ViewGroup): View? {
        val c = getAdjustedCursor(position)
        // When getAdjustedCursor has no cursor for this position, no view is produced for the row.
        if (c == null)
            return null
        val v_ = v ?: newView(context, c, parent)
        bindView(v_, context, c)
        return v_
    }

    fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
        val view: View
        val viewTag: Tag
        val viewTime: TextView
        val viewStatus: TextView
        val viewProgress: View
        view = inflater.inflate(R.layout.listitem_captureset, null)
        viewTime = view.findViewById<TextView>(R.id.time)!!
        viewStatus = view.findViewById<TextView>(R.id.status)!!
        viewProgress = view.findViewById(R.id.progressBar)!!
        viewTag = SetListAdapter.Tag(viewTime, viewStatus, viewProgress)
        view.tag = viewTag
        return view
    }

    init {
        this.inflater = LayoutInflater.from(context)
        this.sdf = SimpleDateFormat("MM-dd HH:mm:ss")
    }

}
