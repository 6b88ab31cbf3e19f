package app.grayshirts.firewall.inputstream

import java.io.EOFException
import java.io.IOException
import java.io.InputStream

/**
 * Reads the data of an HTTP chunked body. It ends after the last (zero-size) chunk's line, so the
 * trailer and its closing empty line stay in the underlying stream.
 */
class ChunkedInputStream(private val input: InputStream) : InputStream() {
    private var left = 0
    private var eof = false

    override fun read(): Int {
        val b = ByteArray(1)
        return if (read(b, 0, 1) == -1) -1 else b[0].toInt() and 0xff
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (eof) return -1
        if (left == 0) {
            left = readChunkSize()
            if (left == 0) {
                eof = true
                return -1
            }
        }
        val n = input.read(b, off, minOf(len, left))
        if (n < 0) throw EOFException("chunk cut short")
        left -= n
        if (left == 0) {
            // each chunk's data ends with CRLF
            readLine()
        }
        return n
    }

    private fun readChunkSize(): Int {
        val line = readLine().substringBefore(';').trim()
        try {
            return Integer.parseInt(line, 16)
        } catch (e: NumberFormatException) {
            throw IOException("bad chunk size: $line")
        }
    }

    private fun readLine(): String {
        val sb = StringBuilder()
        while (true) {
            val c = input.read()
            if (c == -1) throw EOFException("chunk header cut short")
            if (c == '\n'.code) return sb.toString().removeSuffix("\r")
            sb.append(c.toChar())
        }
    }
}
