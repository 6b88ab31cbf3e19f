package capt

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/**
 * Reads the records that CaptWriter writes. A record cut short at the end of the file (a capture
 * still being written) is left out.
 */
class CaptReader(private val file: File) {

    fun readHeaders(): ArrayList<CaptHeader> {
        if (!file.exists()) return ArrayList()
        return RandomAccessFile(file, "r").use { readCaptHeaders(it) }
    }

    /**
     * Null when the payload can't be read any more.
     */
    fun readBody(header: CaptHeader): ByteArray? {
        return try {
            RandomAccessFile(file, "r").use {
                val buf = ByteArray(header.bodySize)
                it.seek(header.bodyOffset)
                it.readFully(buf)
                buf
            }
        } catch (e: IOException) {
            null
        }
    }
}

fun readCaptHeaders(file: RandomAccessFile): ArrayList<CaptHeader> {
    val headers = ArrayList<CaptHeader>()
    val length = file.length()
    val header = ByteArray(16)
    var pos = 0L
    while (pos + 16 <= length) {
        file.seek(pos)
        file.readFully(header)
        var time = 0L
        for (i in 7 downTo 0) {
            time = (time shl 8) or (header[i].toLong() and 0xff)
        }
        val size = (header[15].toInt() and 0xff shl 24) or (header[14].toInt() and 0xff shl 16) or
                (header[13].toInt() and 0xff shl 8) or (header[12].toInt() and 0xff)
        if (size < 0 || pos + 16 + size > length) break
        headers.add(CaptHeader(time, header[8], pos + 16, size))
        pos += 16 + size
    }
    return headers
}
