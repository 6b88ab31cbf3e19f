/*
 * Shows the streams of one set. Callers build the launch intent with getStartingIntent, which
 * carries a set id and a time label. onCreate adds a StreamListFragment for that set id and uses
 * the time label as the action bar title. The activity closes at once if no set id was given.
 */
package ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.NavUtils
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem

import app.galvonix.sslcapture.R

class StreamListActivity : AppCompatActivity() {

    companion object {
        fun getStartingIntent(context: Context, setId: String, time: String): Intent {
            val intent = Intent(context, StreamListActivity::class.java)
            intent.putExtra("setId", setId)
            intent.putExtra("time", time)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_streamlist)
        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores it and adding it again would duplicate it.
        if (savedInstanceState == null) {
            val setId = intent.getStringExtra("setId")
            // Without a set id there is nothing to list, so the activity closes before any
            // fragment is added.
            if (setId == null) {
                finish()
                return
            }
            val fragment = StreamListFragment.newFragment(setId)
            val transaction = supportFragmentManager.beginTransaction()
            transaction.add(R.id.content,fragment)
            transaction.commit()
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The title is the time string passed to getStartingIntent, or null if none was given.
        supportActionBar?.title = intent.getStringExtra("time")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                NavUtils.navigateUpFromSameTask(this)
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }
}
