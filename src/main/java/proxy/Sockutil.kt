/*
 * Blocking read helpers: readLine collects bytes one at a time up to and including a newline, and
 * fill loops until exactly len bytes are in buf; both throw IOException if the stream ends early.
 */
package proxy

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

fun InputStream.readLine(): ByteArray {
    val bo = ByteArrayOutputStream()
    while (true) {
        val c: Int = this.read()
        if (c == -1) {
            throw IOException("EOF")
        }
        bo.write(c)
        // Only '\n' ends a line, so a preceding '\r' stays in the returned bytes.
        if (c == '\n'.toInt()) {
            return bo.toByteArray()
        }
    }
}


fun InputStream.fill(buf: ByteArray, len: Int) {
    if (len > buf.size) {
        throw IllegalArgumentException("buf too short")
    }

    var cur = 0
    while (cur < len) {
        // A single read may return fewer bytes than requested, so cur advances by sz on each pass
        // until len is reached.
        val sz: Int = this.read(buf, cur, len - cur)
        if (sz < 0) {
            throw IOException("EOF")
        }
        cur += sz
    }
}
