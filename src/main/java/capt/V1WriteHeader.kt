package capt

import java.io.RandomAccessFile

class V1WriteHeader {
    /**
     * 92 bytes is seven 4-byte ints plus two 32-byte strings.
     */
    val HEADER_SIZE = 92

    var flag : Int = 0 // offset:0-4
    var contentType : String = ""// offset:4-36
    var rawDataSize = 0 // offset:36-40
    var rawFileOffset = 0 // offset:40-44
    var textBlocks = 0 // offset:44-48

    var prettyLabel = ""// offset:48-80
    var prettySize = 0 // offset:80-84
    var prettyOffset =0 // offset:84-88
    var prettyBlocks =0 // offset:88-92

    /**
     * The calls must stay in offset order, because reordering them changes the file layout.
     */
    fun write(w:RandomAccessFile) {
        writeIntLittle(w, flag)
        writeString(w, contentType, 32)
        writeIntLittle(w, rawDataSize)
        writeIntLittle(w, rawFileOffset)
        writeIntLittle(w, textBlocks)
        writeString(w, prettyLabel, 32)
        writeIntLittle(w, prettySize)
        writeIntLittle(w, prettyOffset)
        writeIntLittle(w, prettyBlocks)
    }
}

/**
 * Writing twins of V1parser's readIntLittle and readString.
 */
fun writeIntLittle(w: RandomAccessFile, i: Int) {
    w.write(byteArrayOf(i.toByte(), (i ushr 8).toByte(), (i ushr 16).toByte(), (i ushr 24).toByte()))
}

/**
 * The UTF-8 bytes of s, cut or NUL-padded to width.
 */
fun writeString(w: RandomAccessFile, s: String, width: Int) {
    w.write(s.toByteArray(Charsets.UTF_8).copyOf(width))
}
