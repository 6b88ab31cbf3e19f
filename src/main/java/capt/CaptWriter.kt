/*
 * Appends captured traffic to a file as records. Each record is a 16-byte little-endian header (an
 * 8-byte millisecond timestamp, a direction byte, three zero bytes and a 4-byte payload length)
 * followed by the payload bytes. Both write methods share one header buffer and the error flag
 * under a single lock, so records from different threads never interleave. A failure to open or
 * write sets the error flag, and later writes are then dropped without notice. close sets the flag
 * too, so nothing is written after closing.
 */
package capt

import java.io.File
import java.io.FileOutputStream
import kotlin.properties.Delegates

class CaptWriter(private val file: File) {
    /**
     * Held around every use of header, fout and err, so each header and its payload land in the
     * file back to back.
     */
    private val lock = Any()

    var fout by Delegates.notNull<FileOutputStream>()
    /**
     * Reused for every record, so it may only be filled while lock is held.
     */
    private val header = ByteArray(16)
    /**
     * Never reset once true: every later write returns before touching the file.
     */
    private var err = false

    init {
        try {
            fout = FileOutputStream(file)
        } catch (e: Exception) {
            err = true
        }
    }

    fun close() {
        synchronized(lock) {
            try {
                fout.close()
            } catch (e: Exception) {
            }
            err = true
        }
    }

    fun writeApp2Server(data: ByteArray, offset: Int, len: Int) {
        synchronized(lock) {
            if (err) return

            val nowMillis = System.currentTimeMillis()
            try {
                // The timestamp is split low byte first, eight bits per step, across bytes 0 to 7.
                header[0] = nowMillis.toByte()
                header[1] = (nowMillis ushr 8).toByte()
                header[2] = (nowMillis ushr 16).toByte()
                header[3] = (nowMillis ushr 24).toByte()
                header[4] = (nowMillis ushr 32).toByte()
                header[5] = (nowMillis ushr 40).toByte()
                header[6] = (nowMillis ushr 48).toByte()
                header[7] = (nowMillis ushr 56).toByte()
                header[8] = DIRECTION_APP2SERVER
                header[9] = 0
                header[10] = 0
                header[11] = 0
                // For example, len 300 (0x12C) gives header[12]=0x2C, header[13]=0x01 and 0 in
                // bytes 14 and 15.
                header[12] = len.toByte()
                header[13] = (len ushr 8).toByte()
                header[14] = (len ushr 16).toByte()
                header[15] = (len ushr 24).toByte()
                fout.write(header)
                // If this payload write fails after the header was written, the flag stops any
                // further records.
                fout.write(data, offset, len)
            } catch (e: Exception) {
                err = true
            }
        }
    }

    fun writeServer2App(data: ByteArray, offset: Int, len: Int) {
        synchronized(lock) {
            if (err) return

            val nowMillis = System.currentTimeMillis()
            try {
                header[0] = nowMillis.toByte()
                header[1] = (nowMillis ushr 8).toByte()
                header[2] = (nowMillis ushr 16).toByte()
                header[3] = (nowMillis ushr 24).toByte()
                header[4] = (nowMillis ushr 32).toByte()
                header[5] = (nowMillis ushr 40).toByte()
                header[6] = (nowMillis ushr 48).toByte()
                header[7] = (nowMillis ushr 56).toByte()
                header[8] = DIRECTION_SERVER2APP
                header[9] = 0
                header[10] = 0
                header[11] = 0
                header[12] = len.toByte()
                header[13] = (len ushr 8).toByte()
                header[14] = (len ushr 16).toByte()
                header[15] = (len ushr 24).toByte()
                fout.write(header)
                fout.write(data, offset, len)
            } catch (e: Exception) {
                err = true
            }
        }
    }

}
