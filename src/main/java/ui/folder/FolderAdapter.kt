/*
 * Shows an array of files as list rows, each with a folder or file icon and the file name. setData
 * swaps the array and refreshes the list. getView reuses a recycled row when one is given and only
 * inflates a new one otherwise, and bindView fills the row through the Tag holder stored on it.
 */
package ui.folder

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import app.galvonix.sslcapture.R
import java.io.File

class FolderAdapter(private val context: Context) : BaseAdapter() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * A null array shows as an empty list, because getCount returns 0.
     */
    private var files: Array<File>? = null

    override fun getCount(): Int {
        return files?.size ?: 0
    }

    override fun getItem(i: Int): Any? {
        return files?.get(i)
    }

    override fun getItemId(i: Int): Long {
        // Every row reports the same id, so ids can't tell rows apart.
        return 0
    }

    override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
        val v = view ?: newView(viewGroup)
        bindView(v, i)
        return v
    }

    fun newView(viewGroup: ViewGroup): View {
        val v = inflater.inflate(R.layout.listitem_file, viewGroup, false)
        // The found child views are stored on the row, so later binds skip findViewById.
        v.tag = Tag(
                v.findViewById<ImageView>(R.id.image)!!,
                v.findViewById<TextView>(R.id.name)!!)
        return v
    }

    fun bindView(view: View, i: Int) {
        val holder = view.tag as Tag
        val file = files?.get(i)
        // A null array entry clears the row, because a recycled view may still show an earlier
        // file.
        if (file == null) {
            holder.viewImage.setImageDrawable(null)
            holder.viewName.text = ""
        } else {
            if (file.isDirectory) {
                holder.viewImage.setImageResource(R.drawable.ic_folder)
            } else {
                holder.viewImage.setImageResource(R.drawable.ic_file)
            }
            holder.viewName.text = file.name
        }
        // Keeps the bound file on the holder, so code holding the row can get its file.
        holder.file = files?.get(i)
    }

    fun setData(f: Array<File>?) {
        files = f
        notifyDataSetChanged()
    }
}
