package capt

import java.io.RandomAccessFile

fun RandomAccessFile.readIntLittle(): Int {
    val bs = ByteArray(4)
    this.readFully(bs)
    // Little-endian: bytes 01 02 00 00 give 0x0201 = 513.
    return (bs[3].toInt() and 0xff shl 24) or
        (bs[2].toInt() and 0xff shl 16) or
        (bs[1].toInt() and 0xff shl 8) or
        (bs[0].toInt() and 0xff)
}

fun RandomAccessFile.readString(i: Int): String {
    val bs = ByteArray(i)
    this.readFully(bs)
    // Fixed-width fields are padded with NUL bytes, which are removed here.
    return bs.decodeToString().trim('\u0000')
}

/**
 * Fields are read in this fixed order. readFully throws EOFException if the file ends early.
 */
fun readV1Header(file: RandomAccessFile): V1Header {
    val flags = file.readIntLittle()
    val isRequest = flags and 0x80000000.toInt() != 0
    val hasPretty = flags and 0x40000000 != 0
    val contentType = file.readString(32).trimEnd()
    val rawOffset = file.readIntLittle()
    val rawSize = file.readIntLittle()
    val rawSplitSize = file.readIntLittle()
    val prettyType = file.readString(32).trimEnd()
    val prettyOffset = file.readIntLittle()
    val prettySize = file.readIntLittle()
    val prettySplitSize = file.readIntLittle()

    // Rounds the offset up to a multiple of 4, then adds the size; offset 37 with size 10 seeks to
    // 50.
    file.seek(((rawOffset + 3 and 3.inv()) + rawSize).toLong())
    val rawSplitSizes = IntArray(rawSplitSize)
    for (i in 0 until rawSplitSize) {
        rawSplitSizes[i] = file.readIntLittle()
    }

    val prettySplitSizes: IntArray
    if (hasPretty) {
        file.seek(((prettyOffset + 3 and 3.inv()) + prettySize).toLong())
        prettySplitSizes = IntArray(prettySplitSize)
        for (i in 0 until prettySplitSize) {
            prettySplitSizes[i] = file.readIntLittle()
        }
    } else {
        prettySplitSizes = IntArray(0)
    }

    return V1Header(
        isRequest,
        hasPretty, contentType, rawOffset, rawSize, rawSplitSizes,
        prettyType, prettyOffset, prettySize, prettySplitSizes
    )
}
