/*
 * Provides byte-level readers for the HTTP parser: whole-stream reads, single lines that keep
 * their LF terminator, and header blocks that end at a CRLF-only line. readUntilHeaderEnd builds
 * on readLine. Both return null only when no byte at all could be read.
 */
package capt

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

@Throws(IOException::class)
fun readAll(input:InputStream):ByteArray{
    val buf=ByteArray(8192)
    val baos = ByteArrayOutputStream()
    while(true){
        val read:Int = input.read(buf)
        if (read < 0){
            return baos.toByteArray()
        }
        baos.write(buf,0,read)
    }
}

@Throws(IOException::class)
fun readLine(input:InputStream):ByteArray? {
    var baos = ByteArrayOutputStream()
    while(true){
        val b = input.read()
        if (b == -1) {
            break
        }
        baos.write(b)
        if (b == 10) {
            break
        }
    }
    if (baos.size() == 0){
        return null
    }
    return baos.toByteArray()
}

@Throws(IOException::class)
fun readUntilHeaderEnd(input: InputStream):ByteArray? {
    val baos = ByteArrayOutputStream()
    while (true) {
        val line = readLine(input)
        if (line == null) {
            break
        }
        baos.write(line)
        // Only a line that is exactly CR LF ends the block, so a bare LF line does not. The blank
        // line is included in the result.
        if (line.size == 2 && line[0] == 0x0d.toByte() && line[1] == 0x0a.toByte()) {
            break
        }

    }
    if (baos.size() == 0){
        return null
    }
    return baos.toByteArray()
}
