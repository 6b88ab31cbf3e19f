/*
 * Lets the user pick a folder and type a file name, then returns the full path to the calling
 * activity. onCreate chooses the starting folder, onCreateView binds the views, and onViewCreated
 * wires the listeners. onResume asks for storage permission if needed, then loads the folder.
 * loadFolder sets currentDir and starts a background listing, showing a spinner until the result
 * arrives. Each new list or name edit goes through updateView or updateFileNameView, which enable
 * or disable the save button.
 */
package ui.folder

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import app.galvonix.sslcapture.R

import java.io.File

import kotlin.properties.Delegates

class FolderChooserFragment : Fragment() {

    /**
     * The folder being shown; loadFolder replaces it, and its listing callback compares against it
     * to drop stale results.
     */
    var currentDir: File by Delegates.notNull()

    /**
     * True while a listing is running; updateView uses it to show the progress bar instead of the
     * list.
     */
    var loading: Boolean = false

    /**
     * These are assigned in onCreate or onCreateView; reading one earlier throws
     * IllegalStateException.
     */
    private var adapter: FolderAdapter by Delegates.notNull()
    private var viewList: ListView by Delegates.notNull()
    private var viewProgress: View by Delegates.notNull()
    private var viewUp: View by Delegates.notNull()
    private var viewDirName: TextView by Delegates.notNull()
    private var viewFileName: EditText by Delegates.notNull()
    private var viewSave: TextView by Delegates.notNull()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = FolderAdapter(activity!!)

        // Candidates in priority order: last saved folder, Downloads, storage root, app files dir,
        // then "/".
        val candidateDirs = arrayOf<File?>(
                // 前回保存場所
                activity!!.getSharedPreferences("PREF", Context.MODE_PRIVATE)
                        .getString("lastSaveDir", null)?.let { File(it) },
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                Environment.getExternalStorageDirectory(),
                activity!!.filesDir,
                File("/"))
        // Picks the first existing directory, so a deleted last-save folder falls back to
        // Downloads; if none qualify, first() throws.
        currentDir = candidateDirs
                .filter { it != null && it.isDirectory && it.exists() }.first()!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The views must be bound here because onViewCreated and onResume read these fields.
        val view = inflater.inflate(R.layout.frag_folder_chooser, null)
        viewProgress = view.findViewById(R.id.progressBar)!!
        viewList = view.findViewById(R.id.list)!!
        viewList.adapter = adapter
        viewList.emptyView = view.findViewById(R.id.empty)
        viewUp = view.findViewById(R.id.up)!!
        viewDirName = view.findViewById(R.id.dirName)!!
        viewFileName = view.findViewById(R.id.fileName)!!
        viewSave = view.findViewById(R.id.save)!!
        return view
    }

    companion object {
        /**
         * The result callback matches on this code and passes any other request to the superclass.
         */
        private val REQ_PERMISSION_WRITE_STORAGE = 201
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQ_PERMISSION_WRITE_STORAGE) {
            // An empty result array (request cancelled) counts as a denial, and the activity is
            // closed.
            if (grantResults.size == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // 許可されなかった場合終了
                activity?.let {
                    Toast.makeText(it, "Grant STORAGE permission to save",
                            Toast.LENGTH_LONG).show()
                    it.finish()
                }
            } else {
                loadFolder(currentDir)
                updateView()
            }
            return
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, and currentDir is reloaded each time, so the list also
        // refreshes after returning to the screen.
        if (ContextCompat.checkSelfPermission(activity!!,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQ_PERMISSION_WRITE_STORAGE)
        } else {
            loadFolder(currentDir)
            updateView()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewList.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // Rows must carry a Tag; rows whose file is null are ignored.
                val tag = view.tag as ui.folder.Tag
                val file = tag.file
                if (file != null) {
                    if (file.isDirectory) {
                        loadFolder(file)
                    } else {
                        // Picking an existing file copies its name, so saving then overwrites it.
                        viewFileName.setText(file.name)
                        updateFileNameView()
                    }
                }
            }
        })

        // Each edit re-evaluates whether the name can be saved.
        viewFileName.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateFileNameView()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable) {
            }
        })

        viewUp.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // At the root parentFile is null, so the click does nothing.
                currentDir.parentFile?.let { loadFolder(it) }
            }
        })

        viewSave.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // 最後に操作したフォルダを記憶
                activity?.getSharedPreferences("PREF", Context.MODE_PRIVATE)
                        ?.edit()
                        ?.putString("lastSaveDir", currentDir.absolutePath)
                        ?.commit()

                // 呼び出し元へ返す
                val returnIntent = Intent()
                // The name is resolved against currentDir and returned as an absolute path under
                // "fileName".
                returnIntent.putExtra("fileName", File(currentDir, viewFileName.text.toString()).absolutePath)
                activity?.setResult(Activity.RESULT_OK, returnIntent)
                activity?.finish()
            }
        })
    }

    private fun updateView() {
        // A null parent means the root, where the up button is disabled.
        if (currentDir.parentFile == null) {
            viewDirName.text = "/"
            viewUp.isEnabled = false
        } else {
            viewDirName.text = currentDir.absolutePath
            viewUp.isEnabled = true
        }

        updateFileNameView()

        if (loading) {
            viewProgress.visibility = View.VISIBLE
            viewList.visibility = View.INVISIBLE
        } else {
            viewProgress.visibility = View.GONE
            viewList.visibility = View.VISIBLE
        }
    }

    /**
     * Empty names disable saving. An existing file enables it and labels it "Overwrite". An
     * existing directory disables it. A new name enables it. For example, typing an existing
     * folder's name into the field turns saving off.
     */
    fun updateFileNameView() {
        val fileName = viewFileName.text.toString()
        if (fileName == "") {
            viewSave.isEnabled = false
            viewSave.text = "保存"
        } else {
            val file = File(currentDir, fileName)
            if(file.exists()) {
                if(file.isFile) {
                    viewSave.text = "Overwrite"
                    viewSave.isEnabled = true
                } else {
                    viewSave.text = "保存"
                    viewSave.isEnabled = false
                }
            } else {
                viewSave.text = "保存"
                viewSave.isEnabled = true
            }
        }
    }

    private fun loadFolder(dir: File) {
        // currentDir is set before the task starts, so the stale check in onPostExecute compares
        // against the newest request.
        currentDir = dir
        val task: FolderLoadTask = object : FolderLoadTask(dir) {
            override fun onPostExecute(files: Array<File>?) {
                // If the user opens folder A and then B before A finishes, A's result arrives with
                // dir A != currentDir B and is discarded.
                if (dir != currentDir) {
                    // 後から変更されてるので、処理を無視
                    return
                }

                loading = false
                adapter.setData(files)
                updateView()
            }
        }

        // loading is set before updateView, so the spinner shows at once.
        loading = true
        task.execute()
        updateView()
    }
}
