/*
 * Shows one captured connection in a decoder fragment that can be swapped from the options menu,
 * and exports the capture to files. The DecodeArg passed in the starting intent is read again from
 * the intent each time it is needed. On first creation, detectDecoder chooses the starting view,
 * and the chosen menu id is kept across recreation in the saved bundle. Each save menu item opens
 * a folder chooser, and its result is routed by request code to saveStreams. saveStreams writes
 * the file on an AsyncTask and reports the result in a toast.
 */
package ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import capt.detectDecoder
import capt.writeBothStreamsTo
import capt.writeDownstreamTo
import capt.writeUpstreamTo

import cmd.convertCaptToPcap

import pcap.IPProtocol

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent

import java.io.File
import java.io.FileOutputStream

import app.galvonix.sslcapture.R

import ui.decode.DecodeArg
import ui.decode.DecodeFragment
import ui.folder.FolderChooserActivity

class PacketActivity : AppCompatActivity() {
    /**
     * Menu item id of the active decoder. It drives both the checkmark in onPrepareOptionsMenu and
     * the fragment that createFragment builds.
     */
    private var selected = R.id.decodeAsRaw

    companion object {

        /**
         * appName may be null and becomes the action bar title. decodeArg is read back with
         * getSerializableExtra.
         */
        fun getStartingIntent(context: Context, appName: String?, decodeArg: DecodeArg): Intent {
            val intent = Intent(context, PacketActivity::class.java)
            intent.putExtra("appName", appName)
            intent.putExtra("decodeArg", decodeArg)
            return intent
        }
    }

    /**
     * When the extra is absent, a custom analytics event carrying the app name is logged before
     * the cast.
     */
    fun getArgDecodeArg(): DecodeArg {
        val arg = intent.getSerializableExtra("decodeArg")
        if (arg == null) {
            val logger = Answers.getInstance()
            val event = CustomEvent("decode arg null")
            event.putCustomAttribute("appName", intent.getStringExtra("appName"))
            logger.logCustom(event)
        }
        return arg as DecodeArg
    }

    /**
     * This runs again after every supportInvalidateOptionsMenu call, which moves the checkmark to
     * the current decoder.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.findItem(selected)?.setChecked(true)
        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("selected", selected)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_packet)
        // On recreation, the fragment manager restores the existing fragment by itself. Adding
        // another one here would stack a second fragment in R.id.content.
        if (savedInstanceState == null) {
            val argDecodeArg = getArgDecodeArg()
            // A non-empty name from detectDecoder means the traffic was recognised, so the screen
            // opens in heuristic HTTP view. An empty name falls back to raw.
            selected = if (detectDecoder(argDecodeArg.captFile, argDecodeArg.protocol, argDecodeArg.port,
                            argDecodeArg.pkgs) != "")
                R.id.decodeAsHttpHeuristic else
                R.id.decodeAsRaw
            val fragment = createFragment(selected)
            val tx = supportFragmentManager.beginTransaction()
            tx.add(R.id.content, fragment)
            tx.commit()
        } else {
            selected = savedInstanceState.getInt("selected")
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(intent.getStringExtra("appName"))
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.packet_activity_action, menu)
        val decodeArg = getArgDecodeArg()
        // pcap export is offered only for TCP.
        menu?.findItem(R.id.savePcap)?.setVisible(decodeArg.protocol == IPProtocol.TCP.number)
        menu?.findItem(R.id.saveRawForDebug)?.setVisible(false)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * These request codes tell onActivityResult which export the chosen folder result belongs to.
     */
    private val REQ_SAVE_UPSTREAM = 0
    private val REQ_SAVE_DOWNSTREAM = 1
    private val REQ_SAVE_BOTH = 2
    private val REQ_SAVE_PCAP = 3

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.decodeAsRaw, R.id.decodeAsHttpStroct, R.id.decodeAsHttpHeuristic -> {
                // Choosing the decoder already shown does nothing, so the current fragment and its
                // state are kept.
                if (item.getItemId() == selected) {
                    return true
                }
                selected = item.getItemId()
                val fragment = createFragment(selected)
                val tx = supportFragmentManager.beginTransaction()
                tx.replace(R.id.content, fragment)
                tx.commit()
                supportInvalidateOptionsMenu()
                return true
            }
            android.R.id.home -> {
                // Home finishes the activity instead of navigating up, which returns to whichever
                // screen started it.
                finish()
                return true
            }
            R.id.saveUpstream -> {
                startActivityForResult(FolderChooserActivity.getStartingIntent(this), REQ_SAVE_UPSTREAM)
                return true
            }
            R.id.saveDownstream -> {
                startActivityForResult(FolderChooserActivity.getStartingIntent(this), REQ_SAVE_DOWNSTREAM)
                return true
            }
            R.id.saveBoth -> {
                startActivityForResult(FolderChooserActivity.getStartingIntent(this), REQ_SAVE_BOTH)
                return true
            }
            R.id.savePcap -> {
                startActivityForResult(FolderChooserActivity.getStartingIntent(this), REQ_SAVE_PCAP)
                return true
            }
            R.id.saveRawForDebug -> {
                // Copies the raw capture unchanged to Downloads as capt.pc, overwriting any
                // earlier copy. Both the outcome and any error are reported in a toast.
                val srcF = File(getArgDecodeArg().captFile)
                val dstF = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "capt.pc")
                try {
                    srcF.copyTo(dstF, overwrite = true)
                    Toast.makeText(this, "saved to capt.pc", Toast.LENGTH_LONG).show()
                } catch (e: Exception) {
                    Toast.makeText(this, "write failed $e", Toast.LENGTH_LONG).show()
                }

                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled chooser, missing data or a missing fileName all end silently, without
        // writing anything.
        if (resultCode != Activity.RESULT_OK) return
        if (data == null) return
        val fileName = data.getStringExtra("fileName") ?: return
        when (requestCode) {
            REQ_SAVE_UPSTREAM -> saveStreams(fileName, ::writeUpstreamTo)
            REQ_SAVE_DOWNSTREAM -> saveStreams(fileName, ::writeDownstreamTo)
            REQ_SAVE_BOTH -> saveStreams(fileName, ::writeBothStreamsTo)
            REQ_SAVE_PCAP -> saveStreams(fileName, { inFileName, outFileName ->
                val arg = getArgDecodeArg()
                val ipStr = arg.ip
                val intarray = ipStr.split(".").map(String::toInt).toIntArray()
                // pack the dotted IPv4 address into one integer
                val serverIp32 = (intarray[0] shl 24) or (intarray[1] shl 16) or (intarray[2] shl 8) or intarray[3]
                val port = getArgDecodeArg().port
                // The pcap conversion needs the server address and port, which the plain stream
                // writers do not take.
                convertCaptToPcap(File(inFileName), FileOutputStream(outFileName), serverIp32.toLong(), port)
            })
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * saveFunc is called with the capture file path and the chosen output name. Exceptions are
     * returned from doInBackground instead of being thrown, so onPostExecute can report them on
     * the main thread.
     */
    fun saveStreams(outFileName: String, saveFunc: (String,String) -> Unit) {
        object : AsyncTask<Void,Void,Exception?>() {
            override fun doInBackground(vararg params: Void?): Exception? {
                try {
                    saveFunc(getArgDecodeArg().captFile, outFileName)
                    return null
                } catch (e: Exception) {
                    return e
                }
            }

            override fun onPostExecute(result: Exception?) {
                if (result == null) {
                    Toast.makeText(this@PacketActivity, "Saved", Toast.LENGTH_SHORT).show()
                } else {
                    val text = "Cannot save to ${outFileName}\n${result.toString()}"
                    Toast.makeText(this@PacketActivity, text, Toast.LENGTH_LONG).show()
                }
            }
        }.execute()
    }

    /**
     * Maps a decoder menu id to its fragment. Strict and heuristic HTTP use the same fragment and
     * differ only in the boolean flag, and any unknown id falls back to raw.
     */
    fun createFragment(fragmentId : Int) : Fragment =
        when(fragmentId) {
            R.id.decodeAsRaw ->
                DecodeAsRawFragment.newFragment(getArgDecodeArg())

            R.id.decodeAsHttpStroct ->
                DecodeFragment.newFragment(getArgDecodeArg(), false)

            R.id.decodeAsHttpHeuristic ->
                DecodeFragment.newFragment(getArgDecodeArg(), true)

            else -> DecodeAsRawFragment.newFragment(getArgDecodeArg())
        }
}
