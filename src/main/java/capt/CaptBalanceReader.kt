package capt

import java.io.InputStream
import java.io.RandomAccessFile

/**
 * Splits a capture file into one stream per direction, and tells which direction holds the
 * earliest record that its parser has not consumed yet, so that requests and responses are
 * decoded in the order they were captured.
 */
class CaptBalanceReader(file: RandomAccessFile) {
    private val headers = readCaptHeaders(file)
    val a2s = DirectionStream(file, headers.filter { it.dir == DIRECTION_APP2SERVER })
    val s2a = DirectionStream(file, headers.filter { it.dir == DIRECTION_SERVER2APP })

    /**
     * Direction of the earliest unconsumed record, -1 when both directions are consumed.
     */
    val nextDir: Byte
        get() {
            val a = a2s.nextRecordOffset()
            val s = s2a.nextRecordOffset()
            return when {
                a == null && s == null -> -1
                s == null || (a != null && a < s) -> DIRECTION_APP2SERVER
                else -> DIRECTION_SERVER2APP
            }
        }

    class DirectionStream(private val file: RandomAccessFile, private val records: List<CaptHeader>) : InputStream() {
        /**
         * The buffer that reads this stream: bytes it holds are not consumed yet.
         */
        var countBufferedInputStream: CountBufferedInputStream? = null
        private var index = 0
        private var posInRecord = 0
        private var delivered = 0L

        override fun read(): Int {
            val b = ByteArray(1)
            return if (read(b, 0, 1) == -1) -1 else b[0].toInt() and 0xff
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            while (index < records.size && posInRecord >= records[index].bodySize) {
                index++
                posInRecord = 0
            }
            if (index >= records.size) return -1
            if (len == 0) return 0
            val record = records[index]
            val n = minOf(len, record.bodySize - posInRecord)
            file.seek(record.bodyOffset + posInRecord)
            file.readFully(b, off, n)
            posInRecord += n
            delivered += n
            return n
        }

        fun nextRecordOffset(): Long? {
            var consumed = delivered - (countBufferedInputStream?.getCount() ?: 0)
            for (record in records) {
                if (consumed < record.bodySize) return record.bodyOffset
                consumed -= record.bodySize
            }
            return null
        }
    }
}
