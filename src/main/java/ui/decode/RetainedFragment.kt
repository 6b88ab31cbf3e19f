/*
 * Runs capture decoding on its own background thread and reports progress to a listener on the
 * thread that created the fragment. startDecoding queues a Task. run takes tasks one at a time,
 * decodes the capture into a temp file, reads V1 headers from it until end of file, then posts
 * either the headers and file or the exception through the handler. Every state change happens
 * inside those posts, and STATE_DESTROY is final: once onDestroy sets it, later posts change
 * nothing and a late file is deleted. The thread starts in onCreate and ends when onDestroy queues
 * a task without decodeArg.
 */
package ui.decode

import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import capt.decodeAs
import capt.readV1Header
import java.io.EOFException
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.LinkedBlockingQueue
import kotlin.properties.Delegates

class RetainedFragment : Fragment(), Runnable {

    enum class State {
        STATE_DECODING, STATE_ERROR, STATE_DECODED, STATE_DESTROY
    }

    data class Task(val decodeArg: DecodeArg?, val heuristic: Boolean)

    /**
     * Unbounded and thread-safe, so startDecoding never blocks, and tasks are handled in the order
     * they were added.
     */
    private val queue = LinkedBlockingQueue<Task>()
    private val thread = Thread(this)
    /**
     * A no-argument Handler is bound to the looper of the constructing thread, so the deliver
     * methods run their bodies there rather than on the decoder thread.
     */
    private val handler = Handler()

    private var state: State = State.STATE_DECODING
    var listener: Listener? = null
        set(value) {
                field = value
                value?.onStateChanged(state)
            }
    var headerStates: ArrayList<ui.decode.V1HeaderState>? = null
    var error: Exception? = null
        private set
    var decodedV1File: File? = null
    /**
     * Assigned in onCreate before the thread starts, so run can read it; reading it before
     * onCreate throws IllegalStateException.
     */
    private var fileDir: File by Delegates.notNull()

    private fun deliverDecodeResult(headers: ArrayList<ui.decode.V1HeaderState>, v1File: File){
        handler.post {
            if(state == State.STATE_DESTROY){
                decodedV1File?.delete()
                decodedV1File = null
                v1File.delete()
            } else {
                state = State.STATE_DECODED
                headerStates = headers
                // At most one decoded file is kept: the previous result's file is removed when a
                // newer one replaces it.
                decodedV1File?.delete()
                decodedV1File = v1File
                listener?.onStateChanged(state)
            }
        }
    }

    private fun deliverDecoding(){
        handler.post {
            // After destroy the state stays STATE_DESTROY, so a later result is removed.
            if (state == State.STATE_DESTROY) return@post
            state = State.STATE_DECODING
            listener?.onStateChanged(state)
        }
    }

    private fun deliverError(e: Exception){
        handler.post {
            if (state == State.STATE_DESTROY) return@post
            state = State.STATE_ERROR
            error = e
            listener?.onStateChanged(state)
        }
    }

    // A task without decodeArg makes the decoder thread return.
    private fun stopDecoderThread(){
        queue.add(Task(null, true))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment, its thread and its queue survive activity recreation instead of being
        // rebuilt.
        retainInstance = true
        fileDir = activity!!.filesDir
        thread.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopDecoderThread()
        // The last decoded file goes whatever the state; a file still being produced is removed
        // later by deliverDecodeResult, which sees STATE_DESTROY.
        decodedV1File?.delete()
        decodedV1File = null
        state = State.STATE_DESTROY
    }

    override fun run(){
        while(true){
            // Blocks until a task arrives, so an idle decoder thread uses no CPU.
            val task = queue.take()
            if(task.decodeArg == null) {
                return
            }
            deliverDecoding()

            var input: RandomAccessFile? = null
            var v1File: File? = null
            try {
                // The decoder writes its output to a fresh file in the app's private files
                // directory; each task gets its own file.
                v1File = File.createTempFile("v1dat", "dat", fileDir)
                decodeAs("HTTP",
                        task.decodeArg.captFile, v1File.absolutePath,
                        task.heuristic)

                input = RandomAccessFile(v1File, "r")
                val headerStates = ArrayList<ui.decode.V1HeaderState>()
                try {
                    // This loop stops only through an exception: EOFException means every header
                    // was read, and any other exception goes to deliverError.
                    while(true) {
                        val header = readV1Header(input)
                        headerStates.add(ui.decode.V1HeaderState(header))
                        System.out.print("header=" + header.toString() + "\n")
                        System.out.flush()
                    }
                } catch(e: EOFException) {
                    deliverDecodeResult(headerStates, v1File)
                }
            } catch(e: Exception) {
                // A failed decode hands no file on, so its temp file is removed here.
                v1File?.delete()
                deliverError(e)
            } finally {
                // Only the reader is closed; a decoded file is handed to the main thread.
                input?.close()
            }
        }
    }

    fun startDecoding(decodeArg: DecodeArg, heuristic: Boolean){
        // A task added while another is decoding waits and runs after it on the same thread.
        queue.add(Task(decodeArg, heuristic))
    }

    interface Listener {
        fun onStateChanged(state: RetainedFragment.State)
    }

    companion object {
        fun newFragment() : RetainedFragment
        {
            return RetainedFragment()
        }
    }
}
