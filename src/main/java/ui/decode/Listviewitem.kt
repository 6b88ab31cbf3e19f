/*
 * Turns each V1HeaderState into rows of ListViewItem and renders bytes as hex-dump text.
 * BuildListViewItem walks headers in order and, by viewType, emits rows that carry a running file
 * offset; isParent is true only on each header's first row.
 */
package ui.decode

private val table = arrayOf(
    '0', '1', '2', '3', '4', '5', '6', '7',
    '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
)

fun BuildListViewItem(headers: ArrayList<V1HeaderState>): ArrayList<ListViewItem> {
    val res = ArrayList<ListViewItem>()
    for(state in headers) {
        // View types without a branch here add no rows.
        when(state.viewType) {
            ViewType.PRETTY -> {
                var offset = state.header.prettyOffset
                var first = true
                for (blk in state.header.prettyBlocks) {
                    res.add(ListViewItem(state.header.server2app, offset, blk, first, state.header.prettyLabel, state.viewType, state))
                    // Blocks sit end to end, so prettyOffset 100 with blocks 40 and 60 gives rows
                    // at 100 and 140.
                    offset += blk
                    first = false
                }
            }
            ViewType.文本 -> {
                var offset = state.header.rawFileOffset
                var first = true
                for (blk in state.header.textBlocks) {
                    res.add(ListViewItem(state.header.server2app, offset, blk, first, state.header.prettyLabel, state.viewType, state))
                    offset += blk
                    first = false
                }
            }
            ViewType.十六进制 -> {
                var offset = state.header.rawFileOffset
                var sz_left = state.header.rawDataSize
                var first = true
                // split the raw data into items of at most 1024 bytes
                while(sz_left > 0) {
                    // For example, 2500 bytes gives rows of 1024, 1024 and 452 bytes at offsets
                    // +0, +1024 and +2048, and a size of zero adds no row.
                    val sz_blk = if(sz_left > 1024) 1024 else sz_left
                    res.add(ListViewItem(state.header.server2app, offset, sz_blk, first, state.header.prettyLabel, state.viewType, state))
                    offset += sz_blk
                    sz_left -= sz_blk
                    first = false
                }
            }
            ViewType.IMAGE -> {
                // One row always covers the whole raw data.
                res.add(ListViewItem(state.header.server2app, state.header.rawFileOffset, state.header.rawDataSize, true, state.header.prettyLabel, state.viewType, state))
            }
            else -> {}
        }
    }
    return res
}

fun HexDump(data: ByteArray) : String {
    val sb = StringBuilder()
    // An empty array gives an empty range, so the result is an empty string.
    for (row in 0 .. (data.size - 1) step 16) {
        // one line: 16 hex bytes (extra gap after 8), then the ASCII column, then '\n'
        val line = CharArray(68)
        line.fill(' ')
        line[line.size - 1] = '\n'
        for (col in 0..15) {
            // A short last row keeps spaces in its unused cells, so the line stays 68 characters.
            if(col + row >= data.size) break
            // Masking maps signed bytes to 0..255, so -1 becomes 255 and prints as "ff".
            val value: Int = (data[col + row].toInt()) and 0xFF
            val idx = col * 3 + if(col < 8) 0 else 1
            line[idx] = table[value.ushr(4)]
            line[idx + 1] = table[value.and(0xF)]
            // Bytes below 0x20 or from 0x80 up show as '.'.
            line[50 + col + if(col < 8) 0 else 1] = if(value < 0x20 || value >= 0x80) '.' else value.toChar()
        }
        sb.append(line)
    }
    return sb.toString()
}

/**
 * One row of the decoded view: a block of the decoded file, at offset, of size bytes.
 */
class ListViewItem(val server2App: Boolean, offset: Int, val size: Int, val isParent: Boolean, val prettyLabel: String,
                   val viewType: ViewType, val v1HeaderState: V1HeaderState) {
    val fileOffset: Long = offset.toLong()
}
