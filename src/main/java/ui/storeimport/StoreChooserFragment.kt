/*
 * Lets the user browse directories and pick a store file, starting from the last used store
 * directory or the public Downloads folder. Folder contents load asynchronously through
 * FolderLoadTask into FolderAdapter, and currentDir plus the loading flag decide what updateView
 * shows. Clicking a directory reloads the list, while clicking a file opens StoreLoadActivity for
 * a result. On success, the file's parent directory is saved as lastStoreDir and the host activity
 * finishes. onCreate must set currentDir and the adapter, and onCreateView must set the views,
 * before the first load in onActivityCreated.
 */
package ui.storeimport

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import app.galvonix.sslcapture.R
import java.io.File
import kotlin.properties.Delegates
import ui.folder.FolderAdapter
import ui.folder.FolderLoadTask
import ui.folder.Tag

/**
 * Fragment for choosing a store file
 */
class StoreChooserFragment : Fragment() {

    // UI
    private var viewProgress: View by Delegates.notNull()
    /**
     * These notNull delegates throw if they are read before onCreateView assigns them.
     */
    private var viewList: ListView by Delegates.notNull()
    private var viewUp : View by Delegates.notNull()
    private var viewDirName: TextView by Delegates.notNull()
    /**
     * Created in onCreate, before onCreateView attaches it to the list.
     */
    private var adapter: FolderAdapter by Delegates.notNull()

    // Internal loading state
    private var loading = false

    // Current loaded directory
    var currentDir: File by Delegates.notNull()

    /**
     * Initiate async loading of folder
     */
    private fun loadFolder(dir: File) {
        currentDir = dir
        val task = object : FolderLoadTask(dir) {
            // The callback captures dir, so results from a folder the user has already left are
            // dropped. For example, if the user opens A and then B quickly, A's files never
            // replace B's list.
            override fun onPostExecute(files: Array<File>?) {
                // Ensure that only the current directory is used
                if (dir != currentDir) return
                setLoading(false)
                adapter.setData(files)
                updateView()
            }
        }
        // The flag is set before execute, so the updateView call below shows the progress bar. The
        // callback clears it again.
        loading = true
        task.execute()
        updateView()
    }

    /**
     * Redraw UI
     */
    private fun updateView() {
        // A root directory has no parent, so "/" is shown and the up button is disabled.
        if (currentDir.parentFile == null) {
            viewDirName.text = "/"
            viewUp.isEnabled = false
        } else {
            viewDirName.text = currentDir.absolutePath
            viewUp.isEnabled = true
        }
        if (loading) {
            viewProgress.visibility = View.VISIBLE
            // INVISIBLE keeps the list's layout space while loading, whereas the progress bar is
            // GONE once loading ends.
            viewList.visibility = View.INVISIBLE
        } else {
            viewProgress.visibility = View.GONE
            viewList.visibility = View.VISIBLE
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onCreate set currentDir and after onCreateView created the views that
        // updateView needs.
        loadFolder(currentDir)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other result code goes to super and the chooser stays open.
        if (resultCode == Activity.RESULT_OK) {
            val activity = activity ?: return
            // When no path is returned, nothing is saved, but the activity still finishes.
            val path = StoreLoadActivity.getFilePathFromResult(data)
            if (path != null) {
                val f = File(path)
                Log.i("pkcs12","set lastStoreDir=${f.parent}")
                // commit writes synchronously, so the value is stored before finish below.
                activity.getSharedPreferences("PREF",Context.MODE_PRIVATE)?.
                        edit()?.
                        putString("lastStoreDir",f.parent)?.
                        commit()
            }
            activity.finish()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }


    /**
     * Init adapter and starting folder
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = FolderAdapter(activity!!)
        // This is the same "PREF" file that AppHistory uses. The value is null until a file has
        // been loaded once.
        val lastStoreDir = activity!!.getSharedPreferences("PREF",Context.MODE_PRIVATE).getString("lastStoreDir",null)
        // If we previously used a file then start there
        if(lastStoreDir != null){
            currentDir = File(lastStoreDir)
        }else {
            // Use the Download folder as default
            currentDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) ?: File("/")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.frag_certstore_chooser, null)
        this.viewProgress = view.findViewById(R.id.progressBar)!!
        this.viewList = view.findViewById(R.id.list)!!
        viewList.adapter = adapter
        // The empty view replaces the list when the adapter has no items.
        viewList.emptyView = view.findViewById(R.id.empty)
        viewUp = view.findViewById(R.id.up)!!
        viewDirName = view.findViewById(R.id.dirName)!!

        return view
    }

    override fun onResume() {
        super.onResume()
        updateView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewList.setOnItemClickListener { _, clickedView, _, _ ->
            // Open sub directory on click
            val file = (clickedView.tag as Tag).file
            if (file != null) {
                if (file.isDirectory) {
                    loadFolder(file)
                } else {
                    // If a file is clicked then open it for loading
                    activity?: return@setOnItemClickListener
                    val intent = StoreLoadActivity.getStartingIntent(activity!!,file)
                    // The result comes back to onActivityResult above.
                    startActivityForResult(intent,0)
                }
            }
        }

        viewUp.setOnClickListener { // On up button click move to parent if it exists
            val parent = currentDir.parentFile
            if(parent != null) loadFolder(parent)
        }
    }

    /**
     * Does not redraw by itself. The load callback calls updateView right after it.
     */
    fun setLoading(loading: Boolean) {
        this.loading = loading
    }
}
