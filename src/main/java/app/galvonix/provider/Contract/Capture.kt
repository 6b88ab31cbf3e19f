package app.galvonix.provider.Contract

import android.net.Uri
import android.provider.BaseColumns

object Capture :  BaseColumns {
    //table_capture
    @JvmField var CAPTURE_ID = BaseColumns._ID                      //INTEGER
    @JvmField var CAPTURE_TIME = "capture_time"                     //INTEGER NOT NULL
    @JvmField var CAPTURE_FILE_NAME = "capture_file_name"           //TEXT NULLABLE
    @JvmField var CAPTURE_SERVER_IP = "capture_server_ip"           //TEXT NOT NULL
    @JvmField var CAPTURE_SERVER_PORT = "capture_server_port"       //INTEGER NOT NULL
    @JvmField var CAPTURE_APP_NAME_MAIN = "capture_app_name_main"   //TEXT NOT NULL
    @JvmField var CAPTURE_APP_NAME_ALL = "capture_app_name_all"     //TEXT NOT NULL
    @JvmField var CAPTURE_PROXY_TYPE = "capture_proxy_type"         //INTEGER NOT NULL
    @JvmField var CAPTURE_PROTOCOL_NO = "capture_protocol_no"       //INTEGER NOT NULL
    @JvmField var CAPTURE_PKG_NAME_ALL = "capture_pkg_name_all"     //TEXT NOT NULL
    @JvmField var CAPTURE_SET_ID = "capture_set_id"                 //TEXT NOT NULL

    /**
     * Values stored in CAPTURE_PROXY_TYPE.
     */
    @JvmField var CAPTURE_PROXY_TYPE_SSL = 1
    const val CAPTURE_PROXY_TYPE_NORMAL = 0

    @JvmField val CONTENT_URI: Uri = BASE_CONTENT_URI.buildUpon().appendPath("capture").build()
    /**
     * Directory type covers the whole table; the item type covers one row.
     */
    @JvmField var CONTENT_TYPE  = "vnd.android.cursor.dir/vnd.sslcapture.capture"
    @JvmField var CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.sslcapture.capture"

    fun buildCaptureUri(captureId: Long) : Uri{
        return CONTENT_URI.buildUpon().appendPath(captureId.toString()).build()
    }
}
