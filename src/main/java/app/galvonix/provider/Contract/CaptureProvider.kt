/*
 * Exposes capture rows and capture-set rows from CaptureDatabase through a content provider, and
 * the companion's UriMatcher routes each URI to a table. Insert, update, query and delete each
 * open the writable database from the helper created in onCreate, so onCreate must run before any
 * of them. Changes to captures also notify the captureset URI, because set queries derive their
 * capture count from the capture table through the projection map. Deleting captures removes their
 * files before their rows, and deleting sets cascades into one capture delete per set id.
 */
package app.galvonix.provider.Contract

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.util.Log
import java.io.File
import java.util.concurrent.Semaphore

class CaptureProvider : ContentProvider() {
	/**
	 * Set only in onCreate; insert, update, query and delete throw RuntimeException while it is
	 * still null.
	 */
	private var openHelper: SQLiteOpenHelper? = null
	override fun onCreate(): Boolean {
		openHelper = CaptureDatabase(context!!)
		return true
	}

	
	
	// Limits the number of concurrent inserts
	private val accessLimitSem = Semaphore(3)
	
	
	/**
	 * At most three inserts run at once, and the permit is returned in finally even when the
	 * insert or the URI check throws. A capture insert returns capture/<row id>, while a set
	 * insert returns captureset/<value of CAPTURE_SET_ID>, so values must carry that key.
	 */
	override fun insert(uri: Uri, values: ContentValues?): Uri? {
		var returnVal : Uri? = null
		try {
			accessLimitSem.acquire()
			val db = openHelper?.writableDatabase ?: throw RuntimeException("openHelper null")
			val match = uriMatcher.match(uri)
			if (match == CAPTURE) {
				val _id = db.insertOrThrow(Tables.CAPTURE, null, values)
				context!!.contentResolver.notifyChange(uri, null)
				// The set list's CAPTURE_NUM count depends on the capture table, so observers of
				// sets are told as well.
				context!!.contentResolver.notifyChange(CaptureSet.CONTENT_URI, null)
				returnVal = Capture.buildCaptureUri(_id)
			} else if (match == CAPTURESET) {
				db.insertOrThrow(Tables.CAPTURESET, null, values)
				context!!.contentResolver.notifyChange(uri, null)
				returnVal = CaptureSet.buildCaptureSetUri(values!!.getAsString(CaptureSet.CAPTURE_SET_ID))
			} else {
				throw UnsupportedOperationException()
			}
		} finally {
			accessLimitSem.release()
		}
		return returnVal
	}
	
	override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String?>?): Int {
		var rowsUpdated = 0
		val db = openHelper?.writableDatabase ?: throw RuntimeException("openHelper null")
		val match = uriMatcher.match(uri)
		if (match == CAPTURE) {
			rowsUpdated = db.update(Tables.CAPTURE, values, selection, selectionArgs)
			context!!.contentResolver.notifyChange(uri, null)
			context!!.contentResolver.notifyChange(CaptureSet.CONTENT_URI, null)
		}
		else if (match == CAPTURE_ID) {
			// The id routes take the key only from the last path segment and match it against
			// CAPTURE_ID, not _ID; e.g. capture/42 updates rows where CAPTURE_ID = '42'.
			if (selection != null || selectionArgs != null) throw UnsupportedOperationException("selection not supported")
			val rowId = uri.getLastPathSegment()
			rowsUpdated = db.update(Tables.CAPTURE, values, Capture.CAPTURE_ID + "=?", arrayOf(rowId))
			context!!.contentResolver.notifyChange(uri, null)
			context!!.contentResolver.notifyChange(CaptureSet.CONTENT_URI, null)
		}
		else if (match == CAPTURESET) {
			rowsUpdated = db.update(Tables.CAPTURESET, values, selection, selectionArgs)
			context!!.contentResolver.notifyChange(uri, null)
		}
		else if (match == CAPTURESET_ID) {
			if (selection != null || selectionArgs != null) throw UnsupportedOperationException("selection not supported")
			val rowId = uri.getLastPathSegment()
			// Here captureset/abc updates the rows whose CAPTURE_SET_ID is 'abc'.
			rowsUpdated = db.update(Tables.CAPTURESET, values, CaptureSet.CAPTURE_SET_ID + "=?", arrayOf(rowId))
			context!!.contentResolver.notifyChange(uri, null)
		}
		else {
			throw UnsupportedOperationException()
		}
		return rowsUpdated
	}
	/**
	 * Reads also use writableDatabase. Each returned cursor is registered on the request URI, so
	 * its observers hear the notifyChange calls that the writing methods make on that URI.
	 */
	override fun query(uri: Uri, projection: Array<out String?>?, selection: String?, selectionArgs: Array<out String?>?, order: String?): Cursor? {
		val db = openHelper?.writableDatabase ?: throw RuntimeException("openHelper null")
		val match = uriMatcher.match(uri)
		if (match == CAPTURE) {
			val c = db.query(Tables.CAPTURE, projection, selection, selectionArgs, null, null, order)
			c.setNotificationUri(context!!.contentResolver, uri)
			return c;
		}
		else if (match == CAPTURE_SET_ID) {
			if (selection != null || selectionArgs != null) throw UnsupportedOperationException("selection not supported")
			val setId = uri.getLastPathSegment()
			val c = db.query(Tables.CAPTURE, projection,  Capture.CAPTURE_SET_ID + "=?",
				arrayOf(setId), null, null, order)
			c.setNotificationUri(context!!.contentResolver, uri)
			return c
		}
	    else if (match == CAPTURE_ID) {
			if (selection != null || selectionArgs != null) throw UnsupportedOperationException("selection not supported")
			// A single-capture lookup ignores the requested order.
			val captureId = uri.getLastPathSegment()
			val c = db.query(Tables.CAPTURE, projection, Capture.CAPTURE_ID + "=?",
				arrayOf(captureId), null, null, null)
			c.setNotificationUri(context!!.contentResolver, uri)
			return c
		}
	    else if (match == CAPTURESET) {
			val queryBuilder = SQLiteQueryBuilder()
			queryBuilder.setTables(Tables.CAPTURESET)
			// The projection map rewrites CAPTURE_NUM into a counting subquery; with a null
			// projection the builder selects every column in the map.
			queryBuilder.setProjectionMap(captureSetProjectionMap)
			val cur = queryBuilder.query(db, projection, selection,
				selectionArgs, null, null, order, null)
			cur.setNotificationUri(context!!.contentResolver, uri)
			return cur
		} 
		else if (match == CAPTURESET_ID) {
			if (selection != null || selectionArgs != null) throw UnsupportedOperationException("selection not supported")
			val setId = uri.getLastPathSegment()
			val queryBuilder = SQLiteQueryBuilder()
			queryBuilder.setTables(Tables.CAPTURESET)
			queryBuilder.setProjectionMap(captureSetProjectionMap)
			val cur = queryBuilder.query(db, projection,CaptureSet.CAPTURE_SET_ID + "=?" , arrayOf(setId), null,
				null, order, null)
			cur.setNotificationUri(context!!.contentResolver, uri)
			return cur
		} else {
			throw UnsupportedOperationException("uri=" + uri.toString());
		}
	}
	override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String?>?): Int {
		var rowsDeleted : Int
		
		val db = openHelper?.writableDatabase ?: throw RuntimeException("openHelper null")
		val match = uriMatcher.match(uri);
		if (match == CAPTURE) {
			// Remove the capture files belonging to the rows being deleted
			var c = db.query(Tables.CAPTURE, arrayOf(Capture.CAPTURE_FILE_NAME), selection, selectionArgs, null, null, null)
			// File names are read with the same selection before the rows are removed, since
			// afterwards nothing would point to the files. The result of each file delete is not
			// checked and does not stop the row delete.
			while (c.moveToNext()) {
				val captureFileName = c.getString(c.getColumnIndexOrThrow(Capture.CAPTURE_FILE_NAME))
				// A row without a file name has no file to remove.
				if (captureFileName == null) continue
				val f = File(captureFileName)
				f.delete()
				Log.i("SSL","delete file "+ captureFileName)
			}
			if (c != null) {
				c.close()
			}
			
			rowsDeleted = db.delete(Tables.CAPTURE, selection, selectionArgs)
			context!!.contentResolver.notifyChange(uri, null)
			// Set counts shrink when captures go, so the set URI is notified too.
			context!!.contentResolver.notifyChange(CaptureSet.CONTENT_URI, null)
		} else if (match == CAPTURE_SET_ID) {
			throw UnsupportedOperationException("delete not supported")
		}
		else if (match == CAPTURE_ID) {
			throw UnsupportedOperationException("delete not supported")
		}
		else if (match == CAPTURESET) {
			var queryBuilder = SQLiteQueryBuilder()
			queryBuilder.setTables(Tables.CAPTURESET)
			var c = queryBuilder.query(db, arrayOf(CaptureSet.CAPTURE_SET_ID), selection, selectionArgs, null,
				null, null, null)
			// Ids are gathered before the set rows are deleted because the same selection would
			// match nothing afterwards.
			var setIdsToRemove = ArrayList<String>()
			while (c.moveToNext()) {
				val setId = c.getString(c.getColumnIndexOrThrow(CaptureSet.CAPTURE_SET_ID))
				setIdsToRemove.add(setId);
			}
			if (c != null)
				c.close()

			rowsDeleted = db.delete(Tables.CAPTURESET, selection, selectionArgs)
			context!!.contentResolver.notifyChange(uri, null)
			Log.i("SSL","num setIds to remove "+ setIdsToRemove.size)
			// Also remove the captures of every deleted set
			for(s in setIdsToRemove) {
				Log.i("SSL","id "+ s)
				// Going through the CAPTURE branch removes each capture's file as well as its row;
				// these rows are not added to rowsDeleted.
				delete(Capture.CONTENT_URI, Capture.CAPTURE_SET_ID+"=?", arrayOf(s))
			}
		}
		else if (match == CAPTURESET_ID) {
			if (selection != null || selectionArgs != null) throw UnsupportedOperationException("selection not supported")
			val captureSetId = uri.getLastPathSegment()
			// A URI with no last segment deletes nothing and sends no notification.
			if(captureSetId==null) return 0
			rowsDeleted =  db.delete(Tables.CAPTURESET, CaptureSet.CAPTURE_SET_ID + "=?",
				arrayOf(captureSetId))
			context!!.contentResolver.notifyChange(uri, null)

			// Cascades into the CAPTURE branch, which removes the set's capture files and rows;
			// e.g. deleting captureset/abc also deletes the captures whose set id is 'abc'.
			delete(Capture.CONTENT_URI, Capture.CAPTURE_SET_ID+"=?", arrayOf(captureSetId))
		}
		else {
			throw UnsupportedOperationException()
		}

		return rowsDeleted
	}

	/**
	 * The full capture list and one set's capture list are both directories of captures, so they
	 * share Capture.CONTENT_TYPE; unmatched URIs throw instead of returning null.
	 */
	override fun getType(uri: Uri): String? {
		val match = uriMatcher.match(uri)
		if (match == CAPTURE) {
			return Capture.CONTENT_TYPE
		}
		else if (match == CAPTURE_SET_ID) {
			return Capture.CONTENT_TYPE
		}
		else if (match == CAPTURE_ID) {
			return Capture.CONTENT_ITEM_TYPE
		}
		else if (match == CAPTURESET) {
			return CaptureSet.CONTENT_TYPE
		}
		else if (match == CAPTURESET_ID) {
			return CaptureSet.CONTENT_ITEM_TYPE
		}
		else {
			throw UnsupportedOperationException()
		}
	}
	
	
	companion object {
		/**
		 * Private match codes returned by uriMatcher; they only need to be distinct from each
		 * other and from NO_MATCH.
		 */
		private const val CAPTURE = 100
		private const val CAPTURE_SET_ID = 101
		private const val CAPTURE_ID = 102
		private const val CAPTURESET = 103
		private const val CAPTURESET_ID = 104
		
		private val uriMatcher = buildUriMatcher()
		private val captureSetProjectionMap = buildProjectionMap()
		
		fun buildUriMatcher(): UriMatcher {
			val matcher = UriMatcher(UriMatcher.NO_MATCH)
			val authority = CONTENT_AUTHORITY
			matcher.addURI(authority, "capture", CAPTURE)
			matcher.addURI(authority, "capture/set/*", CAPTURE_SET_ID)
			matcher.addURI(authority, "capture/*", CAPTURE_ID)
			matcher.addURI(authority, "captureset", CAPTURESET)
			matcher.addURI(authority, "captureset/*", CAPTURESET_ID)
			return matcher
		}

		
		// CAPTURE_NUM is computed as the number of captures in each set
		fun buildProjectionMap(): HashMap<String, String> {
			val map = HashMap<String, String>()
			map[CaptureSet._ID] = CaptureSet._ID
			map[CaptureSet.CAPTURE_SET_ID] = CaptureSet.CAPTURE_SET_ID
			map[CaptureSet.CAPTURE_START_TIME] = CaptureSet.CAPTURE_START_TIME
			// Correlated subquery: for each set row it counts the capture rows whose set id equals
			// that row's CAPTURE_SET_ID, giving 0 for a set with no captures, and the alias keeps
			// the column name callers ask for.
			map[CaptureSet.CAPTURE_NUM] =
				"(select count(*) from " + Tables.CAPTURE + " where " +
						Capture.CAPTURE_SET_ID + "=" + CaptureSet.CAPTURE_SET_ID +
						") as " + CaptureSet.CAPTURE_NUM
			return map
		}
	}
}
