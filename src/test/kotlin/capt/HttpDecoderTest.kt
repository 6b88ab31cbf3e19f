/*
 * Checks the HTTP decoder that turns a capture file into the v1 block format. decodeAs writes
 * blocks, and readV1Header reads each header back. A header gives the raw text's offset and size,
 * its split into text blocks, and an optional pretty form with a label. capture builds a GET, a
 * chunked, gzip-compressed JSON response split over two records, a URL-encoded form POST, a 204
 * and a short 200. decode collects every block, and checkBlocks fixes their order and content.
 * Other tests cover gzip without Content-Encoding, a short body, an unknown decoder name and
 * protobuf bytes that claim an oversized field.
 */
package capt

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File
import java.io.RandomAccessFile
import java.util.zip.GZIPOutputStream

class HttpDecoderTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Holds one block's header with its raw and pretty text, cut from the v1 file at the header's
     * offsets.
     */
    class Block(val header: V1Header, val raw: String, val pretty: String?)

    /**
     * Builds 100 objects, so the pretty JSON outgrows one text block and gets split.
     */
    private val json = (0 until 100).joinToString(",", "{\"items\":[", "]}") { "{\"id\":$it,\"name\":\"item$it\"}" }
    private val form = "a=1&b=hello+world%21"

    private fun gzip(s: String): ByteArray {
        val bo = ByteArrayOutputStream()
        GZIPOutputStream(bo).use { it.write(s.toByteArray()) }
        return bo.toByteArray()
    }

    private fun capture(gzipHeader: Boolean = true): File {
        val body = gzip(json)
        val chunked = ByteArrayOutputStream()
        // The first chunk size, 100, is written in hex with an extension the decoder must skip.
        // The rest of the gzip data follows as a second chunk, then the zero-size last chunk and
        // an empty trailer.
        chunked.write("%x;ext=1\r\n".format(100).toByteArray()); chunked.write(body, 0, 100); chunked.write("\r\n".toByteArray())
        chunked.write("%x\r\n".format(body.size - 100).toByteArray()); chunked.write(body, 100, body.size - 100)
        chunked.write("\r\n0\r\n\r\n".toByteArray())
        val response = ("HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\n" +
                (if (gzipHeader) "Content-Encoding: gzip\r\n" else "") + "Transfer-Encoding: chunked\r\n\r\n").toByteArray() + chunked.toByteArray()
        val f = tmp.newFile()
        val w = CaptWriter(f)
        val get = "GET /api HTTP/1.1\r\nHost: example\r\n\r\n".toByteArray()
        w.writeApp2Server(get, 0, get.size)
        // the response arrives in two records, split inside the headers
        w.writeServer2App(response, 0, 20)
        w.writeServer2App(response, 20, response.size - 20)
        val post = "POST /form HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: ${form.length}\r\n\r\n$form".toByteArray()
        w.writeApp2Server(post, 0, post.size)
        val noContent = "HTTP/1.1 204 No Content\r\n\r\n".toByteArray()
        w.writeServer2App(noContent, 0, noContent.size)
        val ok = "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".toByteArray()
        w.writeServer2App(ok, 0, ok.size)
        w.close()
        return f
    }

    private fun decode(capt: File, heuristic: Boolean): List<Block> {
        val v1 = File(tmp.root, "v1")
        assertEquals(null, decodeAs("HTTP", capt.path, v1.path, heuristic))
        val bytes = v1.readBytes()
        val blocks = ArrayList<Block>()
        RandomAccessFile(v1, "r").use { raf ->
            while (true) {
                // An EOFException on the next header ends the list, so each header is either
                // complete or absent.
                val h = try { readV1Header(raf) } catch (e: EOFException) { break }
                // The text blocks split the raw data exactly, with no gap or overlap.
                assertEquals(h.rawDataSize, h.textBlocks.sum())
                val pretty = if (h.hasPretty) String(bytes, h.prettyOffset, h.prettyBlocks.sum()) else null
                blocks.add(Block(h, String(bytes, h.rawFileOffset, h.rawDataSize), pretty))
            }
        }
        return blocks
    }

    private fun checkBlocks(blocks: List<Block>) {
        // Each message yields a header block, plus a body block when it has a body. That gives
        // GET, then 200 headers and JSON, POST headers and form, 204, and 200 headers and "ok": 8
        // blocks.
        assertEquals(listOf(false, true, true, false, false, true, true, true), blocks.map { it.header.server2app })
        assertEquals("GET /api HTTP/1.1\r\nHost: example\r\n\r\n", blocks[0].raw)
        assertTrue(blocks[1].raw.startsWith("HTTP/1.1 200 OK\r\n"))
        // The body's raw text is the JSON after de-chunking and unzipping.
        assertEquals(json, blocks[2].raw)
        assertEquals("JSON", blocks[2].header.prettyLabel)
        val pretty = blocks[2].pretty!!
        assertTrue(pretty.contains("\"name\": \"item99\""))
        // long text is split into blocks that end on a line once 3000 bytes are reached
        val sizes = blocks[2].header.prettyBlocks
        assertTrue(sizes.size > 1)
        assertTrue(sizes.all { it <= 4000 })
        // Every block but the last must end in a newline and hold at least 3000 bytes.
        assertTrue(sizes.dropLast(1).all { pretty[sizes.takeWhile { s -> s != it }.sum() + it - 1] == '\n' && it >= 3000 })
        assertTrue(blocks[3].raw.startsWith("POST /form"))
        assertEquals(form, blocks[4].raw)
        // The form gets a pretty form but an empty label.
        assertEquals("", blocks[4].header.prettyLabel)
        assertEquals("a=1&b=hello world!", blocks[4].pretty)
        assertEquals("HTTP/1.1 204 No Content\r\n\r\n", blocks[5].raw)
        assertFalse(blocks[5].header.hasPretty)
        // the 204 has no body, so the response after it stands alone
        assertEquals("ok", blocks[7].raw)
    }

    @Test
    fun decodesGetWithChunkedGzipJsonAndFormPost() {
        checkBlocks(decode(capture(), heuristic = false))
        checkBlocks(decode(capture(), heuristic = true))
        // headers read apart are equal when their contents are
        assertEquals(decode(capture(), false)[2].header, decode(capture(), false)[2].header)
    }

    @Test
    fun onlyHeuristicUnzipsABodyWithoutContentEncoding() {
        // Heuristic mode unzips anyway. Strict mode keeps the compressed bytes, so the raw text
        // doesn't start with "{" and the JSON pretty form reports the failure.
        assertEquals(json, decode(capture(gzipHeader = false), heuristic = true)[2].raw)
        val strict = decode(capture(gzipHeader = false), heuristic = false)[2]
        assertFalse(strict.raw.startsWith("{"))
        assertTrue(strict.pretty!!.contains("failed to parse as JSON"))
    }

    @Test
    fun bodyCutShortIsReported() {
        val f = tmp.newFile()
        val w = CaptWriter(f)
        // Content-Length promises 50 bytes but only 5 follow; the body block then carries the
        // end-of-stream note.
        val post = "POST / HTTP/1.1\r\nContent-Length: 50\r\n\r\nshort".toByteArray()
        w.writeApp2Server(post, 0, post.size)
        w.close()
        val blocks = decode(f, heuristic = false)
        assertEquals(2, blocks.size)
        assertTrue(blocks[1].raw.contains("<<unexpected end of stream>>"))
        // An unknown decoder name is reported through the result's message, not thrown.
        assertEquals("no such decoder", decodeAs("FTP", f.path, File(tmp.root, "x").path, false)!!.message)
    }

    @Test
    fun protobufBytesThatClaimAHugeFieldPrintAsAString() {
        // field 1 holds bytes that start like a message whose field 1 is 2^31-1 bytes long; field 2 is 5
        val body = byteArrayOf(0x0a, 6, 0x0a, -1, -1, -1, -1, 7, 0x10, 5)
        val f = tmp.newFile()
        val w = CaptWriter(f)
        val post = "POST / HTTP/1.1\r\nContent-Type: application/x-protobuf\r\nContent-Length: ${body.size}\r\n\r\n".toByteArray() + body
        w.writeApp2Server(post, 0, post.size)
        w.close()
        val pretty = decode(f, heuristic = false)[1].pretty!!
        // The pretty text is the assertion message, so a failure shows what was printed.
        assertTrue(pretty, pretty.startsWith("1: \"") && pretty.endsWith("\"\n2: 5\n"))
    }
}
