/*
 * Creates the SQLite tables for captures and capture sets, with column names taken from the
 * Capture and CaptureSet contracts; raising CUR_DATABASE_VERSION makes onUpgrade drop both tables
 * and recreate them empty.
 */
package app.galvonix.provider.Contract

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

const val DATABASE_NAME = "schedule.db"
const val CUR_DATABASE_VERSION = 3

class CaptureDatabase(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null,
        CUR_DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        // The _id column here is the BaseColumns id that Capture.CAPTURE_ID names.
        db.execSQL("CREATE TABLE " + Tables.CAPTURE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + Capture.CAPTURE_TIME + " INTEGER NOT NULL,"
                + Capture.CAPTURE_FILE_NAME + " TEXT,"
                + Capture.CAPTURE_SERVER_IP + " TEXT NOT NULL,"
                + Capture.CAPTURE_SERVER_PORT + " INTEGER NOT NULL,"
                + Capture.CAPTURE_APP_NAME_MAIN + " TEXT NOT NULL,"
                + Capture.CAPTURE_APP_NAME_ALL + " TEXT NOT NULL,"
                + Capture.CAPTURE_PROXY_TYPE + " INTEGER NOT NULL,"
                + Capture.CAPTURE_PROTOCOL_NO + " INTEGER NOT NULL,"
                + Capture.CAPTURE_PKG_NAME_ALL + " TEXT NOT NULL,"
                + Capture.CAPTURE_SET_ID + " TEXT NOT NULL)"
        )
        // Both tables carry a text set id column, but no foreign key or unique constraint ties
        // them together.
        db.execSQL("CREATE TABLE " +Tables.CAPTURESET + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + CaptureSet.CAPTURE_SET_ID + " TEXT NOT NULL,"
                + CaptureSet.CAPTURE_START_TIME + " INTEGER NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Every upgrade discards all stored rows whatever oldVersion is, so existing captures are
        // lost.
        db.execSQL("DROP TABLE IF EXISTS " + Tables.CAPTURE)
        db.execSQL("DROP TABLE IF EXISTS " + Tables.CAPTURESET)
        onCreate(db)
    }
}
