/*
 * Shows the app's bundled open source license page from its assets in a WebView, with an up arrow
 * in the action bar. Links tapped inside the page are handed to other apps through an ACTION_VIEW
 * intent, and the WebView loads a link itself only when no app can be started for it.
 */
package ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.NavUtils
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.webkit.WebView
import android.webkit.WebViewClient

import app.galvonix.sslcapture.R

class OpenSourceActivity : AppCompatActivity() {

    private inner class MyWebViewClient : WebViewClient() {

        /**
         * Returning true tells the WebView the link was handled, so the page stays put while
         * another app opens it. If startActivity throws, for example when no app handles the URI,
         * returning false lets the WebView load the link itself.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
                return true
            } catch (e: Exception) {
                return false
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_opensource)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle("Open source licenses")
        val web = findViewById<WebView>(R.id.webview)!!
        web.loadUrl("file:///android_asset/opensource.html")
        web.webViewClient = MyWebViewClient()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                // The up arrow goes to the parent activity through NavUtils instead of just
                // finishing, so it keeps working when this screen was reached some other way.
                NavUtils.navigateUpFromSameTask(this)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
}
