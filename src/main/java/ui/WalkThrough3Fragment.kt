package ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import app.galvonix.sslcapture.R

/**
 * Third and last walk thru
 */
class WalkThrough3Fragment : Fragment() {

    /**
     * Creates the view for the last page of the walkthru; its next button ends the walkthru
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.walkthru_3, container, false)

        v.findViewById<View>(R.id.next)!!.setOnClickListener {
            activity?.finish()
        }

        return v
    }
}
