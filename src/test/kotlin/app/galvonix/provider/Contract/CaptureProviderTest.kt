/*
 * Exercises the capture content provider through the app's ContentResolver under Robolectric.
 * Capture sets and captures are inserted with testkit helpers, then read back through the set
 * list, a single-capture URI and a per-set capture URI. The first test checks that deleting a set
 * removes its captures' rows and files and leaves other sets' files alone. It tries this both by
 * the set's URI and by a selection on the set table. The second test checks updates to one
 * capture, the calls the provider refuses, and that a capture whose file name is null still goes
 * with its set.
 */
package app.galvonix.provider.Contract

import android.content.ContentValues
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testkit.insertCapture
import testkit.insertSet
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CaptureProviderTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val resolver = ctx.contentResolver

    @Test
    fun setsAndCapturesInsertQueryAndCascadingDelete() {
        insertSet(ctx, "s1", 10)
        insertSet(ctx, "s2", 20)
        val f1 = File(ctx.filesDir, "c1")
        val f2 = File(ctx.filesDir, "c2")
        val f3 = File(ctx.filesDir, "c3")
        val id1 = insertCapture(ctx, "s1", f1)
        insertCapture(ctx, "s1", f2)
        insertCapture(ctx, "s2", f3)

        // With descending start time the query expects s2 first. CAPTURE_NUM counts each set's
        // captures: 1 for s2 and 2 for s1.
        resolver.query(CaptureSet.CONTENT_URI, arrayOf(CaptureSet.CAPTURE_SET_ID, CaptureSet.CAPTURE_NUM),
                null, null, CaptureSet.CAPTURE_START_TIME + " DESC")!!.use { c ->
            assertEquals(2, c.count)
            c.moveToFirst()
            assertEquals("s2", c.getString(0))
            assertEquals(1, c.getInt(1))
            c.moveToNext()
            assertEquals("s1", c.getString(0))
            assertEquals(2, c.getInt(1))
        }
        resolver.query(Capture.buildCaptureUri(id1), null, null, null, null)!!.use { c ->
            assertTrue(c.moveToFirst())
            assertEquals(f1.path, c.getString(c.getColumnIndexOrThrow(Capture.CAPTURE_FILE_NAME)))
        }
        // The path set/<id> under the capture URI lists only that set's captures: two for s1.
        resolver.query(Capture.CONTENT_URI.buildUpon().appendPath("set").appendPath("s1").build(), null, null, null, null)!!.use {
            assertEquals(2, it.count)
        }

        // The returned count is set rows only, 1, although two capture rows and their files go as
        // well.
        assertEquals(1, resolver.delete(CaptureSet.buildCaptureSetUri("s1"), null, null))
        assertFalse(f1.exists() || f2.exists())
        assertTrue(f3.exists())
        resolver.query(Capture.CONTENT_URI, null, null, null, null)!!.use { assertEquals(1, it.count) }

        // a selection on the set table removes the captures of every set it matches
        assertEquals(1, resolver.delete(CaptureSet.CONTENT_URI, CaptureSet._ID + " in (?)", arrayOf("2")))
        assertFalse(f3.exists())
        resolver.query(Capture.CONTENT_URI, null, null, null, null)!!.use { assertEquals(0, it.count) }
    }

    @Test
    fun updatesAndRejectedUris() {
        insertSet(ctx, "s1", 10)
        val id = insertCapture(ctx, "s1", File(ctx.filesDir, "c1"))
        val v = ContentValues()
        v.put(Capture.CAPTURE_APP_NAME_MAIN, "Renamed")
        // Clearing the file name sets up the case checked at the end: a capture with no file is
        // still deleted with its set.
        v.putNull(Capture.CAPTURE_FILE_NAME)
        assertEquals(1, resolver.update(Capture.buildCaptureUri(id), v, null, null))
        resolver.query(Capture.buildCaptureUri(id), arrayOf(Capture.CAPTURE_APP_NAME_MAIN), null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("Renamed", it.getString(0))
        }
        // Each call must throw UnsupportedOperationException. If a call returns, the
        // AssertionError escapes the catch, and any other exception also fails the test.
        for (call in listOf<() -> Unit>(
                { resolver.delete(Capture.buildCaptureUri(id), null, null) },
                { resolver.query(Capture.buildCaptureUri(id), null, "x=?", arrayOf("1"), null) },
                { resolver.insert(Capture.CONTENT_URI.buildUpon().appendPath("9").build(), v) })) {
            try {
                call()
                throw AssertionError("accepted")
            } catch (e: UnsupportedOperationException) {
            }
        }
        // a capture without a file goes with its set
        assertEquals(1, resolver.delete(CaptureSet.buildCaptureSetUri("s1"), null, null))
        resolver.query(Capture.CONTENT_URI, null, null, null, null)!!.use { assertEquals(0, it.count) }
    }
}
