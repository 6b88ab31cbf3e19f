package ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity

import app.galvonix.sslcapture.R

/**
 * The walkthrough: three pages, one after the other; the last page's next button ends it.
 */
class WalkThroughActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_walkthrough)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.content, WalkThrough1Fragment()).commit()
        }
    }

    fun open2() = open(WalkThrough2Fragment())

    fun open3() = open(WalkThrough3Fragment())

    private fun open(page: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.content, page).commit()
    }
}
