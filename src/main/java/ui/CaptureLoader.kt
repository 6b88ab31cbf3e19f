/*
 * Background task that reads all capture headers from the file at the path in params[0]; callers
 * override onPostExecute to receive the list.
 */
package ui

import android.os.AsyncTask

import capt.CaptHeader
import capt.CaptReader

import java.io.File

internal open class CaptureLoader() : AsyncTask<String, Void, ArrayList<CaptHeader>>() {
    override fun doInBackground(vararg params: String): ArrayList<CaptHeader> {
        val rd = CaptReader(File(params[0]))

        return rd.readHeaders()
    }
}
