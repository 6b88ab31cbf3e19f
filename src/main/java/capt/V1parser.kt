/*
 * Reads a record header made of a flags word, a 32-byte content type, raw size, offset and block
 * count, a 32-byte pretty type, and pretty size, offset and block count, with all integers
 * little-endian. It then seeks to each block-size table, so the file pointer ends after the last
 * table read, not after the header.
 */
package capt

import java.io.RandomAccessFile

/**
 * Byte 0 is the lowest: 01 02 00 00 gives 513. Masking with 0xff stops negative bytes from
 * sign-extending.
 */
fun RandomAccessFile.readIntLittle(): Int {
    val bs = ByteArray(4)
    this.readFully(bs)
    return (bs[3].toInt() and 0xff shl 24) or
        (bs[2].toInt() and 0xff shl 16) or
        (bs[1].toInt() and 0xff shl 8) or
        (bs[0].toInt() and 0xff)
}

fun RandomAccessFile.readString(i: Int): String {
    val bs = ByteArray(i)
    this.readFully(bs)
    // Strips NUL characters from both ends, so a zero-padded field yields just its text.
    return bs.decodeToString().trim('\u0000')
}

fun readV1Header(file: RandomAccessFile): V1Header {
    val flags = file.readIntLittle()
    val server2app = flags and 0x80000000.toInt() != 0
    val hasPretty = flags and 0x40000000 != 0
    val contentType = file.readString(32).trimEnd()
    val rawSize = file.readIntLittle()
    val rawOffset = file.readIntLittle()
    val rawSplitSize = file.readIntLittle()
    val prettyType = file.readString(32).trimEnd()
    val prettySize = file.readIntLittle()
    val prettyOffset = file.readIntLittle()
    val prettySplitSize = file.readIntLittle()

    // The block table follows the data and its padding to a multiple of 4. Offsets are multiples
    // of 4, so rounding the size up and adding the offset finds it: size 10 at offset 40 seeks
    // to 52.
    file.seek(((rawSize + 3 and 3.inv()) + rawOffset).toLong())
    val rawSplitSizes = IntArray(rawSplitSize)
    for (i in 0 until rawSplitSize) {
        rawSplitSizes[i] = file.readIntLittle()
    }

    val prettySplitSizes: IntArray
    // Without the pretty flag no table is read and an empty array is used.
    if (hasPretty) {
        file.seek(((prettySize + 3 and 3.inv()) + prettyOffset).toLong())
        prettySplitSizes = IntArray(prettySplitSize)
        for (i in 0 until prettySplitSize) {
            prettySplitSizes[i] = file.readIntLittle()
        }
    } else {
        prettySplitSizes = IntArray(0)
    }

    return V1Header(
        server2app,
        hasPretty, contentType, rawSize, rawOffset, rawSplitSizes,
        prettyType, prettySize, prettyOffset, prettySplitSizes
    )
}
