/*
 * Lets the user import a CA certificate and its private key from a PKCS#12 file. The file's path
 * arrives in the starting intent under "file". The OK button reads the password and alias fields
 * and runs CertLoadTask off the main thread, disabling the inputs and showing the progress bar
 * while it runs. The task loads the store, takes the certificate and key for the alias, and passes
 * both to CACertGenerator.save. Its completion callback then either returns the same path with
 * RESULT_OK and closes, or shows the error and re-enables the inputs.
 */
package ui.storeimport

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import app.galvonix.sslcapture.R
import app.ssldecryptor.CACertGenerator

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate

import kotlin.properties.Delegates

import ui.folder.AsyncExceptionTask

/**
 * Import activity which asks password and an alias name
 *
 */
class StoreLoadActivity : FragmentActivity() {

    private var task: CertLoadTask by Delegates.notNull()
    var inputDialog: View by Delegates.notNull()
    var progressBar: ProgressBar by Delegates.notNull()
    var storePass: TextView by Delegates.notNull()
    var aliasName: TextView by Delegates.notNull()
    var cancelButton: View by Delegates.notNull()
    var okButton: View by Delegates.notNull()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cert_load)

        // Delegates.notNull properties throw if read before assignment, so every view is bound
        // here before the listeners below can touch them.
        inputDialog = findViewById(R.id.inputDialog)!!
        progressBar = findViewById<ProgressBar>(R.id.progressBar)!!
        storePass = findViewById<TextView>(R.id.storePass)!!
        aliasName = findViewById<TextView>(R.id.aliasName)!!
        cancelButton = findViewById(R.id.cancel)!!
        okButton = findViewById(R.id.ok)!!

        if( savedInstanceState != null ){
            // Restored instances are not supported; close instead
            finish()
            return
        }

        inputDialog.isEnabled = true
        progressBar.visibility = View.GONE

        cancelButton.setOnClickListener {
            finish()
        }

        okButton.setOnClickListener {
            // The raw field text is passed as is, so an empty alias or password only fails later,
            // inside the background load.
            CertLoadTask(this, filePath, storePass.text.toString(), aliasName.text.toString()).execute()
            inputDialog.isEnabled = false
            progressBar.visibility = View.VISIBLE
            cancelButton.isEnabled = false
            okButton.isEnabled = false
        }
    }

    /**
     * Read again on each access; the !! throws if the activity was started without the "file"
     * extra, which getStartingIntent always adds.
     */
    val filePath: String
        get(){
            return intent.getStringExtra("file")!!
        }

    inner class CertLoadTask(private val ctx: Context, private val filePath: String, private val storePass: String, private val aliasName: String) : AsyncExceptionTask<String, Void, Void>() {
        override fun doInBackground2(params: Array<out String?>) : Void? {
            val storeFile = File(filePath)
            val keyStore = KeyStore.getInstance("PKCS12")
            var inputStream: FileInputStream? = null
            try {
                inputStream = FileInputStream(storeFile)
                val passCharArray = storePass.toCharArray()
                keyStore.load(inputStream, passCharArray)
                // getCertificate returns null for an alias not in the store, and that null becomes
                // the error message shown to the user.
                val cert = keyStore.getCertificate(aliasName) as X509Certificate? ?: throw RuntimeException("Cannot load certificate. Alias name might be wrong.")
                // The key is protected by the store password too, as PKCS#12 files keep it.
                val key = keyStore.getKey(aliasName, passCharArray) as PrivateKey? ?: throw RuntimeException("Cannot load key. Password might be wrong.")
                CACertGenerator.save(ctx, key, cert)
            } finally {
                // Errors from closing are ignored here so they cannot replace an exception already
                // thrown while loading.
                try {
                    inputStream?.close()
                } catch (e: IOException) {
                }

            }
            return null
        }

        override fun onPostExecute2(ret: Void?, e: Exception?) {
            // Success is decided only by e being null; the Void result carries nothing.
            if( e == null ) {
                Toast.makeText(ctx, "Imported", Toast.LENGTH_LONG).show()
                val resultIntent = Intent();
                resultIntent.putExtra("file", filePath)
                setResult(Activity.RESULT_OK, resultIntent);
                finish()
            } else {
                // String concatenation uses the exception's toString, so the message shows the
                // exception class name followed by a message such as the alias or password hints
                // above.
                Toast.makeText(ctx, "Error:\n"+e, Toast.LENGTH_LONG).show()
            }

            inputDialog.isEnabled = true
            progressBar.visibility = View.GONE
            cancelButton.isEnabled = true
            okButton.isEnabled = true
        }
    }

    companion object {
        fun getStartingIntent(context: Context, file: File): Intent {
            val intent = Intent(context, StoreLoadActivity::class.java)
            intent.putExtra("file",file.absolutePath)
            return intent
        }

        /**
         * Returns null both when no result intent came back and when the intent has no "file"
         * extra.
         */
        fun getFilePathFromResult(data: Intent?) : String? {
            if( data == null ) {
                return null;
            }
            return data.getStringExtra("file");
        }
    }

}
