package app.galvonix.provider.Contract

import android.net.Uri
import android.provider.BaseColumns

object Capture :  BaseColumns {
    //table_capture
    const val CAPTURE_ID = BaseColumns._ID                          //INTEGER
    const val CAPTURE_TIME = "capture_time"                         //INTEGER NOT NULL
    const val CAPTURE_FILE_NAME = "capture_file_name"               //TEXT NULLABLE
    const val CAPTURE_SERVER_IP = "capture_server_ip"               //TEXT NOT NULL
    const val CAPTURE_SERVER_PORT = "capture_server_port"           //INTEGER NOT NULL
    const val CAPTURE_APP_NAME_MAIN = "capture_app_name_main"       //TEXT NOT NULL
    const val CAPTURE_APP_NAME_ALL = "capture_app_name_all"         //TEXT NOT NULL
    const val CAPTURE_PROXY_TYPE = "capture_proxy_type"             //INTEGER NOT NULL
    const val CAPTURE_PROTOCOL_NO = "capture_protocol_no"           //INTEGER NOT NULL
    const val CAPTURE_PKG_NAME_ALL = "capture_pkg_name_all"         //TEXT NOT NULL
    const val CAPTURE_SET_ID = "capture_set_id"                     //TEXT NOT NULL

    /**
     * Values stored in CAPTURE_PROXY_TYPE.
     */
    const val CAPTURE_PROXY_TYPE_SSL = 1
    const val CAPTURE_PROXY_TYPE_NORMAL = 0

    @JvmField val CONTENT_URI: Uri = BASE_CONTENT_URI.buildUpon().appendPath("capture").build()
    /**
     * Directory type covers the whole table; the item type covers one row.
     */
    const val CONTENT_TYPE  = "vnd.android.cursor.dir/vnd.sslcapture.capture"
    const val CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.sslcapture.capture"

    fun buildCaptureUri(captureId: Long) : Uri{
        return CONTENT_URI.buildUpon().appendPath(captureId.toString()).build()
    }
}
