package app.galvonix.provider.Contract

object Tables {
	/**
	 * These names are also spliced into raw SQL in the capture count subquery.
	 */
	var CAPTURE: String = "capture"
		private set
	var CAPTURESET: String = "captureset"
		private set
}
