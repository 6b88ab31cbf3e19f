/*
 * Unfolds header lines one logical header per call. A line starting with a space or tab is
 * appended to the pending line after a single space. prev holds a one-line lookahead between
 * calls, and eof latches once the blank line is seen, after which every call returns "". For
 * example, "A: 1\r\n  2\r\nB: 3\r\n\r\n" yields "A: 1 2", then "B: 3", then "".
 */
package capt

import java.io.IOException
import java.io.InputStream

class MimeReader(private val r:InputStream) {
    private var eof = false
    private var prev:String = ""
    @Throws(IOException::class)
    fun readContinuedLine():String {
        if (eof) {
            return ""
        }
        while (true) {
            // 1. Read a (possibly continued) line
            val x = readLine(r)
            if (x == null) {
                break
            }
            if (x.size==0) {
                // No more data
                break
            }
            var line = x.toString(Charsets.UTF_8).removeSuffix("\r\n")
            if (line == "") {
                eof = true
                break
            }
            if (line[0] == ' ' || line[0] == '\t') {
                // 2.1 Continuation line
                prev += " " + line.trimStart().removeSuffix("\r\n")
            } else if (prev == "") {
                // first line
                prev = line
            } else {
                // 2.2 Last line
                val result = prev
                // The line just read starts the next header and is kept for the next call.
                prev = line
                return result
            }
        }
        // At a blank line or end of input, the pending header is flushed, and an empty pending
        // value gives "", which signals the end to callers.
        val last = prev.removeSuffix("\r\n")
        prev = ""
        return last
    }
}
