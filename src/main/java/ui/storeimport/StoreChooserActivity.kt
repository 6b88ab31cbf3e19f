/*
 * Hosts the PKCS#12 file chooser screen, whose layout supplies the browsing UI; other screens open
 * it through getStartingIntent, and onCreate sets a fixed action bar title.
 */
package ui.storeimport

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import app.galvonix.sslcapture.R

/**
 * Activity for choosing a PKCS#12 file
 */
class StoreChooserActivity : AppCompatActivity() {
    companion object {
        fun getStartingIntent(context: Context): Intent {
            return Intent(context, StoreChooserActivity::class.java)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_storechooser)
        supportActionBar?.title = "选择 PKCS#12 文件"
    }
}
