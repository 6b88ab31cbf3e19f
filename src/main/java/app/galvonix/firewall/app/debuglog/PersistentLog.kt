package app.galvonix.firewall.app.debuglog

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A log that outlives the process: each line goes to logcat and, with a timestamp, to a file in the
 * app's private files.
 */
class PersistentLog private constructor(private val file: File) {

    fun i(msg: String) {
        Log.i(TAG, msg)
        synchronized(lock) {
            try {
                file.appendText(SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date()) + " " + msg + "\n")
            } catch (e: Exception) {
                Log.w(TAG, "cannot write " + file, e)
            }
        }
    }

    companion object {
        private const val TAG = "PersistentLog"
        private val lock = Any()

        fun getInstance(ctx: Context) = PersistentLog(File(ctx.filesDir, "debug.log"))
    }
}
