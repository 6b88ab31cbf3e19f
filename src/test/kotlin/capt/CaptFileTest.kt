/*
 * Tests the capture record format. CaptWriter appends direction-tagged records, and CaptReader
 * lists their headers and reads each body. Three top-level helpers copy the app-to-server,
 * server-to-app or both streams into a file. Separate tests cover timestamps and the header
 * layout, a file cut short, a deleted file, and CaptBalanceReader. That reader hands out the two
 * directions as separate streams, and nextDir names the direction whose bytes come next in the
 * order written.
 */
package capt

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class CaptFileTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private fun writeCapture(vararg records: Pair<Byte, String>): File {
        val f = tmp.newFile()
        val w = CaptWriter(f)
        for ((dir, s) in records) {
            // Two filler bytes go before the text and the write starts at offset 2. This checks
            // that only the given range, the text itself, becomes the record body.
            val b = ("xx" + s).toByteArray()
            if (dir == DIRECTION_APP2SERVER) w.writeApp2Server(b, 2, b.size - 2) else w.writeServer2App(b, 2, b.size - 2)
        }
        w.close()
        return f
    }

    @Test
    fun recordsReadBackWithTimeDirectionAndBody() {
        val before = System.currentTimeMillis()
        val f = writeCapture(DIRECTION_APP2SERVER to "GET /", DIRECTION_SERVER2APP to "200 OK", DIRECTION_APP2SERVER to "")
        val after = System.currentTimeMillis()
        val reader = CaptReader(f)
        val headers = reader.readHeaders()
        assertEquals(listOf(DIRECTION_APP2SERVER, DIRECTION_SERVER2APP, DIRECTION_APP2SERVER), headers.map { it.dir })
        assertEquals(listOf("GET /", "200 OK", ""), headers.map { String(reader.readBody(it)!!) })
        // Record times are wall-clock milliseconds, so each must fall between the two readings
        // taken around the writes.
        headers.forEach { assertTrue(it.time in before..after) }
        // the header is 16 bytes, little-endian length at 12
        val bytes = f.readBytes()
        assertEquals(5, bytes[12].toInt())
        // The first body, "GET /", is 5 bytes, so byte 12 is 5; the direction byte sits at offset
        // 8.
        assertEquals(DIRECTION_APP2SERVER, bytes[8])
    }

    @Test
    fun streamsAreCopiedByDirection() {
        val f = writeCapture(DIRECTION_APP2SERVER to "a1", DIRECTION_SERVER2APP to "s1", DIRECTION_APP2SERVER to "a2", DIRECTION_SERVER2APP to "s2")
        val out = File(tmp.root, "out")
        writeUpstreamTo(f.path, out.path)
        assertEquals("a1a2", out.readText())
        writeDownstreamTo(f.path, out.path)
        assertEquals("s1s2", out.readText())
        writeBothStreamsTo(f.path, out.path)
        assertEquals("a1s1a2s2", out.readText())
    }

    @Test
    fun truncatedRecordAndMissingFile() {
        val f = writeCapture(DIRECTION_APP2SERVER to "whole", DIRECTION_SERVER2APP to "cut short")
        // Dropping the last 3 bytes leaves the second record incomplete, so only the first header
        // is returned.
        f.writeBytes(f.readBytes().copyOf(f.length().toInt() - 3))
        val reader = CaptReader(f)
        val headers = reader.readHeaders()
        assertEquals(1, headers.size)
        f.delete()
        // Once the file is gone, readBody returns null and readHeaders an empty list instead of
        // throwing.
        assertNull(reader.readBody(headers[0]))
        assertTrue(reader.readHeaders().isEmpty())
    }

    @Test
    fun balanceReaderFollowsTheCaptureOrder() {
        val f = writeCapture(DIRECTION_APP2SERVER to "req1", DIRECTION_SERVER2APP to "resp1", DIRECTION_APP2SERVER to "req2")
        java.io.RandomAccessFile(f, "r").use { raf ->
            val balance = CaptBalanceReader(raf)
            val a2s = CountBufferedInputStream(balance.a2s)
            // Linking the wrapper back lets the balance reader count only the bytes the wrapper
            // has handed out, not those it has merely buffered.
            balance.a2s.countBufferedInputStream = a2s
            assertEquals(DIRECTION_APP2SERVER, balance.nextDir)
            // bytes that the buffer holds but the parser hasn't taken are not consumed
            val buf = ByteArray(2)
            // This reads "re" and leaves "q1" of req1, so app-to-server is still next.
            assertEquals(2, a2s.read(buf))
            assertEquals(DIRECTION_APP2SERVER, balance.nextDir)
            assertEquals(2, a2s.read(buf))
            assertArrayEquals("q1".toByteArray(), buf)
            // req1 is fully read now, so the server's record comes next.
            assertEquals(DIRECTION_SERVER2APP, balance.nextDir)
            assertEquals("resp1", String(readAll(balance.s2a)))
            assertEquals(DIRECTION_APP2SERVER, balance.nextDir)
            assertEquals("req2", String(readAll(a2s)))
            // The value is -1 once every record is consumed.
            assertEquals((-1).toByte(), balance.nextDir)
        }
    }
}
