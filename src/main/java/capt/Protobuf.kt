/*
 * Decodes protobuf wire format without a schema into indented text, one field per line, with
 * nested messages and groups in braces. Lines go first to a module-level buffer, and the top-level
 * loop writes them out after each complete top-level field. A length-delimited field is first
 * tried as an embedded message; if that throws, its lines are rolled back and the bytes are
 * printed as text. The buffer is shared, so one parse must finish before another starts.
 */
package capt

import java.io.ByteArrayInputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger

private var PROTOBUF_DEBUG:Boolean = false

private val pendingOutput = ArrayList<String>()


/**
 * Adapts V1Writer to an OutputStream. Fields finished before an error stay written, and the error
 * adds a parse error line.
 */
fun parseProtobuf(ins:InputStream, v1:V1Writer) {
    try {
        parseProtobuf(ins, 0, -1, object : OutputStream() {
            override fun write(i: Int) {
                v1.write(byteArrayOf(i.toByte()))
            }

            override fun write(b: ByteArray?) {
                if (b == null) return
                v1.write(b)
            }
        })
    } catch (e : Exception) {
        v1.write("\nparse error\n".toByteArray())
    } catch(e: Throwable) {
        v1.write("\nparse error\n".toByteArray())
    }
}

//
// structure:
// tag1:value
// tag2 {
//   tag3:value
//   tag4 {
//     tag5:value
//   }
// }
//
fun parseProtobuf(ins:InputStream, indent:Int, endTag:Int, out:OutputStream) {
    while(true) {
        val tagAndType = readTagAndType(ins)
        if (tagAndType == null) {
            // Running out of input is normal only when endTag is -1; inside a group it means the
            // group never closed.
            if (endTag!=-1) throw InvalidProtobufFormat("no end tag")
            return
        }
        // Key 0x12 (18) gives tag 18 shr 3 = 2 and wire type 18 and 7 = 2.
        val tag = tagAndType.shiftRight(3).toInt() // 1..
        val type = tagAndType.and(7.toBigInteger()) // 0..5
        if (PROTOBUF_DEBUG) System.out.printf("tagAndType=%s tag=%s type=%s\n", tagAndType.toString(), tag.toString(), type.toString())
        // Drops lines left in the buffer by an earlier call that threw before flushing.
        if (indent==0) {
            pendingOutput.clear()
        }
        when(type.toInt()) {
            0 -> {
                printWithIndent(indent, tag.toString()+": "+readVarInt(ins).toString())
            }
            1 -> {
                val value = read64bit(ins)
                val hex: String = String.format("0x%x", value)
                printWithIndent(indent, tag.toString()+": "+hex)
            }
            2 -> {
                // toInt keeps only the low 32 bits, so a huge length can turn negative, which the
                // check below rejects.
                val len = readVarInt(ins).toInt()
                if (len==0) {
                    printWithIndent(indent, tag.toString()+": \"\"")
                } else {
                    // A length longer than the bytes left fails as the loop below would, but
                    // before anything is allocated.
                    if (len < 0 || len > ins.available()) throw InvalidProtobufFormat("string")
                    val buf = ByteArray(len)
                    for(i in 1..len) {
                        val byte = ins.read()
                        if (byte==-1) throw InvalidProtobufFormat("string")
                        buf[i-1] = byte.toByte()
                    }
                    // The buffer size before the attempt, so a failed embedded parse removes
                    // exactly the lines it added, including its opening brace line.
                    val save = pendingOutput.size
                    try {
                        if (PROTOBUF_DEBUG) {
                            System.out.printf(">> try to parse as embedded\n")
                            for (b in buf) {
                                System.out.printf("%02X", b.toInt() and 0xff)
                            }
                            System.out.printf("\n")
                        }
                        printWithIndent(indent, tag.toString() + " {")
                        // This succeeds only if buf holds complete fields; text that happens to
                        // decode that way is shown as a nested block.
                        parseProtobuf(ByteArrayInputStream(buf), indent + 1, -1, out)
                        printWithIndent(indent, "}")
                        if (PROTOBUF_DEBUG) {
                            System.out.printf("<< embedded\n")
                        }
                    } catch (e: Exception) {
                        while (pendingOutput.size > save) {
                            pendingOutput.removeAt(pendingOutput.size - 1)
                        }
                        if (PROTOBUF_DEBUG) {
                            System.out.printf("failed to parse as embedded. e=%s\n", e.toString())
                            System.out.printf("parse as string\n")
                        }
                        printWithIndent(indent, tag.toString() + ": \"" + String(buf) + "\"")
                    }
                }
            }
            3 -> {
                printWithIndent(indent, tag.toString()+" {") // start group
                // Reads from the same stream until the type-4 key with this tag closes the group.
                parseProtobuf(ins, indent+1, tag, out)
                printWithIndent(indent, "}") // end group
            }
            4 -> {
                // At top level endTag is -1, so any end-group there throws.
                if (tag!=endTag) throw InvalidProtobufFormat("group tag doesn't match")
                return
            }
            5 -> {
                val value = read32bit(ins)
                // Bytes 78 56 34 12 give 0x12345678; a negative Int prints as its 32-bit
                // two's-complement hex.
                val hex: String = String.format("0x%x", value)
                printWithIndent(indent, tag.toString()+": "+hex)
            }
            else -> throw InvalidProtobufFormat("unknown type "+type.toInt())
        }
        // Only the top level writes, so nested lines reach out once their whole top-level field
        // has parsed.
        if (indent==0) {
            pendingOutput.forEach{
                out.write(it.toByteArray())
            }
            pendingOutput.clear()
        }
    }
}


/**
 * Adds indent two-space entries, then s and a newline. Indent 0 gives an empty range and no
 * indentation.
 */
fun printWithIndent(indent:Int, s:String) {
    if (PROTOBUF_DEBUG) {
        System.out.printf("%s\n", s)
    }
    for(i in 1..indent) {
        pendingOutput.add("  ")
        if (PROTOBUF_DEBUG) {
            System.out.print("  ")
        }
    }
    if (PROTOBUF_DEBUG) {
        System.out.printf("%s\n", s)
    }
    pendingOutput.add(s)
    pendingOutput.add("\n")
}


fun read32bit(ins:InputStream)  : Int {
    var value:Long = 0
    for(i in 0..3) {
        val byte = ins.read()
        if (byte==-1) throw InvalidProtobufFormat("read32bit")
        value = value or (byte.toLong() shl (i * 8))
    }
    return value.toInt()
}
fun read64bit(ins:InputStream)  : Long {
    var value:Long = 0
    for(i in 0..7) {
        val byte = ins.read()
        if (byte==-1) throw InvalidProtobufFormat("read64bit")
        value = value or (byte.toLong() shl (i * 8))
    }
    return value
}


/**
 * Input that ends before the key's first byte means there are no more fields. Input that ends in
 * the middle of a key still throws.
 */
fun readTagAndType(ins:InputStream) : BigInteger? {
    try {
        return readVarInt(ins)
    } catch(e: EOFException) {
        return null
    }
}

/**
 * Reads base-128 groups, low group first, with bit 7 set on every byte but the last; BigInteger
 * cannot overflow. Bytes AC 02 give 44 plus 2 shl 7, which is 300.
 */
fun readVarInt(ins:InputStream) : BigInteger {
    var value: BigInteger = BigInteger.ZERO
    var i = 0
    while (true) {
        val byte = ins.read()
        if (byte==-1) {
            if (i==0) {
                throw EOFException()
            }
            throw InvalidProtobufFormat("varint")
        }
        value = value.add(BigInteger.valueOf((byte and 0x7f).toLong()).shiftLeft(i * 7))
        i++
        if ((byte and 0x80)==0) {
            break
        }
    }
    return value
}
