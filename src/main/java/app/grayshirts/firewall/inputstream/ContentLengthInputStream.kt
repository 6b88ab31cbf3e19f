package app.grayshirts.firewall.inputstream

import java.io.EOFException
import java.io.InputStream

/**
 * Reads exactly length bytes of the underlying stream, then ends.
 */
class ContentLengthInputStream(private val input: InputStream, length: Int) : InputStream() {
    private var left = length

    override fun read(): Int {
        val b = ByteArray(1)
        return if (read(b, 0, 1) == -1) -1 else b[0].toInt() and 0xff
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (left <= 0) return -1
        val n = input.read(b, off, minOf(len, left))
        if (n < 0) throw EOFException("body cut short: $left bytes missing")
        left -= n
        return n
    }
}
