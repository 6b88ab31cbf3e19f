/*
 * Names the two SQLite tables the capture provider reads and writes.
 */
package app.galvonix.provider.Contract

object Tables {
	const val CAPTURE = "capture"
	const val CAPTURESET = "captureset"
}
