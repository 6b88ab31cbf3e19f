/*
 * Lists one folder off the main thread and sorts it for the chooser. Callers override
 * onPostExecute to receive the result.
 */
package ui.folder

import android.os.AsyncTask

import java.io.File

open class FolderLoadTask(val loadDir: File) : AsyncTask<File, Void, Array<File>?>() {

    /**
     * The vararg is ignored; loadDir from the constructor is listed. Null means the folder is
     * missing or could not be read.
     */
    override fun doInBackground(vararg dirs: File): Array<File>? {
        if (!loadDir.exists())
            return null

        // すべてのファイルを対象にする
        val files = loadDir.listFiles({ _, _ ->
            true
        })
        if (files == null)
            return null

        // Directories come first, then case-insensitive by name: "b", dir "A", "a.txt" become A,
        // a.txt, b.
        files.sortWith(Comparator { o1, o2 ->
            if (o1.isDirectory && !o2.isDirectory) -1
            else if (!o1.isDirectory && o2.isDirectory) 1
            else o1.name.compareTo(o2.name, ignoreCase = true)
        })
        return files
    }
}
