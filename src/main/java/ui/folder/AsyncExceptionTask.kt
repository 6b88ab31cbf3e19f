/*
 * Lets AsyncTask subclasses throw checked exceptions from background work. doInBackground calls
 * doInBackground2; if it throws, the exception is stored and null is returned. onPostExecute then
 * passes the result and the stored exception, if any, to onPostExecute2, so a subclass must check
 * ex before treating a null result as a real value.
 */
package ui.folder

import android.os.AsyncTask
import java.io.IOException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException

abstract class AsyncExceptionTask<T1, T2, T3> : AsyncTask<T1, T2, T3>() {
    /**
     * Written on the background thread and read in onPostExecute; AsyncTask runs onPostExecute
     * after doInBackground has returned.
     */
    private var ex: Exception? = null

    override fun doInBackground(vararg params: T1?): T3? {
        try {
            return doInBackground2(params)
        }
        catch (e: Exception){
            ex = e
            return null
        }
    }

    override fun onPostExecute(result: T3?) {
        onPostExecute2(result, ex)
    }

    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class,
            UnrecoverableKeyException::class, CertificateException::class)
    abstract fun doInBackground2(params: Array<out T1?>) : T3?

    abstract fun onPostExecute2(result: T3?, ex: Exception?)
}
