/*
 * Chooses a decoder from a flow's protocol and destination port, then runs it over a capture file
 * and writes its output to a newly created file.
 */
package capt

import pcap.IPProtocol
import java.io.File
import java.io.RandomAccessFile

fun detectDecoder(captFileName: String, proto: Int, dstPort: Int, serverName: String): String {
    if (proto == IPProtocol.TCP.number) {
        // Only TCP to port 80, 443 or 8443 maps to HTTP; any other flow gets an empty name.
        if (dstPort == 80 || dstPort == 443 || dstPort == 8443) {
            return "HTTP"
        }
    }

    return ""
}

fun decodeAs(decoderName: String, captFileName: String, v1FileName: String, verbose: Boolean): Exception? {
    when(decoderName) {
        "HTTP" -> {
            val captRAF = RandomAccessFile(captFileName, "r")
            // Deleted first because "rw" mode would keep old bytes past the new end.
            File(v1FileName).delete()
            val v1 = RandomAccessFile(v1FileName, "rw")
            try {
                val v1Writer = V1Writer(v1)
                httpDecoder(captRAF, v1Writer, verbose)
            } finally {
                captRAF.close()
                v1.close()
            }
        }
        else -> return RuntimeException("no such decoder")
    }
    return null
}
