/*
 * Immutable entry pairing an app's uid with its package name.
 */
package ui.home

data class History(val uid: Int,val packageName: String)
