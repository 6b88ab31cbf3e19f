/*
 * Writes one record as a header followed by raw and pretty sections, each followed by zero padding
 * to a 4-byte boundary and a table of 4-byte block sizes. mode enforces the call order: begin,
 * then each section between its Begin and End call, then end; any call out of order throws. pos is
 * the writer's own byte count from 0, and every offset stored in the header comes from it. The
 * header is written unfilled at begin and rewritten by end once flags, offsets and sizes are
 * known.
 */
package capt

import java.io.RandomAccessFile
import kotlin.properties.Delegates

class V1Writer(private val w: RandomAccessFile) {

    private val FLAG_DIR_SERVER2APP = 0x80000000.toInt()
    private val FLAG_DIR_APP2SERVER = 0x0000000
    private val FLAG_HAS_PRETTY = 0x40000000

    /**
     * Start of the current record's header, so end can seek back to it.
     */
    private var headerPos = 0
    private var pos = 0
    private var mode = Mode.MODE_NORMAL
    var header by Delegates.notNull<V1WriteHeader>()
    var rawW by Delegates.notNull<TextSplitWriter>()
    var prettyW by Delegates.notNull<TextSplitWriter>()

    fun begin(server2app: Boolean) {
        if(mode != Mode.MODE_NORMAL) {
            throw RuntimeException("invalid mode $mode")
        }
        mode = Mode.MODE_BEGIN

        rawW = TextSplitWriter(w)
        prettyW = TextSplitWriter(w)
        header = V1WriteHeader()
        headerPos = pos
        if(server2app) {
            header.flag = FLAG_DIR_SERVER2APP
        } else {
            header.flag = FLAG_DIR_APP2SERVER
        }
        header.write(w)
        // Advancing pos past the placeholder header puts the first section's offset after it.
        pos += header.HEADER_SIZE
    }

    fun end() {
        if(mode != Mode.MODE_BEGIN) {
            throw RuntimeException("invalid mode")
        }
        mode = Mode.MODE_NORMAL
        
        // Returning to pos afterwards lets a following begin continue after this record.
        w.seek(headerPos.toLong())
        header.write(w)
        w.seek(pos.toLong())
    }

    /**
     * In MODE_NORMAL or MODE_BEGIN this throws; the two data methods it calls do not check the
     * mode themselves.
     */
    fun write(data: ByteArray) {
        when(mode) {
            Mode.MODE_RAW -> writeRawData(data)
            Mode.MODE_PRETTY -> writePrettyData(data)
            else -> {
                throw RuntimeException("invalid mode")
            }
        }
    }

    fun writePrettyData(data: ByteArray) {
        prettyW.write(data)
        pos += data.size
    }

    fun writePrettyDataBegin(label: String) {
        if(mode != Mode.MODE_BEGIN) {
            throw RuntimeException("invalid mode")
        }
        mode = Mode.MODE_PRETTY
        header.flag = header.flag or FLAG_HAS_PRETTY
        header.prettyLabel = label
        header.prettyOffset = pos
    }

    fun writePrettyDataEnd() {
        if(mode != Mode.MODE_PRETTY) {
            throw RuntimeException("invalid mode")
        }
        mode = Mode.MODE_BEGIN

        prettyW.flush()
        header.prettySize = pos - header.prettyOffset
        header.prettyBlocks = prettyW.splitSize.size

        // Pads so the block table starts where the reader looks for it, at the size rounded up to
        // a multiple of 4: pos 42 gets 2 zero bytes.
        while(pos % 4 != 0) {
            w.write(ByteArray(1))
            pos += 1
        }
        for(ssize in prettyW.splitSize) {
            writeIntLittle(w, ssize)
            pos += 4
        }
    }

    fun writeRawData(data: ByteArray) {
        rawW.write(data)
        pos += data.size
    }
    fun writeRawDataBegin(contentType: String) {
        if(mode != Mode.MODE_BEGIN) {
            throw RuntimeException("invalid mode")
        }
        mode = Mode.MODE_RAW
        header.contentType = contentType
        header.rawFileOffset = pos
    }

    fun writeRawDataEnd() {
        if(mode != Mode.MODE_RAW) {
            throw RuntimeException("invalid mode")
        }
        mode = Mode.MODE_BEGIN

        rawW.flush()
        header.rawDataSize = pos - header.rawFileOffset
        header.textBlocks = rawW.splitSize.size

        // Same padding and block table layout as in writePrettyDataEnd.
        while(pos % 4 != 0) {
            w.write(ByteArray(1))
            pos += 1
        }
        for(ssize in rawW.splitSize) {
            writeIntLittle(w, ssize)
            pos += 4
        }
    }
}
