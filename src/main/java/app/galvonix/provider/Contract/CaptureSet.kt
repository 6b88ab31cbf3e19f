package app.galvonix.provider.Contract

import android.net.Uri

object CaptureSet {
	@JvmField val CONTENT_URI: Uri = BASE_CONTENT_URI.buildUpon().appendPath("captureset").build()
	/**
	 * getType returns the directory type for the captureset list and the item type for a single set.
	 */
	@JvmField var CONTENT_TYPE = "vnd.android.cursor.dir/vnd.sslcapture.captureset"
	@JvmField var CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.sslcapture.captureset"
	@JvmField var _ID = "_id"
	@JvmField var CAPTURE_SET_ID = "captureset_set_id"
	@JvmField var CAPTURE_START_TIME = "captureset_start_time"
	@JvmField var CAPTURE_NUM = "captureset_num"
	
	fun buildCaptureSetUri(captureSetId: String): Uri {
		return CONTENT_URI.buildUpon().appendPath(captureSetId).build()
	}
}
