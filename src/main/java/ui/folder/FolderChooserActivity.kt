/*
 * Declares the screen for choosing a folder. Callers build its launch intent with
 * getStartingIntent. onCreate shows the activity_folderchooser layout and sets a fixed action bar
 * title.
 */
package ui.folder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import app.galvonix.sslcapture.R

class FolderChooserActivity : AppCompatActivity() {

    companion object {
        fun getStartingIntent(context: Context) : Intent {
            val i = Intent(context, FolderChooserActivity::class.java)
            return i
        }
    }

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_folderchooser)
        supportActionBar?.title = "保存为"
    }
}
