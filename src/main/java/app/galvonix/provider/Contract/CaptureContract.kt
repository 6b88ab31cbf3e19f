/*
 * Defines the provider authority and the content URI built from it.
 */
package app.galvonix.provider.Contract

import android.net.Uri

val CONTENT_AUTHORITY = "app.galvonix.sslcapture.captureprovider"
val BASE_CONTENT_URI: Uri = Uri.parse("content://" + CONTENT_AUTHORITY)
