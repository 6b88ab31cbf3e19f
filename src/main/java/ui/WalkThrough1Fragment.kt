/*
 * Shows the first walkthrough page, whose next button asks the host WalkThroughActivity to move on
 * to the second page.
 */
package ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import app.galvonix.sslcapture.R

/**
 * First walk thru
 */
class WalkThrough1Fragment : Fragment() {

    /**
     * Creates the view for the first page of the walkthru
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.walkthru_1, container, false)

        v.findViewById<View>(R.id.next)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val a = activity
                // Clicks are ignored when the fragment is detached or hosted by any other
                // activity.
                if (a != null && a is WalkThroughActivity) {
                    a.open2()
                }
            }
        })

        return v
    }
}
