/*
 * Copies the body of each record in a capture file, in header order, into one output file,
 * optionally keeping only the records of one direction.
 */
package capt

import java.io.File
import java.io.FileOutputStream

fun writeUpstreamTo(from: String, to: String) =  writeTo(from,to, DIRECTION_APP2SERVER)
fun writeDownstreamTo(from: String, to: String) =  writeTo(from, to, DIRECTION_SERVER2APP)

fun writeBothStreamsTo(from:String, to: String) = writeTo(from, to)

fun writeTo(from:String, to: String, b : Byte = -1) {
    FileOutputStream(File(to)).use { o ->
        val reader = CaptReader(File(from))
        reader.readHeaders().forEach{
            // The default -1 turns the direction filter off.
            if (b!=(-1).toByte() && it.dir!=b) return@forEach
            val bytes = reader.readBody(it)
            o.write(bytes)
        }
    }
}
