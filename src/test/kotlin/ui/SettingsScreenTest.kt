/*
 * Tests the settings screen and the CA certificate flows it opens. settings() sets up
 * SettingsActivity and returns it with its preference fragment, and click invokes a preference's
 * click listener directly. A CA comes from the certificate dialog's generate item or from
 * importing a PKCS#12 store. For an import, StoreChooserActivity lists files under lastStoreDir
 * and a click opens StoreLoadActivity for password and alias. The loader's result makes the
 * chooser save the folder and finish. Other tests cover port validation, the licences page, up
 * navigation and a listing that finishes late.
 */
package ui

import android.app.Activity
import android.os.Looper
import android.preference.Preference
import android.security.KeyChain
import android.support.v4.app.NavUtils
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import app.galvonix.sslcapture.R
import app.ssldecryptor.CACertGenerator
import app.ssldecryptor.CertKeyStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import setting.AppSetting
import testkit.idleUntil
import ui.storeimport.StoreChooserActivity
import ui.storeimport.StoreLoadActivity
import java.io.File
import java.security.KeyStore

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private fun settings(): Pair<SettingsActivity, SettingsActivity.SettingsFragment> {
        val activity = Robolectric.setupActivity(SettingsActivity::class.java)
        return activity to activity.fragmentManager.findFragmentById(R.id.settings) as SettingsActivity.SettingsFragment
    }

    /**
     * Calls the listener by hand. A preference without one throws.
     */
    private fun SettingsActivity.SettingsFragment.click(key: String) = findPreference(key).let { it.onPreferenceClickListener.onPreferenceClick(it) }

    @Test
    fun portsAreValidatedAndTheBuildVersionShown() {
        val (_, fragment) = settings()
        val ports = fragment.findPreference(SettingsActivity.PREF_KEY_CUSTOM_SSL_PORT) as PortPreference
        // "None" while no ports are stored.
        assertEquals("None", ports.summary)
        // The change listener rejects 70000 and shows a toast. It accepts the spaced list. Once
        // text is set, the summary shows the list without spaces and AppSetting holds the parsed
        // ports.
        assertFalse(ports.onPreferenceChangeListener.onPreferenceChange(ports, "443,70000"))
        assertEquals("Invalid port", ShadowToast.getTextOfLatestToast())
        assertTrue(ports.onPreferenceChangeListener.onPreferenceChange(ports, " 8443, 993"))
        ports.text = " 8443, 993"
        assertEquals("8443,993", ports.summary)
        assertEquals(listOf(8443, 993), AppSetting.sslPorts)
        assertEquals("1.0", fragment.findPreference("pref_key_build_version").summary)
    }

    @Test
    fun generateACaAndOfferItsInstall() {
        val (activity, fragment) = settings()
        assertEquals("No CA certificate", fragment.findPreference("pref_key_ca_certificate").title)
        assertFalse(fragment.findPreference("pref_key_certificate_status").isEnabled)
        fragment.click("pref_key_ca_certificate")
        // Idles the main looper before reading the latest dialog.
        shadowOf(Looper.getMainLooper()).idle()
        // Item 0 generates a CA. The test waits until one can be loaded and the title shows its
        // subject.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        idleUntil { CACertGenerator.loadCert(ctx) != null && fragment.findPreference("pref_key_ca_certificate").title.contains("CN=SSL Capture CA") }

        val status: Preference = fragment.findPreference("pref_key_certificate_status")
        assertTrue(status.isEnabled)
        // The status entry becomes enabled, and its summary reports the certificate as not
        // installed.
        assertEquals("未安装.点击以安装受信任的凭据.", status.summary)
        fragment.click("pref_key_certificate_status")
        // Clicking status starts KeyChain's install intent, which carries the CA's DER bytes.
        val install = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(KeyChain.createInstallIntent().action, install.action)
        assertArrayEquals(CACertGenerator.loadCert(ctx)!!.certAsDer, install.getByteArrayExtra(KeyChain.EXTRA_CERTIFICATE))
    }

    // a PKCS#12 file holding the CA under alias "myca", as another tool would write it
    private fun writeP12(ca: CertKeyStore, file: File): File {
        val ks = KeyStore.getInstance("PKCS12")
        ks.load(null, null)
        // The key and a one-certificate chain go under "myca". The store and the key share the
        // password "secret".
        ks.setKeyEntry("myca", ca.key, "secret".toCharArray(), arrayOf(ca.cert))
        file.outputStream().use { ks.store(it, "secret".toCharArray()) }
        return file
    }

    @Test
    fun importAPkcs12FileThroughTheStoreChooser() {
        val made = CACertGenerator.generateFsCertStore(ctx)!!
        // The wrong-alias test shows loadCert returns null once ca_key.der is gone, so a
        // certificate found later came from the import.
        File(ctx.filesDir, "ca_key.der").delete()
        val dir = File(ctx.filesDir, "stores")
        dir.mkdirs()
        writeP12(made, File(dir, "ca.p12"))
        ctx.getSharedPreferences("PREF", 0).edit().putString("lastStoreDir", dir.path).commit()

        val (activity, fragment) = settings()
        fragment.click("pref_key_ca_certificate")
        shadowOf(Looper.getMainLooper()).idle()
        // Item 1 opens StoreChooserActivity rather than generating.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals(StoreChooserActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Set up without the recorded intent. It opens dir because of lastStoreDir.
        val chooser = Robolectric.setupActivity(StoreChooserActivity::class.java)
        val list = chooser.findViewById<ListView>(R.id.list)!!
        // ca.p12 is the only entry in dir.
        idleUntil { list.adapter.count == 1 }
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        val load = shadowOf(chooser).nextStartedActivityForResult

        val loader = Robolectric.buildActivity(StoreLoadActivity::class.java, load.intent).setup().get()
        loader.findViewById<TextView>(R.id.storePass)!!.text = "secret"
        loader.findViewById<TextView>(R.id.aliasName)!!.text = "myca"
        loader.findViewById<TextView>(R.id.ok)!!.performClick()
        idleUntil { loader.isFinishing }
        // The imported certificate equals the one generated above.
        assertEquals(made.cert, CACertGenerator.loadCert(ctx)!!.cert)

        // the chooser remembers the folder and closes
        shadowOf(chooser).receiveResult(load.intent, Activity.RESULT_OK, shadowOf(loader).resultIntent)
        assertTrue(chooser.isFinishing)
        assertEquals(dir.path, ctx.getSharedPreferences("PREF", 0).getString("lastStoreDir", null))
    }

    @Test
    fun aFolderListedLateDoesNotReplaceTheOneOpenedAfterIt() {
        val dir = File(ctx.filesDir, "stores")
        File(dir, "sub").mkdirs()
        File(dir, "sub/ca.p12").writeText("")
        ctx.getSharedPreferences("PREF", 0).edit().putString("lastStoreDir", dir.path).commit()
        val listings = ArrayList<Runnable>()
        // Every AsyncTask is queued in listings instead of running, so the test decides when each
        // listing finishes and in what order.
        ShadowPausedAsyncTask.overrideExecutor { listings.add(it) }
        val chooser = Robolectric.setupActivity(StoreChooserActivity::class.java)
        val list = chooser.findViewById<ListView>(R.id.list)!!
        fun listNext() = listings.removeAt(0).run().also { shadowOf(Looper.getMainLooper()).idle() }
        // The first listing is dir, showing sub.
        listNext()
        // open sub, then go up before sub is listed
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        chooser.findViewById<View>(R.id.up)!!.performClick()
        listNext()
        assertEquals(View.VISIBLE, chooser.findViewById<View>(R.id.progressBar)!!.visibility)
        listNext()
        assertEquals(listOf("sub"), (0 until list.adapter.count).map { (list.adapter.getItem(it) as File).name })
    }

    @Test
    fun wrongAliasIsReportedAndNothingSaved() {
        val made = CACertGenerator.generateFsCertStore(ctx)!!
        val p12 = writeP12(made, File(ctx.filesDir, "ca.p12"))
        File(ctx.filesDir, "ca_key.der").delete()
        val loader = Robolectric.buildActivity(StoreLoadActivity::class.java, StoreLoadActivity.getStartingIntent(ctx, p12)).setup().get()
        loader.findViewById<TextView>(R.id.storePass)!!.text = "secret"
        // Alias "other" is not in the store, so an error toast appears, the loader stays open and
        // no CA is stored.
        loader.findViewById<TextView>(R.id.aliasName)!!.text = "other"
        loader.findViewById<TextView>(R.id.ok)!!.performClick()
        idleUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Error:") == true }
        assertFalse(loader.isFinishing)
        assertEquals(null, CACertGenerator.loadCert(ctx))
    }

    @Test
    fun licencesPageLoads() {
        val (activity, fragment) = settings()
        fragment.click("pref_key_open_source")
        val intent = shadowOf(activity).nextStartedActivity
        val page = Robolectric.buildActivity(OpenSourceActivity::class.java, intent).setup().get()
        // The page loads the bundled asset, and the asset contains Apache License text.
        assertEquals("file:///android_asset/opensource.html", shadowOf(page.findViewById<WebView>(R.id.webview)!!).lastLoadedUrl)
        assertTrue(ctx.assets.open("opensource.html").reader().readText().contains("Apache License"))
    }

    @Test
    fun upGoesToTheParentScreen() {
        for ((screen, parent) in listOf(SettingsActivity::class.java to HomeActivity::class.java,
                OpenSourceActivity::class.java to SettingsActivity::class.java,
                StreamListActivity::class.java to HomeActivity::class.java)) {
            // Every screen gets StreamListActivity's starting intent, retargeted by setClass, so
            // the stream list receives its own extras.
            val intent = StreamListActivity.getStartingIntent(ctx, "s1", "").setClass(ctx, screen)
            val activity = Robolectric.buildActivity(screen, intent).setup().get()
            // NavUtils reads the parent named for each screen in the manifest.
            assertEquals(parent.name, NavUtils.getParentActivityIntent(activity)!!.component!!.className)
            // NavUtils throws where the manifest names no parent
            assertTrue(activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home)))
        }
    }
}
