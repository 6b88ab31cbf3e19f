package app.galvonix.provider.Contract

import android.net.Uri

object CaptureSet {
	@JvmField val CONTENT_URI: Uri = BASE_CONTENT_URI.buildUpon().appendPath("captureset").build()
	/**
	 * getType returns the directory type for the captureset list and the item type for a single set.
	 */
	const val CONTENT_TYPE = "vnd.android.cursor.dir/vnd.sslcapture.captureset"
	const val CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.sslcapture.captureset"
	const val _ID = "_id"
	const val CAPTURE_SET_ID = "captureset_set_id"
	const val CAPTURE_START_TIME = "captureset_start_time"
	const val CAPTURE_NUM = "captureset_num"
	
	fun buildCaptureSetUri(captureSetId: String): Uri {
		return CONTENT_URI.buildUpon().appendPath(captureSetId).build()
	}
}
